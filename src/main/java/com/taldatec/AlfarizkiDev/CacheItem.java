package com.taldatec.AlfarizkiDev;

/**
 * One audio URL's entry in an AudioCacheMap: the name of its file in the cache directory, whether
 * that file is downloaded, and the state and progress of its download.
 */
public class CacheItem {
    public enum CacheItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String filename = "";
    boolean downloaded;
    int progress;
    CacheItemState state = CacheItemState.READY;

    static CacheItem empty() {
        return new CacheItem();
    }
}
