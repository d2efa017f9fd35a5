// Stand-in for the Google Mobile Ads SDK (not served here): see README.md.
package com.google.android.gms.ads;

/** Why a load failed. */
public class LoadAdError {
    /**
     * Unlike the real class, this has no error code or domain.
     */
    private final String message;

    LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
