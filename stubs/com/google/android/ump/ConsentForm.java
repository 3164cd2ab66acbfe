// Stand-in for UMP's ConsentForm (not the real SDK): only the dismissed-listener type the app uses.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
