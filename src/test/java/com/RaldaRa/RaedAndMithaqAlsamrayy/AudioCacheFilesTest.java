/*
 * Checks how cache maps persist to app-private files. The cases are saving through the SAVE_CACHE
 * action, loading when the service switches caches, merging and deleting through AudioCacheLoader,
 * recording a download aimed at a cache other than the current one, and failing on missing or
 * truncated files. The got field starts collecting SAVED, LOADED, ERROR and DOWNLOADED broadcasts
 * as each test instance is built, so it holds only that test's broadcasts. tearDown's Host.reset
 * unregisters the recorder. Each test uses its own file name.
 */
package com.RaldaRa.RaedAndMithaqAlsamrayy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    static final String B = "com.example.audioapp.AudioCache.broadcast.", X = "com.example.audioapp.extra.";
    Context app = RuntimeEnvironment.getApplication();
    /**
     * Built as a field initializer, so the receiver is registered before any test body runs.
     */
    List<Intent> got = Host.record(B + "SAVED", B + "LOADED", B + "ERROR", B + "DOWNLOADED");

    @After
    public void tearDown() {
        Host.reset();
    }

    /**
     * Writes a map file in which every given URI is DOWNLOADED; its size of 10 leaves room for
     * several URIs without any eviction.
     */
    static void saved(Context app, String filename, String... uris) throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        for (String uri : uris) {
            map.setStatus(uri, CacheItem.Status.DOWNLOADED);
        }
        map.save(app, filename);
    }

    /**
     * With ONLY_IF_CHANGED set, the service skips saving when nothing has changed since its last
     * save, as saveOnlyIfChanged shows.
     */
    Intent save(String filename, boolean onlyIfChanged) {
        return new Intent("com.example.audioapp.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(X + "FILENAME", filename).putExtra(X + "ONLY_IF_CHANGED", onlyIfChanged);
    }

    @Test
    public void saveCache() throws IOException {
        // The QUEUED entry set through the bound service must survive into the saved file.
        AudioCacheServiceTest.bound().setStatus("u", CacheItem.Status.QUEUED);
        Host.start(save("f5", false));
        assertEquals(B + "SAVED", got.get(0).getAction());
        assertEquals("f5", got.get(0).getStringExtra(X + "FILENAME"));
        assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.load(app, "f5").getCacheItem("u").status);
    }

    @Test
    public void switchCache() throws IOException {
        saved(app, "f6", "old");
        AudioCacheService s = AudioCacheServiceTest.bound();
        s.switchCache("f6", false);
        // This status is set after the switch but before settle, and it still appears next to the
        // file's "old" entry in the loaded map.
        s.setStatus("new", CacheItem.Status.QUEUED);
        Host.settle();
        assertEquals(B + "LOADED", got.get(0).getAction());
        // getCache must hand back the very map instance the service now uses.
        assertSame(AudioCacheService.getCache("f6"), s.cacheMap);
        assertEquals(CacheItem.Status.DOWNLOADED, s.getCacheItem("old").status);
        assertEquals(CacheItem.Status.QUEUED, s.getCacheItem("new").status);
    }

    @Test
    public void mergeAndDelete() throws IOException {
        saved(app, "f7", "old");
        AudioCacheService s = AudioCacheServiceTest.bound();
        s.setStatus("cur", CacheItem.Status.ERROR);
        // AudioCacheLoader with MERGE_AND_DELETE merges the file's entries into the current map
        // and then deletes the file; await polls until the file is gone.
        Host.start(new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "f7")
                .putExtra(X + "MERGE_AND_DELETE", true));
        Host.await(() -> !app.getFileStreamPath("f7").exists());
        assertEquals(B + "LOADED", got.get(0).getAction());
        assertEquals("f7", got.get(0).getStringExtra(X + "FILENAME"));
        assertTrue(s.hasEntry("old") && s.hasEntry("cur"));
        assertNull(AudioCacheService.getCache("f7"));
        // After the file is gone, the flag "notfound_" plus the file name is set in the
        // "AudioCacheService" shared preferences.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_f7", false));
    }

    @Test
    public void downloadForAnotherCache() throws IOException {
        AudioCacheServiceTest.bound();
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // A DOWNLOADED broadcast names cache file f8, which the bound service is not using. It
        // must be written into f8 itself, re-broadcast as an AudioCache DOWNLOADED and trigger the
        // autoplay intent.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(X + "AUDIO_CACHE_FILENAME", "f8")
                .putExtra(X + "FROM_URI", "k").putExtra(X + "TO_PATH", "/p")
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        Host.settle();
        assertEquals(B + "DOWNLOADED", got.get(0).getAction());
        assertEquals("/p", got.get(0).getStringExtra(X + "TO_PATH"));
        assertEquals("play", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        AudioCacheMap map = AudioCacheMap.load(app, "f8");
        assertTrue(map.isInCache("k"));
        assertEquals("/p", map.getFilePath("k"));
        assertEquals(CacheItem.Status.DOWNLOADED, map.getCacheItem("k").status);
    }

    @Test
    public void mapSurvivesSaveAndLoad() throws IOException {
        // A size of 2 makes the order of use observable through eviction after the map is loaded
        // again.
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setStatus("a", CacheItem.Status.CANCELLED);
        map.setItemFlag("a", true);
        map.setTempPath("a", "/t");
        map.setItemCount("a", 2);
        // Only index 0 is set, so index 1 keeps READY, the value the assertion below expects.
        map.setItemStatusAt("a", 0, CacheItem.Status.ERROR);
        map.setStatus("b", CacheItem.Status.READY);
        // Reading a's path marks a as used after b, which the eviction check at the end relies on.
        map.getFilePath("a");
        map.save(app, "fr");
        AudioCacheMap loaded = AudioCacheMap.load(app, "fr");
        CacheItem a = loaded.getCacheItem("a");
        assertEquals(CacheItem.Status.CANCELLED, a.status);
        assertTrue(a.cached);
        // The file path is derived from the key and reads the same before and after a save.
        assertEquals(map.getFilePath("a"), a.filePath);
        assertEquals("/t", a.tempPath);
        assertArrayEquals(new CacheItem.Status[]{CacheItem.Status.ERROR, CacheItem.Status.READY}, a.itemStatus);
        // the size and the order of use came back: b goes first
        loaded.setStatus("c", CacheItem.Status.READY);
        assertFalse(loaded.hasEntry("b"));
        assertTrue(loaded.hasEntry("a"));
    }

    @Test
    public void missingAndBrokenFiles() throws IOException {
        // The file holds only the start of a JSON object. Loading "fb" therefore fails on parsing,
        // while "fm" fails because it does not exist.
        java.io.OutputStream out = app.openFileOutput("fb", 0);
        out.write("{\"entries\":".getBytes());
        out.close();
        AudioCacheService s = AudioCacheServiceTest.bound();
        s.switchCache("fm", false);
        Host.settle();
        s.switchCache("fb", false);
        Host.settle();
        // Exactly two broadcasts: each failed switch gives one ERROR and no LOADED.
        assertEquals(2, got.size());
        assertEquals(B + "ERROR", got.get(0).getAction());
        assertEquals(B + "ERROR", got.get(1).getAction());
    }

    @Test
    public void saveOnlyIfChanged() {
        // The first save finds nothing changed, so it writes no file and sends no broadcast.
        AudioCacheService s = Host.start(save("fc", true));
        assertTrue(got.isEmpty());
        s.setStatus("u", CacheItem.Status.QUEUED);
        // The first of these two saves writes the changed map; the second finds no change since
        // then, so only one SAVED arrives.
        Host.start(save("fc", true));
        Host.start(save("fc", true));
        assertEquals(1, got.size());
        assertTrue(app.getFileStreamPath("fc").exists());
    }
}
