package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.content.Context;

/**
 * Gives the application's name, as set by the label in the manifest.
 */
public class AppNameHelper {

    /**
     * The string resource of the application's label.
     */
    public static int getAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int res) {
        return context.getString(res);
    }
}
