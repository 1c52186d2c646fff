package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

/**
 * What a track info load found: for a live stream its status page (listener counts, bitrate and
 * current song), for a file its tags. Any string field may be null.
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();

    public String title;
    public String artist;
    public String album;
    public String year;
    public String song;

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    /**
     * One shared instance, so "nothing found" can be told apart by identity.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * A stream's current song when there is one, else the non-empty tags joined by " - " (for
     * example "T - A - B - 1999"). Never null; "" when there is nothing.
     */
    public String description() {
        if (song != null && song.length() > 0) {
            return song;
        }
        StringBuilder text = new StringBuilder();
        for (String tag : new String[] { title, artist, album, year }) {
            if (tag != null && tag.length() > 0) {
                if (text.length() > 0) {
                    text.append(" - ");
                }
                text.append(tag);
            }
        }
        return text.toString();
    }
}
