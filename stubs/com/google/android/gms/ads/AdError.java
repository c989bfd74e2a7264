// Stand-in for Google Mobile Ads' AdError: a plain stand-in, not Google's code.
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

/** Why an ad could not be loaded or shown. */
public class AdError {
    private final int code;
    private final String message;

    /**
     * The domain is dropped; the SDK's AdError keeps it.
     */
    public AdError(int code, @NonNull String message, @NonNull String domain) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @NonNull
    public String getMessage() {
        return message;
    }
}
