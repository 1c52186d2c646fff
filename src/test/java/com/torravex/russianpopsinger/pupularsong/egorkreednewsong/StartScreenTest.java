package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start screen (title, playlist rows, music controls in their "no track" state,
 * options menu) and the aspect-ratio image view.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    private AppHost host;

    @After
    public void tearDown() {
        if (host != null) {
            host.close();
        }
    }

    /**
     * The start shows the screen's title in the action bar, one row per track of the shipped
     * tones.m3u, the controls reset for "no track" and tinted from the theme's toolbar_theme, and
     * the full options menu.
     */
    @Test
    public void startShowsTitleTracksIdleControlsAndMenu() {
        host = new AppHost();
        Audio443231 activity = Robolectric.buildActivity(Audio443231.class).setup().get();
        host.settle();

        assertTrue(activity.getSupportActionBar().isShowing());
        // The screen lists itself as its parent, which gives no up button.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals(activity.getString(R.string.Audio443231_activity_title),
                activity.getSupportActionBar().getTitle());

        RecyclerView rows = activity.findViewById(R.id.recycler);
        assertEquals(3, rows.getAdapter().getItemCount());
        String[] titles = {"Tone A", "Tone B", "Tone C"};
        assertEquals(3, rows.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            View row = rows.getChildAt(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.audio_row_title)).getText().toString());
            assertEquals("Placeholder tone",
                    ((TextView) row.findViewById(R.id.audio_row_description)).getText().toString());
        }

        ImageView play = activity.findViewById(R.id.play);
        ImageView pause = activity.findViewById(R.id.pause);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        assertEquals(activity.getString(R.string.no_track),
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertTrue(!activity.findViewById(R.id.seekbar).isEnabled());

        // The colour the controls sit on: colorPrimary of the style the theme names as toolbar_theme.
        TypedValue ref = new TypedValue();
        assertTrue(activity.getTheme().resolveAttribute(R.attr.toolbar_theme, ref, true));
        TypedValue primary = new TypedValue();
        assertTrue(new ContextThemeWrapper(activity, ref.resourceId).getTheme()
                .resolveAttribute(R.attr.colorPrimary, primary, true));
        int controls = ThemeUtils.contrastColor(primary.data);
        // That primary is dark, so the controls are white.
        assertEquals(Color.WHITE, controls);
        assertEquals(new PorterDuffColorFilter(controls, PorterDuff.Mode.SRC_IN), play.getColorFilter());
        assertEquals(new PorterDuffColorFilter(controls, PorterDuff.Mode.SRC_IN), pause.getColorFilter());
        assertEquals(controls, ((TextView) activity.findViewById(R.id.time_total)).getCurrentTextColor());
        // Inactive indicators take the mix of the background and the control colour.
        assertEquals(new PorterDuffColorFilter(ThemeUtils.blendColor(primary.data, controls), PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());

        Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        int[] ids = {R.id.share, R.id.refresh, R.id.shuffle_mode, R.id.repeat_mode, R.id.stop,
                R.id.goto_current_track};
        assertEquals(ids.length, menu.size());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], menu.getItem(i).getItemId());
            assertTrue(menu.getItem(i).isVisible());
        }
    }

    /**
     * With both adjust flags the view fits its drawable's ratio into the spec less padding; with
     * ratios and a parentId it is also capped to those fractions of that ancestor's size.
     */
    @Test
    public void aspectRatioImageViewFitsDrawableAndCapsToAncestor() {
        Context context = RuntimeEnvironment.getApplication();
        int atMostWidth = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
        int atMostHeight = MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST);

        // Target 280 x 180 after padding; the 100 x 50 image scales by 2.8 to 280 x 140.
        AspectRatioImageView plain = new AspectRatioImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height").build());
        plain.setImageDrawable(image(100, 50));
        plain.setPadding(10, 10, 10, 10);
        plain.measure(atMostWidth, atMostHeight);
        assertEquals(300, plain.getMeasuredWidth());
        assertEquals(160, plain.getMeasuredHeight());

        // Ancestor 1000 x 400 with ratios 0.15 and 0.25 caps the target at 150 x 100, so the
        // image scales by 1.5 to 150 x 75.
        AttributeSet capped = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.widthRatio, "0.15")
                .addAttribute(R.attr.heightRatio, "0.25")
                .addAttribute(R.attr.parentId, "@id/recycler")
                .build();
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(1000, 400));
        FrameLayout middle = new FrameLayout(context);
        ancestor.addView(middle);
        AspectRatioImageView view = new AspectRatioImageView(context, capped);
        view.setImageDrawable(image(100, 50));
        middle.addView(view);
        view.measure(atMostWidth, atMostHeight);
        assertEquals(150, view.getMeasuredWidth());
        assertEquals(75, view.getMeasuredHeight());
    }

    private static ShapeDrawable image(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }
}
