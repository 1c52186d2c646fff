package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

/**
 * What the cache knows about one track: where its file is, whether that file is there, how far
 * it got and whether the user wants it kept.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean keep;
    public String path = "";
    public CacheState state = CacheState.NONE;
    public boolean available;
    public int progress;
    public int position;

    /**
     * A new item each time, so a caller that changes the one it got cannot change what others
     * get for an untracked key.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
