/*
 * Streams an HTTP response body into a file. It checks the status code and MIME type before any
 * byte is written. It reports progress in steps of the callback's chunk size, not after every
 * read, and the callback can stop the transfer.
 */
package com.mivorio.dev452380.app468728;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HTTP for FileDownloader. The data goes to a temporary file that
 * replaces the destination only when the whole body has arrived, so a cancelled or failed
 * download leaves no partial file behind.
 */
public final class Downloader {
    private Downloader() {
    }

    public interface DownloadCallback {
        int getChunkSize();

        /** Returns true when the download is to stop. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    public static void download(String url, File dest, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, DownloadCallback cb) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setInstanceFollowRedirects(true);
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            // Any status outside 200–299 throws, including -1 for a reply that is not valid HTTP,
            // since -1 / 100 is 0.
            if (code / 100 != 2) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String contentType = connection.getContentType();
            // Parameters and case are dropped, so "Audio/MPEG; charset=x" becomes "audio/mpeg";
            // the unacceptable set must hold lower-case names to match.
            String mimeType = contentType == null ? null : contentType.split(";")[0].trim().toLowerCase(Locale.US);
            if (mimeType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType + " from " + url);
            }
            // getContentLength gives -1 when the length is unknown, and that -1 is passed on as
            // is.
            cb.setTotalBytes(connection.getContentLength());
            File partial = new File(dest.getPath() + ".part");
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                // Example: with a chunk size of 10000 and 8192-byte reads, the first report comes
                // at 16384 and the next is due at 26384; a size of 0 or less reports after every
                // read.
                long nextReport = cb.getChunkSize();
                int n;
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (done >= nextReport) {
                        stopped = cb.onProgress(done);
                        nextReport = done + cb.getChunkSize();
                    }
                }
            }
            // A stop returns normally, without an exception, and deletes the partial file; the
            // destination is not touched.
            if (stopped) {
                partial.delete();
            } else if (!partial.renameTo(dest)) {
                partial.delete();
                throw new IOException("Unable to write " + dest);
            }
        } finally {
            connection.disconnect();
        }
    }
}
