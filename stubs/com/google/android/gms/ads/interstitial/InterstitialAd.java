// Stand-in for Google Mobile Ads' InterstitialAd: a plain stand-in, not Google's code. No ad
// ever fills: load always answers onAdFailedToLoad, so no InterstitialAd is ever made.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/** A full-screen ad. */
public abstract class InterstitialAd {
    /** The error code the real SDK gives when no ad is available. */
    public static final int ERROR_CODE_NO_FILL = 3;

    /** Posts loadCallback.onAdFailedToLoad("No fill.") to the main looper. */
    public static void load(@NonNull Context context, @NonNull String adUnitId,
                            @NonNull AdRequest adRequest, @NonNull final InterstitialAdLoadCallback loadCallback) {
        // Context, unit id and request are ignored; the SDK can answer onAdLoaded.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadCallback.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads"));
            }
        });
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(@NonNull Activity activity);
}
