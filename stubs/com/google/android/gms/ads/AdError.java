// Stand-in for AdMob's AdError (not the real SDK): the error handed to
// FullScreenContentCallback.onAdFailedToShowFullScreenContent; no getter is called by the app.
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() { return code + ": " + message; }
}
