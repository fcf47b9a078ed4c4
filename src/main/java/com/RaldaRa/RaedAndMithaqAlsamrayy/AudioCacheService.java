/*
 * Keeps one current AudioCacheMap of audio entries and drives the background services that fill,
 * save and load it. It starts them with intents: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader persist and restore a map by filename, and AudioCacheUpdater records downloads
 * that finished for a map that is no longer current. Each of them reports back through a local
 * broadcast caught by one of the four inner receivers, which update the map and rebroadcast
 * app-facing AudioCache actions. A static registry lets those services find a map by filename. A
 * counter and a set of origin URIs decide when the foreground download notification can be removed
 * and a changed map saved.
 */
package com.RaldaRa.RaedAndMithaqAlsamrayy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService handles the interactions with AudioCacheMap objects in the application.
 * It keeps the state of the audio caches organized throughout the app and downloads files
 * in the background.
 *
 * Features provided by this service are:
 *
 * 1. Downloads audio files in the background into the cache directory.
 * 2. Manages a Map of AudioCacheMap objects keyed by the cache map filename.
 * 3. Uses AudioCacheSaver and AudioCacheLoader services to persist and restore the cache map.
 * 4. Hands downloads that belong to another cache map over to AudioCacheUpdater.
 * 5. Provides status updates to the app through broadcasts so it can display updated UI.
 * 6. Tracks active downloads to decide when to remove the download notification.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Assigned in onCreate, so no broadcast helper or receiver registration may run before the
     * service is created.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Static, so every instance of this service in the process shares it; it is created lazily by
     * registerCache and stays null until the first registration.
     */
    private static Map<String,AudioCacheMap> cacheRegistry;

    /**
     * Taken in onCreate; used to create the channel on newer platforms and to repost the progress
     * notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so each progress update changes the
     * text and bar of the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Each receiver is registered once in onCreate and unregistered and nulled in onDestroy; a
     * non-null field means it is currently registered.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Keeps track of which file is currently being saved
     */
    private String savingFilename;

    /**
     * Keeps track of which file is currently being loaded
     */
    private String loadingFilename;

    /**
     * Keep track of whether there is a cache restore waiting until save completes
     * before restoring
     */
    private String pendingFilename = "";

    /**
     * Number of downloads started while the foreground notification is shown.
     */
    private int activeDownloads;

    /**
     * Reports the result of deleting a cached file.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String filePath, boolean success) {
            // A successful delete is announced as DELETED; a failure is sent as an ERROR broadcast
            // carrying a localized message that includes the file path.
            if (success) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,filePath));
            }
        }
    };

    /**
     * AudioCacheMap object managed by the service
     */

    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Attached to every map made current here; it is declared after cacheMap, so the field
     * initializer above cannot use it and onCreate attaches it instead.
     */
    private AudioCacheApi.StatusListener changeListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            // Stamping the time makes isCacheChanged true, so the next check after downloads end
            // saves the map.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key,status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key,status);
            }
        }
    };

    /**
     * External listener for status changes
     */

    private AudioCacheApi.StatusListener statusListener;

    /**
     * Keep track of whether changes to cache have been made since last save
     */

    private long lastChangeTime;
    /**
     * Set only when AudioCacheSaver reports SAVED for the file this service is saving; compared
     * with lastChangeTime in isCacheChanged.
     */
    private long lastSaveTime;

    /**
     * Origin URIs of downloads still in flight; it is set to null whenever it becomes empty, so
     * isPendingDownload must test for null first.
     */
    private Set<String> downloadingSet;

    /**
     * Filename the current map is saved and loaded under; it is stamped on each download so a
     * finishing download can be matched to the map it was queued for.
     */
    String currentFilename = "";


    /**
     * Capacity passed to every new AudioCacheMap this service creates, including the field
     * initializer, switchCache and onCreate.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Called only from download, once per download actually started; the completion handlers
     * decrement the same counter.
     */
    private void startNotification(Notification notification) {
        ++activeDownloads;

        // The progress updates post to the same id, so they replace the content of this foreground
        // notification instead of adding a second one.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Passing a null cache removes the entry for that filename; an empty or null filename is
     * ignored, so no entry is ever keyed by an empty string.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0) {
            return;
        }

        // ConcurrentHashMap because the registry is static and may be reached from other
        // components through getCache.
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }

        if (cache != null) {
            cacheRegistry.put(filename, cache);
        } else {
            cacheRegistry.remove(filename);
        }
    }

    /**
     * Records a boolean "notfound_" plus filename in this service's private preferences; empty or
     * null filenames are skipped.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }

        // The preferences file is named after the service, so the flag is read back by anyone
        // opening the same name.
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_"+filename, true);
        editor.apply();
    }

    /**
     * A second request for the file already being saved is dropped; savingFilename is cleared
     * again by AudioCacheSaverReceiver on SAVED, CANCELLED or ERROR.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0
            || cache == null || filename.equals(savingFilename)) {
            return;
        }
        // The map is put in the registry before the saver starts, so the saver can look it up by
        // filename with getCache.
        Intent intent = new Intent(this, AudioCacheSaver.class);

        // register the save filename and cache map
        registerCache(filename, cache);

        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);

        // Set before starting the saver so that its result broadcast, matched against this name,
        // is recognised.
        savingFilename = filename;

        // Started as a foreground service so it can run while the app is in the background on
        // newer platforms.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns null for an empty or null filename, before any registration, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap ret = null;
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry != null) {
                ret = cacheRegistry.get(filename);
            }
        }
        return ret;
    }

    /**
     * Called when the active download count reaches zero and from onDestroy; it saves under
     * currentFilename only if the map changed since the last recorded save.
     */
    private void saveCurrentCache() {
        if (isCacheChanged()) {
            saveCache(currentFilename);
        }
    }

    /**
     * Sent by download when the entry is cached and its file still exists, instead of starting a
     * download.
     */
    private void broadcastAlreadyInCache(String originUri, String filePath) {
        Intent intent = new Intent();

        intent.setAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.audioapp.extra.FROM_URI", originUri);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", filePath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a status change at time 5000 after a save recorded at 4000 gives true; once the
     * next save is recorded at 6000 it gives false until another change.
     */
    private boolean isCacheChanged() {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Uses the "audio_cache" channel created in onCreate; ongoing and alert-once so
            // repeated progress updates neither make noise nor can be swiped away.
            notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache"))
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Adding a URI already present leaves the set unchanged, so the call in download and the one
     * on the DOWNLOADING broadcast do not count twice.
     */
    private void trackDownload(String originUri) {
        if (downloadingSet == null) {
            downloadingSet = new ArraySet<String>();
        }
        downloadingSet.add(originUri);
    }

    /**
     * Handles AudioCacheLoader results: a normal load of the current file, or a merge load that
     * folds another stored map into the current one and then discards that stored map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Results for files other than the current one are ignored unless the merge flag is
            // set.
            if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge load: the map loaded under filename takes in the current map's entries
                    // and then replaces it, while keeping currentFilename as its save name.
                    if (intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                        // Merging a file into itself is skipped, since the file would then be
                        // deleted below.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.changeListener = changeListener;
                                // Example: current "a" and loaded "b" give map b with a's entries
                                // merged in; it becomes cacheMap and is registered under "a".
                                if (cache != cacheMap && cacheMap != null) {
                                    cache.mergeFrom(cacheMap);
                                }
                                cacheMap = cache;
                                // Registered under the current name, not the loaded one, so the
                                // next save writes the merged entries to the current file.
                                registerCache(currentFilename, cacheMap);

                                // The merged cache file is no longer needed
                                File cacheFile = getFileStreamPath(filename);
                                // The stored file of the merged map is deleted in the background;
                                // the delete result is not used.
                                String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    }).execute(cacheFilePath);
                                }
                                // Flags the merged file as gone and drops its registry entry so it
                                // is not merged or looked up again.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }

                                // Marks the map changed so the merged entries are saved by the
                                // next change-checked save.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFilename)) {
                        // switchCache with merge picks the registered map for this filename and
                        // folds the previous map's entries into it when they are different
                        // objects.
                        switchCache(filename, true);

                        // A load that was waiting for a save is satisfied by this result, so it
                        // must not be started again.
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // Clearing the in-progress name lets a later loadCache for the same file
                        // start another load.
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // Only the load this service started is reported; stray cancellations for other
                // files are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // A missing file for a merge load is only recorded in preferences; the app gets no
                // error because the current map is unaffected.
                if (intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // Failed merge loads are silent; only a failure of the load in progress is
                // reported to the app.
                if (!intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts; each updates the entry when the download belongs to the
     * current map or the current map knows its URI, and adjusts the active count only for
     * downloads still tracked here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fromFilename = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
            // download stamps each request with currentFilename, so a mismatch means the map was
            // switched while the download ran.
            boolean isCurrentCache = (fromFilename != null && fromFilename.equals(currentFilename));

            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String originUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");

                // A download from another map is still shown if the current map holds the same
                // URI, for example after a merge.
                if (originUri != null && originUri.length() > 0 && (isCurrentCache || cacheMap.hasEntry(originUri))) {
                    String filePath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");

                    cacheMap.setStatus(originUri, CacheItem.Status.DOWNLOADING);

                    // The URI is usually already tracked by download; this adds it when the
                    // download was queued elsewhere and the current map has the entry.
                    trackDownload(originUri);

                    broadcastDownloading(originUri, filePath);
                }
            }

            // Each intent has a single action, so this chain and the DOWNLOADING test above never
            // both match.
            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String originUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (originUri != null && originUri.length() > 0) {
                    if (isCurrentCache || cacheMap.hasEntry(originUri)) {
                        String filePath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                        // The flag is set before the status so that listeners reacting to
                        // DOWNLOADED see the item marked as present.
                        cacheMap.setItemFlag(originUri, true);
                        cacheMap.setStatus(originUri, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                // A cancelled autoplay intent is ignored; the file is still
                                // recorded as downloaded.
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }
                        // Read before the URI is removed from downloadingSet; after removal
                        // isPendingDownload would always be false here and the count would never
                        // drop.
                        boolean trackedActive = isCurrentCache || isPendingDownload(originUri);

                        if (downloadingSet != null) {
                            downloadingSet.remove(originUri);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }

                        broadcastDownloaded(originUri, filePath);

                        if (trackedActive) {
                            // Update active downloads and stop foreground notification if all downloads are complete
                            --activeDownloads;

                            // Clamped to zero because broadcasts for downloads not started by this
                            // instance can arrive after the count is already zero. Example: two
                            // downloads give 2; the first completion leaves 1 and the notification
                            // stays; the second reaches 0, saves if changed and removes it.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Check if we need to save the cache
                                saveCurrentCache();

                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the current map knew the URI, so the map the download
                    // was queued for still records the file.
                    if (!isCurrentCache) {
                        // The download belongs to another cache map, let AudioCacheUpdater record it
                        String filePath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                        if (fromFilename != null && !fromFilename.isEmpty() && originUri != null && !originUri.isEmpty() && filePath != null && !filePath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All original extras, including autoplay ones, are carried over so
                            // AudioCacheUpdater can repeat them in its SAVED broadcast.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", fromFilename);
                            updaterIntent.putExtra("com.example.audioapp.extra.KEY", originUri);
                            updaterIntent.putExtra("com.example.audioapp.extra.PATH", filePath);

                            // If the URI was removed from downloadingSet above, the later updater
                            // SAVED finds it no longer pending and does not decrement the count a
                            // second time.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String originUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (originUri != null && originUri.length() > 0) {
                    if (isCurrentCache || cacheMap.hasEntry(originUri)) {
                        long current = intent.getLongExtra("com.example.audioapp.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.example.audioapp.extra.TOTAL_BYTES", 0);
                        String message = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                        if (message == null) {
                            message = "";
                        } else {
                            // Only the name after the last slash or backslash is shown. Example:
                            // "/data/cache/song.mp3" becomes "song.mp3"; a path with neither
                            // separator is shown whole.
                            int start = message.lastIndexOf('/');
                            if (start < 0) {
                                start = message.lastIndexOf('\\');
                            }
                            if (start >= 0) {
                                message = message.substring(start + 1);
                            }
                        }
                        // The builder is shared, so this text and bar stay on it until the next
                        // update or until download resets the text to empty.
                        Notification notification = getNotificationBuilder()
                                .setContentText(message)
                                .setProgress((int) total, (int) current, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String originUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (originUri != null && originUri.length() > 0) {
                    // The status changes only when the current map can hold the entry, so a map
                    // that never had it gets no new entry.
                    if (isCurrentCache || cacheMap.hasEntry(originUri)) {
                        cacheMap.setStatus(originUri, CacheItem.Status.CANCELLED);
                    }
                    // The status is updated for any known entry, but the count and the
                    // tracking set change only for downloads this service still tracks, even
                    // after the cache they were queued for has been switched away.
                    if (isCurrentCache || isPendingDownload(originUri)) {

                        if (downloadingSet != null) {
                            downloadingSet.remove(originUri);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }

                        // Update active downloads and stop foreground notification if all downloads are complete
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Check if we need to save the cache
                            saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action)) {
                String originUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (originUri != null && originUri.length() > 0) {
                    // Same match rule as the other actions; the app error is sent only for entries
                    // visible in the current map.
                    if (isCurrentCache || cacheMap.hasEntry(originUri)) {
                        cacheMap.setStatus(originUri, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
                        // A non-empty message from the downloader is sent in the FILE extra of an
                        // ERROR broadcast; without one the plain broadcastError is used.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.audioapp.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }
                    // Also for a download whose cache has been switched away while it ran.
                    if (isCurrentCache || isPendingDownload(originUri)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(originUri);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }

                        // Update active downloads and stop foreground notification if all downloads are complete
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Check if we need to save the cache
                            saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished while their map was not
     * current; it only adjusts tracking and tells the app, since the current map is not touched.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String originUri = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if (originUri != null && originUri.length() > 0) {
                    String filePath = intent.getStringExtra("com.example.audioapp.extra.PATH");

                    boolean autoplaying = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
                    if (autoplaying) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }

                    // Pending only if the downloader receiver did not already remove it, which
                    // happens when the current map also has the entry.
                    boolean trackedActive = isPendingDownload(originUri);

                    // Either branch broadcasts DOWNLOADED; only a still-tracked download also
                    // lowers the count and may end the notification.
                    if (trackedActive) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(originUri);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }

                        broadcastDownloaded(originUri, filePath);

                        // Update active downloads and stop foreground notification if all downloads are complete
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Check if we need to save the cache
                            saveCurrentCache();

                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(originUri, filePath);
                    }
                }
            } else if ("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String originUri = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if (originUri != null && originUri.length() > 0) {
                    // Cancelled and failed updates send nothing to the app; they only release the
                    // tracking so the notification can go away.
                    boolean trackedActive = isPendingDownload(originUri);
                    if (trackedActive) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(originUri);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }

                        // Update active downloads and stop foreground notification if all downloads are complete
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Check if we need to save the cache
                            saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String originUri = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if (originUri != null && originUri.length() > 0) {
                    boolean trackedActive = isPendingDownload(originUri);
                    if (trackedActive) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(originUri);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }

                        // Update active downloads and stop foreground notification if all downloads are complete
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Check if we need to save the cache
                            saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save in progress; every outcome clears
     * savingFilename and then starts any load that was waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // Results for another filename are ignored, so a stale result cannot clear the
                // current save.
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save stamps the save time; a cancelled or failed save
                    // leaves the map counted as changed.
                    lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(filename);

                    savingFilename = "";

                    // loadCache clears pendingFilename itself when it matches, and the assignment
                    // below clears it in every other case.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Every AudioCacheApi accessor delegates to cacheMap and is null-checked because onDestroy
     * sets cacheMap to null; in that state they return false, an empty string or
     * CacheItem.empty(), or do nothing.
     */
    @Override
    public final boolean hasEntry(String originUri) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(originUri);
        }

        return false;
    }

    @Override
    public final boolean isCached(String originUri) {
        if (cacheMap != null) {
            return cacheMap.isInCache(originUri);
        }

        return false;
    }
    @Override
    public final String getFilePath(String originUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(originUri);
        }

        return "";
    }
    @Override
    public final String getTempPath(String originUri) {
        if (cacheMap != null) {
            return cacheMap.getTempPath(originUri);
        }

        return "";
    }

    @Override
    public final void setItemFlag(String originUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setItemFlag(originUri, flag);
        }
    }

    @Override
    public final void setItemCount(String originUri, int itemCount) {
        if (cacheMap != null) {
            cacheMap.setItemCount(originUri, itemCount);
        }
    }

    @Override
    public final void setItemStatusAt(String statusItemUri, int statusItemIndex, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setItemStatusAt(statusItemUri, statusItemIndex, status);
        }
    }

    @Override
    public final CacheItem getCacheItem(String originUri) {
        if (cacheMap != null) {
           return cacheMap.getCacheItem(originUri);
        }

        return CacheItem.empty();
    }

    @Override
    public final void setStatus(String originUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(originUri, status);
        }
    }

    /**
     * Returns true as soon as a cached entry is found, before the file is deleted; the result of
     * the deletion arrives later as a DELETED or ERROR broadcast. It returns false when
     * NetworkChecker reports no network.
     */
    @Override
    public final boolean deleteCached(String originUri) {
        if (cacheMap != null && originUri != null && originUri.length() > 0 && NetworkChecker.isAvailable()) {
            if (cacheMap.isInCache(originUri)) {
                final String filePath = cacheMap.getFilePath(originUri);
                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    // An existing file is removed off the calling thread, and the entry is reset
                    // only after that removal succeeds.
                    if (file.exists()) {
                        FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    cacheMap.setItemFlag(originUri, false);
                                    cacheMap.setStatus(originUri, CacheItem.Status.READY);
                                    broadcastDeleted(originUri, filePath);
                                } else {
                                    broadcastErrorMessage(originUri, getString(R.string.unable_to_delete_file,filePath));
                                }
                            }
                        });
                        deleter.execute(filePath);
                    } else {
                        // The file is already gone, so the entry is reset at once; no DELETED
                        // broadcast is sent in this case.
                        cacheMap.setItemFlag(originUri, false);
                        cacheMap.setStatus(originUri, CacheItem.Status.READY);
                    }
                }
                // True also when the stored path is empty and nothing was removed.
                return true;
            }
        }
        return false;
    }
    /**
     * Queues a plain download with no overwrite and no autoplay.
     */
    @Override
    public final boolean queueDownload(String originUri) {
        return download(originUri, false, false, null);
    }

    /**
     * Returns true when the download is already pending, already cached, or has been started;
     * false when the map is gone, the URI is empty, or there is no network.
     */
    @Override
    public final boolean download(String originUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before the argument test; isPendingDownload returns false for a null URI, so
        // that case still falls through to return false below.
        if (isPendingDownload(originUri)) {
            // already queued
            return true;
        }

        if (cacheMap == null || originUri == null || originUri.length() == 0) {
            return false;
        }

        // An entry that is listed as cached but whose file is missing falls through and is
        // downloaded again.
        if (!overwrite && cacheMap.isInCache(originUri)) {
            String filePath = cacheMap.getFilePath(originUri);
            File file = new File(filePath);
            if (file.exists()) {
                cacheMap.setStatus(originUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(originUri, filePath);
                return true;
            }
        }

        // Without a network nothing changes, not even the status, and the caller gets false.
        if (NetworkChecker.isAvailable()) {
            cacheMap.setStatus(originUri, CacheItem.Status.QUEUED);

            File dir = new File(cacheMap.getCachePath());
            // The cache directory is created if needed before the downloader writes into it.
            dir.mkdirs();

            // The temporary path is stored on the entry before the downloader starts, so
            // getTempPath returns it while the download runs.
            String tempPath = cacheMap.createTempPath(originUri);
            cacheMap.setTempPath(originUri, tempPath);

            Intent intent = new Intent(this, FileDownloader.class);

            intent.putExtra("com.example.audioapp.extra.FROM_URI", originUri);
            // The destination is the entry's final file path; the temporary path stays only on the
            // entry.
            intent.putExtra("com.example.audioapp.extra.TO_PATH", cacheMap.getFilePath(originUri));
            intent.putExtra("com.example.audioapp.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.example.audioapp.extra.AUTOPLAY", autoplay);
            // Lets the receivers tell later whether the download still belongs to the map that is
            // current then.
            intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());

            if (autoplayIntent != null) {
                intent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("com.example.audioapp.extra.OVERWRITE", overwrite);
            // Disallow content type
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            // Responses typed as HTML are listed as unacceptable so that a page is not saved as
            // audio.
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

            // Raised only for a download that starts, so each one is matched by a completion.
            startNotification(getNotificationBuilder()
                    .setContentText("")
                    .build());

            // Started after the notification is raised, so the service is already in the
            // foreground while the download runs.
            startService(intent);

            // LocalBroadcastManager delivers its broadcasts later on the main thread, so the URI
            // is tracked before any result from this download can be handled.
            trackDownload(originUri);

            return true;
        }
        return false;
    }

    @Override
    public final String getCachePath() {
        if (cacheMap != null) {
            return cacheMap.getCachePath();
        }
        return "";
    }

    /**
     * Saves the current map under the given name; the name may differ from currentFilename.
     */
    final void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * A second request for the file being loaded is dropped; the loader's result clears
     * loadingFilename.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() == 0
                || filename.equals(loadingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);

        loadingFilename = filename;

        startService(intent);

        // A load that was waiting for a save is now under way, so it is no longer pending.
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * Makes the map registered under filename current; if none is registered, it starts a fresh
     * empty map, registers it and asks the loader to fill it.
     */
    final void switchCache(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);
        // On a miss the entries of the previous map are not carried over here; the LOADED result
        // for this name later calls back here with merge set.
        if (cache == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.changeListener = changeListener;
            registerCache(filename, cacheMap);
            loadCache(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.changeListener = changeListener;

            // Merging is skipped when the registered map is already current, so a map never merges
            // with itself.
            if (merge && cacheMap != null && cache != cacheMap) {
                cache.mergeFrom(cacheMap);
            }
            cacheMap = cache;
        }

        // Set before any loader result can arrive, so the LOADED broadcast for this name matches
        // currentFilename.
        currentFilename = filename;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.example.audioapp.AudioCache.broadcast.SAVED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The helpers below each build a default-category intent for one AudioCache action and send it
     * through the local broadcast manager.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.example.audioapp.AudioCache.broadcast.LOADED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.example.audioapp.AudioCache.broadcast.CANCELLED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error that carries no message.
     */

    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // An empty FILE extra tells receivers no item or message is attached, unlike
        // broadcastErrorMessage.
        intent.putExtra("com.example.audioapp.extra.FILE","");

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();

        intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", errorMessage);
        // Here the FILE extra holds the item key or name and the text goes in ERROR_MESSAGE.
        intent.putExtra("com.example.audioapp.extra.FILE",filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String originUri, String filePath) {
        Intent intent = new Intent();

        intent.setAction("com.example.audioapp.AudioCache.broadcast.DELETED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.audioapp.extra.FROM_URI", originUri);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", filePath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String originUri, String filePath) {
        Intent intent = new Intent();

        intent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADING");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.audioapp.extra.FROM_URI", originUri);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", filePath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String originUri, String filePath) {
        Intent intent = new Intent();

        intent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.audioapp.extra.FROM_URI", originUri);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", filePath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String originUri, CacheItem.Status status) {
        Intent intent = new Intent();

        intent.setAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is sent by enum name, so receivers convert it back with the same enum; the
        // key goes in the FILE extra.
        intent.putExtra("com.example.audioapp.extra.STATUS", status.name());
        intent.putExtra("com.example.audioapp.extra.FILE", originUri);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * True only while the URI is in downloadingSet, which is filled by download or a DOWNLOADING
     * broadcast and emptied by the completion handlers.
     */
    final boolean isPendingDownload(String originUri) {
        return downloadingSet != null && originUri != null && downloadingSet.contains(originUri);
    }

    /**
     * Returns a local binder that gives bound clients access to this service.
     */

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again, instead of
        // onBind.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.init(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only on Android O and later; the channel must exist before
        // the foreground notification is posted on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, without badge, lights or vibration, so
            // download progress stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the shared EMPTY placeholder is replaced so every accessor works on a
        // real map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Attached here and not in the field initializer, because changeListener is not yet set
        // when cacheMap is first created.
        cacheMap.changeListener = changeListener;

        // Registrations are guarded so a receiver is never registered twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            broadcastManager.registerReceiver(saverReceiver, filter);
            // No save or load can be in progress in a freshly created service, so the tracked
            // names start empty.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {

        // unregister downloader
        if (downloaderReceiver != null) {
            // Receivers are removed first so no broadcast arrives while the service tears down its
            // state.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

         if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save is requested before cacheMap is cleared; startSaving registers the map, so it
        // stays reachable by filename after this service drops it.
        saveCurrentCache();

        // Detaching the listeners keeps a map still held in the registry from calling back into
        // this destroyed service.
        if (cacheMap != null) {
            cacheMap.changeListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM are accepted but do nothing here beyond starting the service.
        if (action.equals("com.example.audioapp.AudioCache.action.START")) {
        } else if (action.equals("com.example.audioapp.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
            // An empty or missing filename falls back to the current map's name; if that is also
            // empty, saveCache ignores the request.
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, a map unchanged since the last recorded save is not
            // written again.
            if (!intent.getBooleanExtra("com.example.audioapp.extra.ONLY_IF_CHANGED", false) || isCacheChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.audioapp.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals("com.example.audioapp.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.example.audioapp.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.example.audioapp.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.example.audioapp.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.example.audioapp.extra.FROM_URI"));
        }
        // The service is not recreated automatically if the system kills it; the next start
        // command brings it back.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
