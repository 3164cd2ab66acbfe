/*
 * Counts app launches in a private preferences file and, from the third launch on, asks the Google
 * Play in-app review API for a review prompt. recordLaunch calls requestReview, whose asynchronous
 * info request completes into startReviewFlow, which shows the flow on the given activity.
 */
package app.topics;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import android.app.Activity;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public abstract class AppRater {
    private static final int LAUNCH_THRESHOLD = 3;

    private static final void onReviewFlowComplete(Task<Void> task) {
        Intrinsics.checkNotNullParameter(task, "<unused var>");
    }

    /** Counts launches (capped just above the threshold) and asks for a review once the threshold is reached. */
    public static final void recordLaunch(@NotNull Activity mContext) {
        Intrinsics.checkNotNullParameter(mContext, "mContext");
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
        SharedPreferences.Editor pEditor = prefs.edit();
        // A missing key reads as 0, so the first launch stores 1.
        long launch_count = prefs.getLong("launch_count", 0L) + 1;
        int threshold = LAUNCH_THRESHOLD;
        // Example: stored 2 becomes 3 and is pinned to 4; stored 4 becomes 5 and is pinned back to
        // 4. The count stays at 4 from then on, so every later launch also requests a review.
        if (launch_count >= threshold) {
            launch_count = threshold + 1;
        }
        pEditor.putLong("launch_count", launch_count);
        if (launch_count >= threshold) {
            requestReview(mContext);
        }
        // The count is written synchronously only after requestReview returns, and requestReview
        // only starts the request and registers a listener before returning.
        pEditor.commit();
    }

    public static final void requestReview(final Activity activity) {
        Intrinsics.checkNotNull(activity);
        final ReviewManager manager = ReviewManagerFactory.create(activity.getApplicationContext());
        Intrinsics.checkNotNullExpressionValue(manager, "create(...)");
        Task<ReviewInfo> request = manager.requestReviewFlow();
        Intrinsics.checkNotNullExpressionValue(request, "requestReviewFlow(...)");
        request.addOnCompleteListener(task -> startReviewFlow(manager, activity, task));
    }

    private static final void startReviewFlow(ReviewManager manager, Activity activity, Task<ReviewInfo> request) {
        Intrinsics.checkNotNullParameter(request, "request");
        // A failed info request ends here silently; nothing is shown and nothing is retried.
        if (request.isSuccessful()) {
            ReviewInfo reviewInfo = (ReviewInfo) request.getResult();
            Intrinsics.checkNotNull(activity);
            Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
            Intrinsics.checkNotNullExpressionValue(flow, "launchReviewFlow(...)");
            flow.addOnCompleteListener(task -> onReviewFlowComplete(task));
        }
    }
}
