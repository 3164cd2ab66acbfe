// Stand-in for Play In-App Review's ReviewManager (not the real library): requestReviewFlow
// succeeds with a ReviewInfo; launchReviewFlow shows nothing and completes.
package com.google.android.play.core.review;

import android.app.Activity;
import com.google.android.gms.tasks.Task;

public final class ReviewManager {
    ReviewManager() { }

    public Task<ReviewInfo> requestReviewFlow() {
        return new Task<>(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return new Task<>(null);
    }
}
