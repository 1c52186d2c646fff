package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

/**
 * Receives the result of a track info load.
 */
interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo info);
}
