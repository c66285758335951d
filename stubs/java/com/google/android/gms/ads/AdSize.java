// Stand-in for the Google Mobile Ads SDK's AdSize (not served by any registry): a banner size in dp.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize LARGE_BANNER = new AdSize(320, 100);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
    // Fluid ads take the width of their container and the height of their content.
    public static final AdSize FLUID = new AdSize(-3, -4);

    /**
     * The SDK exposes these through getWidth() and getHeight(), not public fields.
     */
    public final int width;
    public final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
