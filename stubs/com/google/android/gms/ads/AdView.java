// Stand-in for Google Mobile Ads' AdView (banner): a plain stand-in, not Google's code. It stays
// empty: no ad is ever served.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

/** A banner view that never shows an ad. */
public final class AdView extends FrameLayout {
    private AdSize adSize;

    public AdView(@NonNull Context context) {
        super(context);
    }

    public void setAdSize(@NonNull AdSize adSize) {
        this.adSize = adSize;
    }

    /** Does nothing: no ad fills. */
    public void loadAd(@NonNull AdRequest adRequest) {
    }
}
