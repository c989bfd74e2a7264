// Stand-in for Google Mobile Ads' InterstitialAdLoadCallback: a plain stand-in, not Google's code.
package com.google.android.gms.ads.interstitial;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.LoadAdError;

/** Told how InterstitialAd.load ended; with the stand-in, always onAdFailedToLoad. */
public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
    }
}
