// Stand-in for the Google Mobile Ads SDK (not served here): see README.md.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/** A request for an ad. Loads answer later on the main looper, never inside the call. */
public class AdRequest {
    /** Makes every later load fail; only a test sets it. */
    public static boolean failLoads = false;

    static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {}

    /** Answers a load on the main looper: the served ad, or the failure while failLoads is set. */
    static void answer(final Runnable served, final Runnable failed) {
        final boolean fail = failLoads;
        // No network request is made, unlike the real SDK; failLoads, read when the load starts,
        // alone decides the outcome.
        new Handler(Looper.getMainLooper()).post(fail ? failed : served);
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
