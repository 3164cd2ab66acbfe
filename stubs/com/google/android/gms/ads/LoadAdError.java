// Stand-in for AdMob's LoadAdError (not the real SDK): what every stand-in ad load reports
// ("no ad to show").
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
