package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's helper, which is not rebuilt here. It loads no ads: the ad area
 * is left empty and hidden, and refreshing does nothing.
 */
public class AdHelper {

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refreshAd() {
    }
}
