/*
 * A mutable record of one cache entry with a JSON form; AudioCacheMap hands out copies of it and
 * adds a "key" field beside these fields when saving.
 */
package com.RaldaRa.RaedAndMithaqAlsamrayy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of an AudioCacheMap.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;

    // The "item flag": the file is in the cache.
    public boolean cached;

    public String filePath = "";

    public String tempPath = "";

    // The status of each item of the entry; its length is the item count.
    public Status[] itemStatus = new Status[0];

    /**
     * A fresh item that is READY, not cached, with empty paths and no items, the same way a
     * missing entry looks.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.cached = cached;
        item.filePath = filePath;
        item.tempPath = tempPath;
        // The array is cloned, so changing the copy's item statuses leaves the original alone; the
        // enum values themselves are shared.
        item.itemStatus = itemStatus.clone();
        return item;
    }

    JSONObject toJson() throws JSONException {
        JSONArray items = new JSONArray();
        for (Status s : itemStatus) {
            items.put(s.name());
        }
        return new JSONObject().put("status", status.name()).put("cached", cached)
                .put("filePath", filePath).put("tempPath", tempPath).put("itemStatus", items);
    }

    static CacheItem fromJson(JSONObject json) throws JSONException {
        CacheItem item = new CacheItem();
        // An unknown name makes valueOf throw IllegalArgumentException rather than JSONException.
        item.status = Status.valueOf(json.getString("status"));
        item.cached = json.getBoolean("cached");
        item.filePath = json.getString("filePath");
        item.tempPath = json.getString("tempPath");
        JSONArray items = json.getJSONArray("itemStatus");
        // The item count comes from the stored array, so an entry saved with three statuses loads
        // with three.
        item.itemStatus = new Status[items.length()];
        for (int i = 0; i < items.length(); ++i) {
            item.itemStatus[i] = Status.valueOf(items.getString(i));
        }
        return item;
    }
}
