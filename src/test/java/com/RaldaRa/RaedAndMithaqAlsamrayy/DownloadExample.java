/*
 * Starts one DOWNLOAD for the URL in the "url" system property and prints every recorded broadcast
 * with its extras. The recorder listens to every pairing of five senders with eleven broadcast
 * names, whether or not a sender ever sends that name. Host.start settles before it returns, so
 * all of the download's broadcasts are already in the list when printing begins. The last line
 * prints the cache's file path for the URL.
 */
package com.RaldaRa.RaedAndMithaqAlsamrayy;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The README's example, left out of the default test run: downloads the URL given as -Durl=...
 * into the audio cache through AudioCacheService, with Robolectric standing in for Android, and
 * prints each local broadcast that the app sends and the path of the cached file.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    @After
    public void tearDown() {
        Host.reset();
    }

    @Test
    public void download() {
        // Null when no -Durl is given; the intent then carries a null FROM_URI.
        String url = System.getProperty("url");
        List<String> actions = new ArrayList<>();
        for (String sender : new String[] {"AudioCache", "FileDownloader", "AudioCacheSaver", "AudioCacheLoader", "AudioCacheUpdater"}) {
            for (String name : new String[] {"ALREADY_IN_CACHE", "STATUS_CHANGE", "DOWNLOADING", "PROGRESS", "DOWNLOADED",
                    "DELETED", "SAVED", "LOADED", "FILE_NOT_FOUND", "CANCELLED", "ERROR"}) {
                // Builds 55 actions, one for each sender and name.
                actions.add("com.example.audioapp." + sender + ".broadcast." + name);
            }
        }
        List<Intent> broadcasts = Host.record(actions.toArray(new String[0]));

        Intent intent = new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD", null,
                RuntimeEnvironment.getApplication(), AudioCacheService.class);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", url);
        AudioCacheService service = Host.start(intent);

        for (Intent broadcast : broadcasts) {
            StringBuilder line = new StringBuilder(broadcast.getAction());
            for (String key : broadcast.getExtras().keySet()) {
                // Only the part of each extra key after its last dot is printed, so
                // "com.example.audioapp.extra.TO_PATH" shows as TO_PATH=....
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(broadcast.getExtras().get(key));
            }
            System.out.println(line);
        }
        System.out.println("cached file: " + service.getFilePath(url));
    }
}
