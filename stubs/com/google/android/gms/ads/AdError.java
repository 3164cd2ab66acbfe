// Stand-in for AdMob's AdError (not the real SDK): the error handed to
// FullScreenContentCallback.onAdFailedToShowFullScreenContent; no getter is called by the app.
package com.google.android.gms.ads;

public class AdError {
    public AdError(int code, String message) {
    }
}
