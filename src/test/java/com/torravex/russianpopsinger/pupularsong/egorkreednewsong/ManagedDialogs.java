package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Robolectric's ShadowActivity keeps dialogs of its own: removeDialog leaves the dialog
 * showing, onPrepareDialog runs only when a dialog is first made, and nothing is saved for a
 * recreated activity. This hands the managed dialogs back to Android's own Activity code;
 * robolectric.properties registers it for every test.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @Implementation
    protected void showDialog(int id) {
        reflector(ActivityDialogs.class, realActivity).showDialog(id);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(ActivityDialogs.class, realActivity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(ActivityDialogs.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
