package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from themes and derives related colours from them.
 */
public class ThemeUtils {

    /**
     * The resource id the theme attribute points at, for example the style named by a
     * theme-reference attribute. 0 when the attribute is unset or holds a plain value.
     */
    public static int resolveThemeRef(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The colorPrimary defined by the given style or theme resource. Where the style does not set
     * it, the context's theme supplies it; 0 when neither does.
     */
    public static int resolveThemeColor(Context context, int themeRes) {
        TypedArray array = context.obtainStyledAttributes(themeRes, new int[]{R.attr.colorPrimary});
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    /**
     * Black on light colours and white on dark ones, judged by perceived brightness (the usual
     * 299/587/114 weighting of red, green and blue).
     */
    public static int contrastColor(int color) {
        int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return (brightness >= 128 ? Color.BLACK : Color.WHITE);
    }

    /**
     * Halfway mix of two colours, channel by channel, alpha included.
     */
    public static int blendColor(int a, int b) {
        return Color.argb((Color.alpha(a) + Color.alpha(b)) / 2,
                (Color.red(a) + Color.red(b)) / 2,
                (Color.green(a) + Color.green(b)) / 2,
                (Color.blue(a) + Color.blue(b)) / 2);
    }

    /**
     * The colour a theme attribute resolves to, following references; 0 when it is unset.
     */
    public static int resolveAttrColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }
}
