// Stand-in for Google Mobile Ads' AdSize: a plain stand-in, not Google's code.
package com.google.android.gms.ads;

import android.content.Context;

import androidx.annotation.NonNull;

/** A banner size in dp. */
public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** A 50 dp high banner of the given width (the real one picks the height by device). */
    @NonNull
    public static AdSize getPortraitAnchoredAdaptiveBannerAdSize(@NonNull Context context, int width) {
        return new AdSize(width, 50);
    }
}
