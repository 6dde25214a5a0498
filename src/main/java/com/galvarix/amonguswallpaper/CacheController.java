package com.galvarix.amonguswallpaper;

/**
 * Implemented by the component that owns an AudioCacheMap and reports its changes.
 */
public interface CacheController {
    interface StatusListener {
        /**
         * Called by the map's setStatus and setState while the map's lock is held.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
