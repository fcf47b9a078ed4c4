/*
 * Runs cache file loads one intent at a time on the IntentService worker thread and turns each
 * into exactly one local broadcast whose action tells the outcome. A loaded map reaches the rest
 * of the app only through AudioCacheService.registerCache, and only when the service was not
 * stopped while the file was read. Receivers match the broadcast by action and FILENAME and get
 * back the MERGE_AND_DELETE flag the request carried.
 */
package com.RaldaRa.RaedAndMithaqAlsamrayy;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file FILENAME into a new AudioCacheMap, registers it under that name
 * (AudioCacheService.registerCache) and broadcasts LOADED; FILE_NOT_FOUND, ERROR or CANCELLED
 * otherwise. Each broadcast carries FILENAME and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {

    // set when the service is stopped, so a load under way is not registered
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        String action;
        try {
            AudioCacheMap cache = AudioCacheMap.load(this, filename);
            // Checked after the read, so a load that finishes after onDestroy is broadcast as
            // CANCELLED and its map is dropped instead of registered.
            if (cancelled) {
                action = "com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, cache);
                action = "com.example.audioapp.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException e) {
            action = "com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            action = "com.example.audioapp.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.audioapp.extra.FILENAME", filename);
        broadcast.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
