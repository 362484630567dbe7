package com.brilarex.haserver.utils;

import android.content.res.Resources;

/**
 * Paddings in pixels for the screen's density, and font sizes in sp.
 */
public class ResolutionHandler {
    public static int fontsize_default = 16;
    public static int fontsize_mid = 22;

    public static int getPaddingH() {
        return (int) (8 * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getPaddingW() {
        return (int) (12 * Resources.getSystem().getDisplayMetrics().density);
    }
}
