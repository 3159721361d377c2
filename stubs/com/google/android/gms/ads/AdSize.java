// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), written for this project.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Banner size in dp.
 */
public final class AdSize {

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The given width with the standard banner height of 50 dp.
     */
    public static AdSize getPortraitAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, 50);
    }
}
