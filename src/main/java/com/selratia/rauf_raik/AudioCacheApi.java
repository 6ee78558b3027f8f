package com.selratia.rauf_raik;

/**
 * The download cache as the screens hold it; AudioCacheService implements it.
 */
public interface AudioCacheApi {

    /** Told each time the state of a record is set. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
