// Stand-in for Play In-App Review's ReviewManagerFactory (not the real library): gives the
// stand-in ReviewManager, which never shows a review dialog.
package com.google.android.play.core.review;

import android.content.Context;

public final class ReviewManagerFactory {
    private ReviewManagerFactory() { }

    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
