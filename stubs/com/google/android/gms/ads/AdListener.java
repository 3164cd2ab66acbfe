// Stand-in for AdMob's AdListener (not the real SDK): the banner callbacks the app overrides;
// with the stand-in AdView only onAdFailedToLoad is ever called.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() { }

    public void onAdFailedToLoad(LoadAdError error) { }
}
