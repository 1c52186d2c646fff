package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

/**
 * Marks a service the activity may poll about playback. It has no members of its own.
 */
public interface PlaybackPoller {
}
