/*
 * Declares what a bound client can ask of the audio cache: lookups of an entry's paths and flags,
 * changes to per-item and overall status, deletion and downloads, with StatusListener for hearing
 * of status changes.
 */
package com.RaldaRa.RaedAndMithaqAlsamrayy;

import android.app.PendingIntent;

/**
 * The calls that AudioCacheService offers to bound clients. Entries are keyed by origin URI.
 */
public interface AudioCacheApi {

    /**
     * Runs on whatever thread called AudioCacheMap.setStatus, after that map's lock is released.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean hasEntry(String originUri);

    boolean isCached(String originUri);

    String getFilePath(String originUri);

    String getTempPath(String originUri);

    void setItemFlag(String originUri, boolean flag);

    void setItemCount(String originUri, int itemCount);

    void setItemStatusAt(String statusItemUri, int statusItemIndex, CacheItem.Status status);

    CacheItem getCacheItem(String originUri);

    void setStatus(String originUri, CacheItem.Status status);

    boolean deleteCached(String originUri);

    boolean queueDownload(String originUri);

    boolean download(String originUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    String getCachePath();
}
