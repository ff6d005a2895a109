// Stand-in for the ad service, which this build cannot reach: it loads and shows no ads and
// leaves the ad container as it is.
package com.lorranix.offline.fullalbum;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /**
     * Would load an ad into container (which may be null); does nothing.
     */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /**
     * Would refresh the ads shown; does nothing.
     */
    public static void refresh() {
    }
}
