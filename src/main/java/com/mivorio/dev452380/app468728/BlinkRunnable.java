/*
 * Drives a repeating toggle on the main looper: start() posts this object, each run() calls the
 * toggle and reposts itself, and stop() removes the pending post.
 */
package com.mivorio.dev452380.app468728;

import android.os.Handler;
import android.os.Looper;

/** Runs toggle every half second on the main thread, from start() until stop(). */
public final class BlinkRunnable implements Runnable {
    private static final long PERIOD_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private boolean running;

    public BlinkRunnable(Runnable toggle) {
        this.toggle = toggle;
    }

    public void start() {
        // The flag stops a second start() from adding a second chain of posts; the first toggle
        // comes one period after start, not at once.
        if (!running) {
            running = true;
            handler.postDelayed(this, PERIOD_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        toggle.run();
        handler.postDelayed(this, PERIOD_MS);
    }
}
