/*
 * Saves one registered cache map per intent, in arrival order on the IntentService worker thread,
 * while holding a foreground notification that shows the file name. The map must be registered
 * with AudioCacheService under the same FILENAME by the time the intent is handled, or the outcome
 * is ERROR. Exactly one broadcast goes out per intent.
 */
package com.RaldaRa.RaedAndMithaqAlsamrayy;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that private file
 * and broadcasts SAVED, ERROR or CANCELLED with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    // set when the service is stopped, so a save not yet written is cancelled
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the cache file services, on AudioCacheService's channel.
     */
    static Notification notification(Context context, String text) {
        // AudioCacheUpdater uses the same builder, so both services show the same ongoing
        // notification without a time and differ only in their text.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentText(text)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground.
        startForeground(1, notification(this, intent.getStringExtra("com.example.audioapp.extra.FILENAME")));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // ERROR is the default, covering both a map that is not registered and a save that throws.
        String action = "com.example.audioapp.AudioCacheSaver.broadcast.ERROR";
        // Checked before writing, so no file is written once the service is being destroyed.
        if (cancelled) {
            action = "com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED";
        } else if (cache != null) {
            try {
                cache.save(this, filename);
                action = "com.example.audioapp.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioapp.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
