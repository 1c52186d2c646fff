package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

/**
 * Audio cache settings. They are fixed rather than user settings, with caching on.
 */
public class SettingsHelper {

    /**
     * Whether the audio cache is used at all.
     */
    public static boolean isEnabled() {
        return true;
    }

    /**
     * Whether downloaded files that still exist are kept.
     */
    public static boolean isAutoKeepEnabled() {
        return true;
    }

    /**
     * Whether queued tracks are downloaded.
     */
    public static boolean isQueueCacheEnabled() {
        return true;
    }
}
