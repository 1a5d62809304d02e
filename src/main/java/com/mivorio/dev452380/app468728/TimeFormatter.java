/*
 * Formats a millisecond count as minutes and seconds. Minutes never roll over into hours, so
 * 3723000 gives 62:03. Partial seconds are dropped, so 1999 gives 0:01, and negative counts give
 * 0:00.
 */
package com.mivorio.dev452380.app468728;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss", e.g. 75000 gives "1:15". */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
