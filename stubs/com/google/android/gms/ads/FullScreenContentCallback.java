// Stand-in for AdMob's FullScreenContentCallback (not the real SDK): the interstitial callbacks
// the app overrides. No stand-in interstitial ever loads, so none is normally called.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() { }

    public void onAdFailedToShowFullScreenContent(AdError error) { }

    public void onAdShowedFullScreenContent() { }
}
