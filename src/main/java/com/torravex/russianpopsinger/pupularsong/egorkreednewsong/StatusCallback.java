package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

/**
 * Told about every state change of a cache entry.
 */
public interface StatusCallback {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
