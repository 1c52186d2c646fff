package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

/**
 * What the player asks of the download cache about a remote file: whether its download is there
 * to play from, and the position it was left at.
 */
public interface PlaybackPoller {
    boolean isCached(String key);

    String getPath(String key);

    CacheItem getItem(String key);

    void setPosition(String key, int position);
}
