/*
 * Static helpers that read the orientation and width from a Context's current resources, so both
 * follow the latest configuration change; the private constructor keeps the class from being
 * instantiated.
 */
package com.renriria.dancemusicss;

import android.content.Context;
import android.content.res.Configuration;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The screen's width in pixels, in its current orientation.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
