package com.lorranix.offline.fullalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads resources and colours from theme attributes.
 */
public final class ThemeAttributes {

    private ThemeAttributes() {
    }

    /**
     * The resource the attribute points at in the context's theme, or 0 when it is not set.
     */
    public static int getResourceId(Context ctx, int attr) {
        TypedValue value = new TypedValue();
        return ctx.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemeAttributes(Context ctx, int themeResId) {
        return new ContextThemeWrapper(ctx, themeResId);
    }

    /**
     * The theme's foreground colour, or the default white (87%) when the theme has none.
     */
    public static int getPrimaryColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /**
     * The theme's inactive foreground colour, or fallback when the theme has none.
     */
    public static int getSecondaryColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    public static int getColor(Context ctx, int attr) {
        return getColor(ctx, attr, 0);
    }

    private static int getColor(Context ctx, int attr, int fallback) {
        TypedArray values = ctx.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
