// Stand-in for UMP's UserMessagingPlatform (not the real SDK): no consent form is ever required or
// shown; the dismissed listener hears "no error" at once.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {
    private UserMessagingPlatform() { }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation();
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        // UMP calls it asynchronously.
        listener.onConsentFormDismissed(null);
    }
}
