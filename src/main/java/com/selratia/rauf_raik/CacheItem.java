package com.selratia.rauf_raik;

/**
 * One record of an AudioCacheMap: the state of one downloadable track, under its key (the track's
 * URI).
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, PLAYING, PAUSED, STREAMING
    }

    /** Set while the downloaded file is kept in the cache. */
    public boolean pinned;
    /** The name the record is kept under, its key: AudioCacheService.getItemPath takes it. */
    public String fileName;
    public CacheState state = CacheState.NONE;
    /** Where the file is or is being downloaded to; "" when none. */
    String path = "";
    int size;

    /** A record for no item: no file, state NONE. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
