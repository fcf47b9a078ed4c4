/*
 * Records a finished download in a cache file from a foreground IntentService, whether or not the
 * map is loaded in memory. A registered map is changed in place, so its changeListener can hear of
 * the status change and its later saves keep it; otherwise the change goes straight into the file.
 * Intents are handled one at a time, so two updates here never interleave on the same file.
 */
package com.RaldaRa.RaedAndMithaqAlsamrayy;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks the entry KEY of the cache file AUDIO_CACHE_FILENAME cached and
 * DOWNLOADED at PATH, in the registered map of that name or else in the one read from the file
 * (a new map when there is no file yet), writes the file and broadcasts SAVED; ERROR or
 * CANCELLED otherwise. Every broadcast carries the extras of the intent.
 */
public class AudioCacheUpdater extends IntentService {

    // set when the service is stopped, so an update not yet written is cancelled
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground.
        startForeground(2, AudioCacheSaver.notification(this, intent.getStringExtra("com.example.audioapp.extra.KEY")));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
        String path = intent.getStringExtra("com.example.audioapp.extra.PATH");
        String action = "com.example.audioapp.AudioCacheUpdater.broadcast.ERROR";
        // Any other action, or a filename, key or path that is missing or empty, skips all work
        // and ends as ERROR.
        if ("com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    try {
                        cache = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException e) {
                        // A new map sized by the service's default takes the entry and then starts
                        // the file.
                        cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                // Checked after the possibly slow load and before any change, so a stopped service
                // leaves both the map and the file untouched.
                if (cancelled) {
                    action = "com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED";
                } else {
                    // Each of these calls may create the entry and, on a full map, evict the least
                    // recently used one.
                    cache.setFilePath(key, path);
                    cache.setItemFlag(key, true);
                    cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                    cache.save(this, filename);
                    action = "com.example.audioapp.AudioCacheUpdater.broadcast.SAVED";
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras of the request are echoed, so receivers get back KEY, PATH and the filename.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
