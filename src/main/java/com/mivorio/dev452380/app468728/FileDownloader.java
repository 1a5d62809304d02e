/*
 * Runs queued file downloads on the IntentService worker thread and reports each stage through
 * local broadcasts that carry the requesting intent's extras. onStartCommand sees each intent on
 * the main thread first, so a cancel request can set the volatile cancelled flags while
 * onHandleIntent is still busy with an earlier download. onHandleIntent reads the request and
 * calls downloadFile, which resolves the target file, holds a Wi-Fi lock and hands a
 * ProgressBroadcaster to Downloader.download. onHandleIntent then sends DOWNLOADED or CANCELLED.
 * The sourceUri, timestamp and progressBroadcaster fields describe the current download and are
 * shared between the two threads.
 */
package com.mivorio.dev452380.app468728;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Service to download files.
 * Actions supported by FileDownloader:
 * - com.mivorio.dev452380.app468728.FileDownloader.action.CANCEL - cancels the current download if the from URI matches it,
 *                                           or the current download whatever its URI if no from URI is given. Additionally
 *                                           timestamp can be specified with longExtra("com.mivorio.dev452380.app468728.extra.TIMESTAMP");
 *                                           a download requested with a later timestamp is not cancelled.
 * <p/>
 * Extras:
 * - com.mivorio.dev452380.app468728.extra.FROM_URI
 * - com.mivorio.dev452380.app468728.extra.TIMESTAMP - optional
 * - com.mivorio.dev452380.app468728.extra.TO_PATH - directory or absolute file name
 * - com.mivorio.dev452380.app468728.extra.ACCEPT_HEADER - Accept header value
 * - boolean com.mivorio.dev452380.app468728.extra.OVERWRITE - defaults to true
 * - stringArrayListExtra(com.mivorio.dev452380.app468728.extra.UNACCEPTABLE_MIME_TYPES)
 * <p/>
 * Broadcasts sent by FileDownloader:
 * - com.mivorio.dev452380.app468728.FileDownloader.broadcast.DOWNLOADING - sent at the start of download
 * - com.mivorio.dev452380.app468728.FileDownloader.broadcast.PROGRESS
 * - com.mivorio.dev452380.app468728.FileDownloader.broadcast.DOWNLOADED
 * - com.mivorio.dev452380.app468728.FileDownloader.broadcast.ERROR
 * - com.mivorio.dev452380.app468728.FileDownloader.broadcast.CANCELLED
 * <p/>
 * Extras sent with broadcasts:
 * - com.mivorio.dev452380.app468728.extra.FROM_URI - sent with any broadcasts
 * - com.mivorio.dev452380.app468728.extra.TO_PATH - path of the downloaded file
 * - com.mivorio.dev452380.app468728.extra.TIMESTAMP - timestamp specified in the request
 * - com.mivorio.dev452380.app468728.extra.PROGRESS_BYTES
 * - com.mivorio.dev452380.app468728.extra.TOTAL_BYTES
 * - com.mivorio.dev452380.app468728.extra.ERROR_MESSAGE
 */
public class FileDownloader extends IntentService {
    /**
     * Source and timestamp of the download in progress. The worker thread writes them and
     * onStartCommand reads them on the main thread to decide whether a cancel applies; volatile
     * lets that read see the latest values.
     */
    private volatile String sourceUri;
    private volatile long timestamp;

    LocalBroadcastManager broadcastManager;
    /**
     * Set when onDestroy() is invoked or cancellation is requested; cleared when the next download
     * starts
     */
    private volatile boolean cancelled;
    /**
     * Callback of the latest download, replaced for each new download. onDestroy and cancel
     * requests set its own cancelled flag, which onProgress hands back to Downloader.
     */
    ProgressBroadcaster progressBroadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    public static final String EXTRA_FROM_URI = "com.mivorio.dev452380.app468728.extra.FROM_URI";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev452380.app468728.extra.TIMESTAMP";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev452380.app468728.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev452380.app468728.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev452380.app468728.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev452380.app468728.extra.OVERWRITE";

    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev452380.app468728.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev452380.app468728.extra.TOTAL_BYTES";

    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev452380.app468728.extra.ERROR_MESSAGE";

    private static final String ACTION_CANCEL = "com.mivorio.dev452380.app468728.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev452380.app468728.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev452380.app468728.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev452380.app468728.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev452380.app468728.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev452380.app468728.FileDownloader.broadcast.CANCELLED";

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set before super.onDestroy, so a running download sees the cancellation
        // at its next progress callback.
        cancelled = true;
        if (progressBroadcaster != null) progressBroadcaster.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A zero on either side skips the check; otherwise a cancel older than the current
                // request is ignored. For example, with download timestamp 100, a cancel timestamp
                // of 50 gives false, while 100 or 150 gives true.
                boolean timestampValid = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
                // Because && binds tighter than ||, a missing FROM_URI cancels whatever is running
                // without any timestamp check, while an empty string never matches.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(sourceUri) && timestampValid) {
                    cancelled = true;
                    if (progressBroadcaster != null) progressBroadcaster.cancelled = true;
                    broadcastCancelled(sourceUri, intent);
                }
            }
        }
        // Every intent, cancel included, still goes to the superclass, so it is queued for
        // onHandleIntent like any other start request.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was already handled in onStartCommand and starts no download.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Cleared before the new request's fields are read, so a cancel that targeted an earlier
        // download does not stop this one.
        cancelled = false;
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // Both extras are required; the error broadcast carries whatever FROM_URI was given,
        // possibly null.
        if (sourceUri == null || toPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // downloadFile returns null only after it has already broadcast an error, so nothing more
        // is sent here in that case.
        File downloadedFile = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancelled download reports CANCELLED even when downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(sourceUri, intent);
        } else if (downloadedFile != null) {
            Intent messageIntent = new Intent();
            messageIntent.setAction(BROADCAST_DOWNLOADED);
            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Request extras are copied first, so the FROM_URI and TO_PATH put after them replace
            // any values of the same name; TO_PATH becomes the resolved absolute file.
            if (intent != null) messageIntent.putExtras(intent.getExtras());
            messageIntent.putExtra(EXTRA_FROM_URI, sourceUri);
            messageIntent.putExtra(EXTRA_TO_PATH, downloadedFile.getAbsolutePath());
            broadcastManager.sendBroadcast(messageIntent);
        }
    }

    private File downloadFile(String sourceUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent requestingIntent) {
        if (sourceUri == null || toPath == null) return null;
        File dest = new File(toPath);
        // For a directory target the file name comes from the URL alone, since both hints passed
        // to guessFileName are null.
        if (dest.isDirectory()) {
            String contentDisposition = null;
            String mimeType = null;
            String fileName = URLUtil.guessFileName(sourceUri, contentDisposition, mimeType);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            dest = new File(dest, fileName);
        }
        // With overwrite false and an existing file, no download runs and the existing path is
        // returned. The caller then broadcasts DOWNLOADED without any DOWNLOADING or PROGRESS
        // broadcast.
        if (overwrite || !dest.exists()) {
            // A full-mode Wi-Fi lock keeps the radio active for the transfer. Because it is not
            // reference counted, the single release in finally frees it.
            WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (lock != null) {
                    lock.setReferenceCounted(false);
                    try {
                        lock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                String toPathResolved = dest.getAbsolutePath();
                Intent messageIntent = new Intent();
                messageIntent.setAction(BROADCAST_DOWNLOADING);
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestingIntent != null) messageIntent.putExtras(requestingIntent.getExtras());
                messageIntent.putExtra(EXTRA_FROM_URI, sourceUri);
                messageIntent.putExtra(EXTRA_TO_PATH, toPathResolved);
                broadcastManager.sendBroadcast(messageIntent);
                // The callback gets a copy of the request. The field is set before the transfer
                // starts, so a cancel arriving mid-transfer reaches this instance.
                progressBroadcaster = new ProgressBroadcaster(sourceUri, new Intent(requestingIntent));
                Downloader.download(sourceUri, dest, acceptHeader, unacceptableMimeTypes, progressBroadcaster);
            } catch (IOException e) {
                e.printStackTrace();
                String errorMessage = e.getMessage();
                broadcastError(sourceUri, errorMessage, requestingIntent);
                return null;
            } finally {
                // isHeld keeps release from running on a lock that was never acquired.
                if (lock != null && lock.isHeld()) {
                    lock.release();
                }
            }
        }
        return dest;
    }
    /**
     * Turns Downloader progress into PROGRESS broadcasts and passes the per-download cancellation
     * flag back to it.
     */
    final class ProgressBroadcaster implements Downloader.DownloadCallback {
        /**
         * Set if cancellation was requested
         */
        volatile boolean cancelled;
        private String fromUri;
        private Intent intent;
        /**
         * Stays 0 until setTotalBytes is called, so earlier progress broadcasts report a total of
         * 0 and the chunk size falls to its minimum.
         */
        private long totalBytes;

        ProgressBroadcaster(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize() {
            // The chunk is 5% of the total but at least 2 MiB. A total of 100,000,000 bytes gives
            // 5,000,000, while 10,000,000 or an unknown total of 0 gives 2,097,152.
            return Math.max((int) (totalBytes * 0.05), 2048 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts go out; the returned flag tells
            // Downloader that a cancellation was requested.
            if (!cancelled) {
                Intent messageIntent = new Intent();
                messageIntent.setAction(BROADCAST_PROGRESS);
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) messageIntent.putExtras(intent.getExtras());
                messageIntent.putExtra(EXTRA_FROM_URI, fromUri);
                messageIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                messageIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(messageIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Sends ERROR with the request's extras plus the source and message; used for missing
     * parameters and I/O failures.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) messageIntent.putExtras(intent.getExtras());
        messageIntent.putExtra(EXTRA_FROM_URI, fromUri);
        messageIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * Sends CANCELLED. It is called from onStartCommand when a cancel matches and from
     * onHandleIntent once a cancelled download returns.
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_CANCELLED);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) messageIntent.putExtras(intent.getExtras());
        messageIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(messageIntent);
    }
}
