// Stand-in for Google Mobile Ads' AdRequest: a plain stand-in, not Google's code. No ad is ever
// served.
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

/** An ad request; it carries nothing. */
public class AdRequest {
    AdRequest() {
    }

    public static class Builder {
        @NonNull
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
