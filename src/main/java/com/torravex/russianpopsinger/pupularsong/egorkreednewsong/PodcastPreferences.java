package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.content.Context;

/**
 * Player preferences. There is no choice to store, since streaming is the only player type.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
