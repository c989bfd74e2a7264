// Stand-in for Google Mobile Ads' LoadAdError: a plain stand-in, not Google's code.
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

/** Why an ad failed to load; the stand-in always answers "No fill." (code 3). */
public class LoadAdError extends AdError {
    public LoadAdError(int code, @NonNull String message, @NonNull String domain) {
        super(code, message, domain);
    }
}
