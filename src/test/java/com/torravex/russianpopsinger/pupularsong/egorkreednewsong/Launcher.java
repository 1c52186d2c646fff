/*
 * Runs the playlist screen once under Robolectric with native graphics. It draws the window into a
 * bitmap saved as target/screenshot.png, then prints the action bar title, the visible texts of
 * the music controls and of each playlist row, and the options menu with hidden items marked. The
 * host is made before the activity and settled after setup, so work queued at startup has run
 * before anything is drawn or read. The host is closed at the end.
 */
package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (mvn -q test -Dtest=Launcher): launches the playlist screen with Robolectric as
 * the device, saves a screenshot to target/screenshot.png and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Audio443231 activity = Robolectric.buildActivity(Audio443231.class).setup().get();
        host.settle();

        View root = activity.getWindow().getDecorView();
        // setup has already measured and laid out the decor view, so its size is the window's; a
        // zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Texts on the screen:");
        printTexts(activity.findViewById(R.id.music_controls));
        System.out.println("Playlist rows:");
        ViewGroup rows = activity.findViewById(R.id.recycler);
        for (int i = 0; i < rows.getChildCount(); i++) {
            printTexts(rows.getChildAt(i));
        }
        System.out.println("Options menu:");
        // Items are read from the toolbar behind the support action bar; items that are not
        // visible are still listed, tagged hidden.
        Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            System.out.println("  " + item.getTitle() + (item.isVisible() ? "" : " (hidden)"));
        }
        System.out.println("Screenshot: target/screenshot.png");
        host.close();
    }

    /**
     * Walks the tree depth first and prints each visible TextView in layout order; a hidden
     * TextView prints nothing, but the children of a hidden group are still visited.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
