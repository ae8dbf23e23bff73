package com.fenroren.housemusikDJremixdangdut;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour the context's theme gives attr, or -1 when the theme does not set it.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, -1);
        values.recycle();
        return color;
    }

    /**
     * The resource (for example a style) the context's theme gives attr, or 0 when unset.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour of the context's theme.
     */
    public static int getForegroundColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The same colour at half its alpha, for inactive icons.
     */
    public static int getDimmedColor(Context context, int color) {
        return Color.argb(Color.alpha(color) / 2, Color.red(color), Color.green(color),
                Color.blue(color));
    }
}
