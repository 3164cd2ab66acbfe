// Stand-in for UMP's ConsentRequestParameters (not the real SDK): an empty value made by
// Builder().build().
package com.google.android.ump;

public final class ConsentRequestParameters {
    private ConsentRequestParameters() { }

    public static final class Builder {
        public Builder() { }

        public ConsentRequestParameters build() { return new ConsentRequestParameters(); }
    }
}
