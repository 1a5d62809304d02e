/*
 * Fetches the status page of a stream's server on a background thread. It turns that page's one
 * comma-separated line into a TrackMetadata, or returns null when the page cannot be read or
 * parsed.
 */
package com.mivorio.dev452380.app468728;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a live stream's status from its server's status page, /7.html beside the stream: one line
 * of "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class MetadataFetchTask extends ResultTask<String> {
    public MetadataFetchTask(ResultTask.Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... streamUrls) {
        Uri stream = Uri.parse(streamUrls[0]);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html").openConnection();
            try (InputStream in = connection.getInputStream(); Scanner page = new Scanner(in, "UTF-8")) {
                // The \A delimiter makes the whole body one token; an empty body gives "", which
                // parse turns into null.
                return parse(page.useDelimiter("\\A").hasNext() ? page.next() : "");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A read failure returns null too, the same result as a page that does not parse.
            return null;
        }
    }

    /** The status in a 7.html page, or null when the page does not hold one. */
    static TrackMetadata parse(String page) {
        // Tags are stripped first, then the limit of 7 keeps commas in the title:
        // "<body>3,1,10,100,5,128,A, B</body>" gives the title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) return null;
        TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // If any of the six numbers is not an integer, the whole page is rejected.
            return null;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
