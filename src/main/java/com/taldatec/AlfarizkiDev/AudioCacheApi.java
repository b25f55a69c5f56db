/*
 * Declares the operations a client performs on the audio cache, keyed by audio URL. They cover
 * reading an item's state, name and file path, changing its state, progress or pinning, switching
 * or merging cache files, and starting, cancelling or deleting downloads. StatusListener receives
 * each key with its new state.
 */
package com.taldatec.AlfarizkiDev;

import android.app.PendingIntent;

/**
 * What a bound client calls on AudioCacheService. Keys are the audio URLs.
 */
public interface AudioCacheApi {
    /**
     * AudioCacheMap.setState calls this after storing the state and after releasing the map's
     * lock, so a listener may call back into the map.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemState state);
    }

    void switchCache(String filename);

    CacheItem getCacheItem(String key);

    void setItemState(String key, CacheItem.CacheItemState state);

    void setItemProgressAndState(String key, int progress, CacheItem.CacheItemState state);

    void setItemProgress(String key, int progress);

    void setItemPinned(String key, boolean pinned);

    boolean hasItem(String key);

    boolean isDownloaded(String key);

    String getFilePath(String key);

    String getItemName(String key);

    String getCacheDirectory();

    void mergeAndDeleteCache(String filename);

    boolean downloadAudio(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteAudio(String key);

    boolean download(String key);

    void cancelDownload(String key);
}
