/*
 * Both answers come from the context's current resources. widthPixels changes on rotation, while
 * smallestScreenWidthDp does not.
 */
package com.zalrabex.alaash;

import android.content.Context;

public final class DisplayUtils {

    /**
     * A tablet is a configuration whose smallest width is 600dp or more.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The display's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
