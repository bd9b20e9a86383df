/*
 * Declares the callback through which an AudioCacheMap reports each status change of an item,
 * passing the item's key.
 */
package com.renriria.dancemusicss;

/**
 * What the audio cache offers. AudioCacheService implements it; its listener hears of every status
 * change of a cached item.
 */
public interface AudioCacheProvider {

    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.Status status);
    }
}
