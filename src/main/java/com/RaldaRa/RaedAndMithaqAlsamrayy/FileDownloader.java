/*
 * Runs downloads one intent at a time on the IntentService worker thread and reports each stage as
 * a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR), each carrying the
 * source URL. onHandleIntent reads the request extras, stores the URL and timestamp in volatile
 * fields, and calls downloadFile. downloadFile resolves the target file, holds a Wi-Fi lock and
 * hands the transfer to UrlDownloader with a DownloadProgressListener. A CANCEL action is handled
 * on the main thread in onStartCommand, which matches it against the stored URL and timestamp and
 * raises the cancelled flags that the worker and the listener read. onCreate must set
 * broadcastManager before any broadcast is sent.
 */
package com.RaldaRa.RaedAndMithaqAlsamrayy;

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

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    // listener of the current download; cancelled through it by onStartCommand and onDestroy
    volatile DownloadProgressListener progressListener;

    /**
     * Set in onCreate; every broadcast goes through it, so the events stay inside this app's
     * process.
     */
    LocalBroadcastManager broadcastManager;

    // set when the service is cancelled or destroyed
    private volatile boolean cancelled;

    // sourceUrl and timestamp are compared by onStartCommand when a cancel action comes in
    private volatile String sourceUrl;
    private volatile long timestamp;

    /**
     * Returns the file written, or the existing file when overwriting is off. It returns null on
     * missing arguments or after an IOException, which it reports with an ERROR broadcast; the
     * IllegalArgumentException for an unnamed directory target goes up to the caller.
     */
    private File downloadFile(String sourceUrl, String filePathOrDirectory, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent baseIntent) {

        if (sourceUrl == null || filePathOrDirectory == null) {
            return null;
        }

        File file = new File(filePathOrDirectory);

        if (file.isDirectory()) { // just a path was specified, so build a filename from the sourceUrl

            // For a directory target the name comes from the URL alone, since no content
            // disposition or MIME type is passed to URLUtil.guessFileName.
            String fileName = URLUtil.guessFileName(sourceUrl, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            file = new File(file, fileName);

        }

        // if the file already exists and we aren't supposed to overwrite...
        if (!overwrite && file.exists()) {
            // Returns before the Wi-Fi lock and before any DOWNLOADING broadcast; the caller still
            // reports DOWNLOADED for this existing file unless the service was cancelled.
            return file;
        }

        WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A full Wi-Fi lock keeps the radio awake during the transfer; the finally block releases
        // it.
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {

            if (wifiLock != null) {
                // Without reference counting, the single release in the finally block drops the
                // lock however often acquire ran.
                wifiLock.setReferenceCounted(false);
                try {
                    // A failed acquire is only logged, and the download goes on without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uoe) {
                    uoe.printStackTrace();
                }
            }

            String filePath = file.getAbsolutePath();

            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (baseIntent != null) {
                downloadingIntent.putExtras(baseIntent.getExtras());
            }
            downloadingIntent.putExtra("com.example.audioapp.extra.FROM_URI", sourceUrl);
            downloadingIntent.putExtra("com.example.audioapp.extra.TO_PATH", filePath);
            broadcastManager.sendBroadcast(downloadingIntent);

            // Kept in the field so onStartCommand and onDestroy, running on other threads, can
            // raise its cancelled flag mid-transfer.
            progressListener = new DownloadProgressListener(sourceUrl, new Intent(baseIntent));
            UrlDownloader.download(sourceUrl, file, acceptHeader, unacceptableMimeTypes, progressListener);

            return file;

        } catch (IOException ioe) {
            ioe.printStackTrace();
            broadcastError(sourceUrl, ioe.getMessage(), baseIntent);
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;

    }

    private void broadcastCancelled(String sourceUrl, Intent baseIntent) {
        Intent downloadBroadcast = new Intent();
        downloadBroadcast.setAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
        downloadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null) {
            downloadBroadcast.putExtras(baseIntent.getExtras());
        }
        downloadBroadcast.putExtra("com.example.audioapp.extra.FROM_URI", sourceUrl);
        broadcastManager.sendBroadcast(downloadBroadcast);
    }

    private void broadcastError(String sourceUrl, String errorMessage, Intent baseIntent) {
        Intent downloadBroadcast = new Intent();
        downloadBroadcast.setAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
        downloadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null) {
            downloadBroadcast.putExtras(baseIntent.getExtras());
        }
        downloadBroadcast.putExtra("com.example.audioapp.extra.FROM_URI", sourceUrl);
        downloadBroadcast.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(downloadBroadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before onStartCommand or onHandleIntent can send anything.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raising both flags makes the next onProgress call return true and stop sending PROGRESS
        // broadcasts.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was dealt with in onStartCommand; it comes here only so the service can stop.
        if ("com.example.audioapp.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }

        sourceUrl = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
        // A missing timestamp becomes 0, which onStartCommand treats as matching any cancel.
        timestamp = intent.getLongExtra("com.example.audioapp.extra.TIMESTAMP", 0);
        String filePathOrDirectory = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.example.audioapp.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting stays on unless the caller turns it off.
        boolean overwrite = intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", true);

        if (sourceUrl == null || filePathOrDirectory == null)  {
            broadcastError(sourceUrl, getString(R.string.error_invalid_parameters), intent);
        } else {

            final File file = downloadFile(sourceUrl, filePathOrDirectory, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Checked before the result, so a cancel wins even when downloadFile returned a file.
            if (cancelled) {
                broadcastCancelled(sourceUrl, intent);
            } else if (file != null) {
                String filePath = file.getAbsolutePath();

                Intent downloadedBroadcast = new Intent();
                downloadedBroadcast.setAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
                downloadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                downloadedBroadcast.putExtras(intent.getExtras());
                downloadedBroadcast.putExtra("com.example.audioapp.extra.FROM_URI", sourceUrl);
                downloadedBroadcast.putExtra("com.example.audioapp.extra.TO_PATH", filePath);
                broadcastManager.sendBroadcast(downloadedBroadcast);
            }

        }

    }

    /**
     * Receives UrlDownloader's callbacks for a single download and turns them into PROGRESS
     * broadcasts, adding the extras from a copy of the request intent.
     */
    final class DownloadProgressListener implements UrlDownloader.DownloadCallback {

        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent baseIntent;

        DownloadProgressListener(String fromUri, Intent baseIntent) {
            this.fromUri = fromUri;
            this.baseIntent = baseIntent;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, but never less than 2 MiB. For example, 100 MB gives 5 MB
            // and 10 MB gives 2 MiB; before setTotalBytes runs the total is 0, which also gives 2
            // MiB.
            return Math.max((int)(0.05 * totalBytes), 2*1024*1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {

            if (!cancelled) {

                Intent progressIntent = new Intent();
                progressIntent.setAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (baseIntent != null) {
                    progressIntent.putExtras(baseIntent.getExtras());
                }
                progressIntent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.example.audioapp.extra.PROGRESS_BYTES", progressBytes);
                // Stays 0 if UrlDownloader never called setTotalBytes.
                progressIntent.putExtra("com.example.audioapp.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }

            return cancelled;
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.example.audioapp.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.example.audioapp.extra.TIMESTAMP", 0);
                // A cancel is stale only when both timestamps are nonzero and the cancel's is
                // older. With a download stamped 1000, a cancel stamped 900 is ignored, while
                // 1000, 1500 or 0 goes through.
                boolean canCancel = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null URL cancels whatever is running and an empty URL never does; any other
                // URL must equal the current sourceUrl, and canCancel must hold.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.sourceUrl) && canCancel )) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // This broadcast carries the current sourceUrl field, not the URL given in the
                    // cancel intent.
                    broadcastCancelled(sourceUrl, intent);
                    // stopSelf() without a start id stops the service even with intents still
                    // queued, which then runs onDestroy.
                    stopSelf();
                }
            }
        }
        // Every intent, cancel included, still goes to super, which queues it for onHandleIntent,
        // where a cancel is passed over.
        return super.onStartCommand(intent, flags, startId);
    }
}
