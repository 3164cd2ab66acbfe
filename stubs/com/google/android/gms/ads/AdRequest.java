// Stand-in for AdMob's AdRequest (not the real SDK): an empty request made by Builder().build().
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() { }

    public static final class Builder {
        public Builder() { }

        public AdRequest build() { return new AdRequest(); }
    }
}
