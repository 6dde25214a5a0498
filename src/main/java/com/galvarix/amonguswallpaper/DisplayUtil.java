package com.galvarix.amonguswallpaper;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public final class DisplayUtil {
    private DisplayUtil() {
    }

    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // LARGE and XLARGE count as large. An undefined size, zero, does not.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen's short side in pixels, which is its width when held in portrait.
     */
    public static int getUsableWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example 1080 for a 1080 by 1920 screen, in either orientation.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
