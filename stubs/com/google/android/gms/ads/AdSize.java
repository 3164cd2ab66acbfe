// Stand-in for AdMob's AdSize (not the real SDK): only the adaptive-banner factory the app calls.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private AdSize() {
    }

    /** A banner of the width asked for; nothing is ever drawn in it. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
