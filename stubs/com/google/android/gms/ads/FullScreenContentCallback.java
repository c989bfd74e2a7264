// Stand-in for Google Mobile Ads' FullScreenContentCallback: a plain stand-in, not Google's code.
// Never called, since no ad is ever shown.
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

/** Events of a full-screen ad; each does nothing unless overridden. */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
