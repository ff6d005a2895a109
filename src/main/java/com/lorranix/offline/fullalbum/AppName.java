package com.lorranix.offline.fullalbum;

import android.content.Context;

/**
 * The app's display name, used in share texts.
 */
public final class AppName {

    private AppName() {
    }

    /**
     * The string resource of the app label, or 0 when the label is not a resource.
     */
    public static int resolveId(Context ctx) {
        return ctx.getApplicationInfo().labelRes;
    }

    public static String getName(Context ctx, int id) {
        if (id > 0) {
            return ctx.getString(id);
        }
        return String.valueOf(ctx.getPackageManager().getApplicationLabel(ctx.getApplicationInfo()));
    }
}
