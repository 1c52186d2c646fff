package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets up the action bar (shown or hidden, title, up navigation)
 * and declares the hooks the screens override. The analytics, ad and colour swatch hooks are kept
 * for the screens, but the base itself acts on none of them.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * The home (up) item closes this screen, which returns to the one below it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    /**
     * The base's part of menu creation, called at the end of the screen's onCreateOptionsMenu.
     * The base adds no items of its own, so the inflater and the flag are not used; returning
     * true lets the menu show.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return true;
    }

    /**
     * Hook for screens that load an ad after their content; the base does nothing here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Hook for screens that colour their views from the toolbar; the base never computes a
     * swatch, so it never calls this.
     */
    protected void onToolbarSwatchReady(int headerColor, int bodyColor) {
    }

    /**
     * Sets the screen's layout; called from onCreate right after super.onCreate.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Tells whether a screen has a parent to go up to.
     */
    public static class NavigationHelper {

        public NavigationHelper() {
        }

        /**
         * True when one of the activity's parent class names names a class other than the
         * activity's own. A name may be given in full or as the simple class name. Only an
         * AndromoActivity lists parents, so any other activity has none. The style is not used.
         */
        public boolean isReachable(Activity activity, String style) {
            if (activity instanceof AndromoActivity) {
                String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
                if (names != null) {
                    Class<?> own = activity.getClass();
                    for (String name : names) {
                        if (name != null && name.length() > 0 &&
                                !name.equals(own.getName()) && !name.equals(own.getSimpleName())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }
}
