/*
 * Holds the audio cache index, mapping each origin URI to a CacheItem whose file lives under the
 * external cache directory with a SHA-1 based name. The LinkedHashMap's access order gives the
 * recency used for eviction, so every get moves an entry to the most recent end. Setters create
 * missing entries through item(), so a write to an unknown URI adds it and may evict another.
 * save() and load() round-trip the map as JSON in recency order.
 */
package com.RaldaRa.RaedAndMithaqAlsamrayy;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries keyed by origin URI, at most maxEntries of them: past that the least recently
 * used entry goes, its file is deleted and deleteListener is told the result. Used from the
 * service and from the saver, loader and updater threads, so every access holds the lock.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String filePath, boolean success);
    }

    /**
     * With maxEntries 0, removeEldestEntry drops every entry right after its put, so EMPTY never
     * holds one.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Both listeners are read once into a local before use, so another thread can swap or clear
     * them meanwhile.
     */
    public volatile DeleteListener deleteListener;
    public volatile AudioCacheApi.StatusListener changeListener;

    private final int maxEntries;
    private final String cachePath;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxEntries, DeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
        String packageName = AudioCacheMap.class.getPackage().getName();
        cachePath = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + packageName + "/cache").getAbsolutePath();
        // The third argument, true, turns on access order, which is what makes the eldest entry
        // the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after every put: with maxEntries 3, the fourth distinct key brings the
                // size to 4 and evicts the eldest, whose file is then deleted.
                if (size() <= AudioCacheMap.this.maxEntries) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue().filePath);
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String filePath) {
        // An empty path or a missing file starts no delete task, so deleteListener hears only of
        // files that existed.
        if (filePath.length() > 0 && new File(filePath).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onComplete(boolean success) {
                    // Read when the delete finishes on the main thread, not when it starts, so the
                    // listener set at that moment is the one told.
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(key, filePath, success);
                    }
                }
            }).execute(filePath);
        }
    }

    /**
     * A name distinct for each URI (a SHA-1 of it) that keeps the URI's extension.
     */
    private static String fileName(String originUri) {
        StringBuilder name = new StringBuilder();
        try {
            // SHA-1 gives 20 bytes, so the name has 40 hex digits; %02x turns a byte of -1 into ff
            // and 10 into 0a.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(originUri.getBytes(UTF8))) {
                name.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(originUri);
        if (extension != null && extension.length() > 0) {
            name.append('.').append(extension);
        }
        return name.toString();
    }

    // Gets the entry, making it when it is missing. Callers hold the lock.
    private CacheItem item(String originUri) {
        CacheItem item = items.get(originUri);
        if (item == null) {
            // A new entry starts READY, not cached and with no items.
            item = new CacheItem();
            item.filePath = new File(cachePath, fileName(originUri)).getAbsolutePath();
            items.put(originUri, item);
        }
        return item;
    }

    public synchronized boolean hasEntry(String originUri) {
        // containsKey leaves the recency order alone, unlike the get in the other lookups.
        return items.containsKey(originUri);
    }

    public synchronized boolean isInCache(String originUri) {
        CacheItem item = items.get(originUri);
        return item != null && item.cached;
    }

    public synchronized String getFilePath(String originUri) {
        CacheItem item = items.get(originUri);
        return item != null ? item.filePath : "";
    }

    synchronized void setFilePath(String originUri, String filePath) {
        item(originUri).filePath = filePath;
    }

    /**
     * Reads only the final cachePath, so it needs no lock; the temp name is the cache file name
     * plus .tmp in the same directory.
     */
    public String createTempPath(String originUri) {
        return new File(cachePath, fileName(originUri) + ".tmp").getAbsolutePath();
    }

    public synchronized void setTempPath(String originUri, String tempPath) {
        item(originUri).tempPath = tempPath;
    }

    public synchronized String getTempPath(String originUri) {
        CacheItem item = items.get(originUri);
        return item != null ? item.tempPath : "";
    }

    public synchronized void setItemFlag(String originUri, boolean flag) {
        item(originUri).cached = flag;
    }

    /**
     * Items added by a larger count start READY.
     */
    public synchronized void setItemCount(String originUri, int itemCount) {
        CacheItem item = item(originUri);
        // Math.max keeps a negative count from failing the allocation, so -2 gives no items. Old
        // [DOWNLOADED, ERROR] with count 3 becomes [DOWNLOADED, ERROR, READY]; with count 1 it
        // becomes [DOWNLOADED].
        CacheItem.Status[] itemStatus = new CacheItem.Status[Math.max(itemCount, 0)];
        for (int i = 0; i < itemStatus.length; ++i) {
            itemStatus[i] = i < item.itemStatus.length ? item.itemStatus[i] : CacheItem.Status.READY;
        }
        item.itemStatus = itemStatus;
    }

    /**
     * An index outside the entry's item count is ignored.
     */
    public synchronized void setItemStatusAt(String originUri, int index, CacheItem.Status status) {
        // Like the setters, this creates a missing entry even when the index is then ignored.
        CacheItem item = item(originUri);
        if (index >= 0 && index < item.itemStatus.length) {
            item.itemStatus[index] = status;
        }
    }

    /**
     * A copy of the entry, or an empty item when there is none.
     */
    public synchronized CacheItem getCacheItem(String originUri) {
        CacheItem item = items.get(originUri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public String getCachePath() {
        return cachePath;
    }

    /**
     * changeListener hears of the change, outside the lock, only when the status differs.
     */
    public void setStatus(String originUri, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(originUri);
            changed = item.status != status;
            item.status = status;
        }
        AudioCacheApi.StatusListener listener = changeListener;
        // The listener runs after the lock is released, so a listener that calls back into this
        // map or blocks does not do so under the lock.
        if (changed && listener != null) {
            listener.onStatusChanged(originUri, status);
        }
    }

    /**
     * Copies every entry of the other map into this one; where both have a key, the other
     * map's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Entries are copied under the other map's lock and added under this one's, never holding
        // both, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> entries = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                entries.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            // Each put may evict: merging more entries than maxEntries keeps only the last ones
            // and deletes the files of those pushed out.
            items.putAll(entries);
        }
    }

    /**
     * Writes every entry, least recently used first, to the app's private file as JSON.
     */
    void save(Context context, String filename) throws IOException {
        String text;
        // Only building the text holds the lock; the file write runs afterwards, so other threads
        // are not kept waiting on I/O.
        synchronized (this) {
            try {
                JSONArray entries = new JSONArray();
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    entries.put(entry.getValue().toJson().put("key", entry.getKey()));
                }
                text = new JSONObject().put("maxEntries", maxEntries).put("entries", entries).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes(UTF8));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map written by save(); FileNotFoundException when the file is missing, another
     * IOException when it can't be read.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        try {
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), UTF8));
            // The loaded map has no deleteListener; if the file holds more entries than
            // maxEntries, the early ones are evicted while loading and their files deleted.
            AudioCacheMap map = new AudioCacheMap(json.getInt("maxEntries"), null);
            JSONArray entries = json.getJSONArray("entries");
            for (int i = 0; i < entries.length(); ++i) {
                JSONObject entry = entries.getJSONObject(i);
                // Entries come in the saved order, least recently used first, so the recency order
                // is rebuilt as it was.
                map.items.put(entry.getString("key"), CacheItem.fromJson(entry));
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
