package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import java.util.Locale;

/**
 * Formats playback times for the time labels.
 */
public class TimeFormatter {

    /**
     * "m:ss", or "h:mm:ss" from one hour on. Negative times show as 0:00. For example, 65000
     * gives "1:05" and 3725000 gives "1:02:05".
     */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
