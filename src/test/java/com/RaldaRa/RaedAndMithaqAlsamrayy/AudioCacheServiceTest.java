/*
 * Exercises AudioCacheService and AudioCacheMap entries. The cases are deleting through the DELETE
 * action, reading and writing entry fields through the bound service, eviction once the cache
 * passes its size, merging maps, and deleteCached refusing to run without a network. bound and
 * cached are shared with the other audio cache tests. bound returns the instance Host keeps for
 * the class. cached makes an entry count as in the cache, with an empty file at its path.
 */
package com.RaldaRa.RaedAndMithaqAlsamrayy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String B = "com.example.audioapp.AudioCache.broadcast.", X = "com.example.audioapp.extra.";
    Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Host.reset();
    }

    @SuppressWarnings("unchecked")
    static AudioCacheService bound() {
        // The same instance that later Host.start calls with AudioCacheService intents reach,
        // until Host.reset destroys it.
        return ((LocalBinder<AudioCacheService>) Host.bind(AudioCacheService.class)).getService();
    }

    // A cached entry with its file in the cache folder.
    static File cached(AudioCacheMap map, String uri) throws IOException {
        map.setStatus(uri, CacheItem.Status.DOWNLOADED);
        map.setItemFlag(uri, true);
        // The path comes from the map, so the file lies in the cache folder; mkdirs creates that
        // folder when nothing has been written there yet.
        File file = new File(map.getFilePath(uri));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        return file;
    }

    @Test
    public void deleteAction() throws IOException {
        File file = cached(bound().cacheMap, "http://h/a.mp3");
        // Recording starts after cached, so only the DELETE action's broadcast is seen.
        List<Intent> deleted = Host.record(B + "DELETED");
        AudioCacheService s = Host.start(new Intent("com.example.audioapp.AudioCache.action.DELETE", null, app,
                AudioCacheService.class).putExtra(X + "FROM_URI", "http://h/a.mp3"));
        // await keeps settling until the DELETED broadcast arrives.
        Host.await(() -> !deleted.isEmpty());
        assertFalse(file.exists());
        assertEquals(file.getPath(), deleted.get(0).getStringExtra(X + "TO_PATH"));
        assertFalse(s.isCached("http://h/a.mp3"));
        // After deletion the entry stays in the map, reset to READY and no longer cached.
        assertEquals(CacheItem.Status.READY, s.getCacheItem("http://h/a.mp3").status);
    }

    @Test
    public void entriesThroughBinder() {
        AudioCacheService api = bound();
        List<Intent> changes = Host.record(B + "STATUS_CHANGE");
        // A query string follows the extension, yet the cached file name must still end in .ogg.
        String uri = "http://h/b.ogg?x=1";
        assertFalse(api.hasEntry(uri));
        api.setStatus(uri, CacheItem.Status.QUEUED);
        api.setItemFlag(uri, true);
        api.setItemCount(uri, 2);
        api.setItemStatusAt(uri, 1, CacheItem.Status.ERROR);
        // Set on the map directly rather than through the service, and still read back through
        // getTempPath.
        api.cacheMap.setTempPath(uri, "/t");
        Host.settle();
        CacheItem item = api.getCacheItem(uri);
        assertTrue(api.hasEntry(uri) && api.isCached(uri));
        assertEquals(CacheItem.Status.QUEUED, item.status);
        // setItemCount(2) fills both slots with READY; only index 1 was then set to ERROR.
        assertArrayEquals(new CacheItem.Status[]{CacheItem.Status.READY, CacheItem.Status.ERROR}, item.itemStatus);
        assertEquals("/t", api.getTempPath(uri));
        assertEquals(new File(api.getCachePath()), new File(api.getFilePath(uri)).getParentFile());
        assertTrue(api.getFilePath(uri).endsWith(".ogg"));
        api.setStatus("http://h/c.ogg", CacheItem.Status.READY);
        // Two URIs with the same extension must get different file paths.
        assertNotEquals(api.getFilePath(uri), api.getFilePath("http://h/c.ogg"));
        // Of the two setStatus calls, only the QUEUED one broadcasts; the flag, count and
        // item-status setters broadcast nothing.
        assertEquals(1, changes.size());
        assertEquals("QUEUED", changes.get(0).getStringExtra(X + "STATUS"));
        assertEquals(uri, changes.get(0).getStringExtra(X + "FILE"));
    }

    @Test
    public void cacheKeepsItsSize() throws IOException {
        AudioCacheService s = bound();
        File first = cached(s.cacheMap, "http://h/0.mp3");
        List<Intent> deleted = Host.record(B + "DELETED");
        // getDefaultCacheSize new entries plus the cached one make one more than the size. The
        // least recently used entry, the cached first one, is evicted and its file deleted.
        for (int i = 1; i <= AudioCacheService.getDefaultCacheSize(); ++i) {
            s.setStatus("http://h/" + i + ".mp3", CacheItem.Status.QUEUED);
        }
        Host.await(() -> !deleted.isEmpty());
        assertFalse(first.exists() || s.hasEntry("http://h/0.mp3"));
        assertTrue(s.hasEntry("http://h/1.mp3"));
        assertEquals("http://h/0.mp3", deleted.get(0).getStringExtra(X + "FROM_URI"));
    }

    @Test
    public void mapRules() throws IOException {
        List<String> calls = new ArrayList<>();
        // Size 2. The removal listener records the key and whether the file could be deleted; the
        // change listener records the key and the new status.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> calls.add(key + ok));
        map.changeListener = (key, status) -> calls.add(key + status);
        File a = cached(map, "a");
        map.setStatus("b", CacheItem.Status.DOWNLOADED);
        File b = new File(map.getFilePath("b"));
        // Making b's path a folder that is not empty makes its deletion fail, so the removal
        // listener reports false.
        new File(b, "x").mkdirs();
        // Setting an unchanged status produces no change callback, and mergeFrom produces none
        // either, so exactly three calls are expected.
        map.setStatus("a", CacheItem.Status.DOWNLOADED);
        // Marks a as used after b, so b is the least recently used entry before the merge.
        map.getFilePath("a");
        // merge: the other map's entries win and are used most recently
        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setStatus("c", CacheItem.Status.ERROR);
        other.setStatus("a", CacheItem.Status.CANCELLED);
        map.mergeFrom(other);
        Host.await(() -> calls.size() == 3);
        // b, least recently used, was pushed out; its file is a full folder and can't go
        assertEquals(List.of("aDOWNLOADED", "bDOWNLOADED", "bfalse"), calls);
        assertFalse(map.hasEntry("b"));
        // a's file stays even though a is now CANCELLED, and b's folder stays because it could not
        // be deleted.
        assertTrue(a.exists() && b.exists());
        assertEquals(CacheItem.Status.CANCELLED, map.getCacheItem("a").status);
        assertEquals(CacheItem.Status.ERROR, map.getCacheItem("c").status);
        // The merged entry replaced a's cached flag as well as its status.
        assertFalse(map.isInCache("a"));
    }

    @Test
    public void deleteCachedNeedsNetwork() throws IOException {
        AudioCacheService s = bound();
        File file = cached(s.cacheMap, "http://h/n.mp3");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Without a network, deleteCached returns false; after settle, both the file and the
        // cached flag are unchanged.
        assertFalse(s.deleteCached("http://h/n.mp3"));
        Host.settle();
        assertTrue(file.exists() && s.isCached("http://h/n.mp3"));
    }
}
