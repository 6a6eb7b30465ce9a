package com.pritarex.hawksounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeHelper {
    private ThemeHelper() {
    }

    /**
     * The colour a theme attribute holds, 0 when it holds none.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /**
     * The resource a theme attribute refers to, 0 when unset.
     */
    static int resolveThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The colorPrimary of a theme or style, else the context theme's own.
     */
    static int getPrimaryColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
        int color = a.getColor(0, resolveColor(context, R.attr.colorPrimary));
        a.recycle();
        return color;
    }

    /**
     * Near-black text on a light background, white on a dark one.
     */
    static int getTextColor(int backgroundColor) {
        double luminance = (0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor)
                + 0.114 * Color.blue(backgroundColor)) / 255;
        return luminance > 0.5 ? 0xDE000000 : Color.WHITE;
    }

    /**
     * The text colour halfway to the background, for controls that are off.
     */
    static int getSecondaryTextColor(int backgroundColor, int textColor) {
        return Color.rgb((Color.red(backgroundColor) + Color.red(textColor)) / 2,
                (Color.green(backgroundColor) + Color.green(textColor)) / 2,
                (Color.blue(backgroundColor) + Color.blue(textColor)) / 2);
    }
}
