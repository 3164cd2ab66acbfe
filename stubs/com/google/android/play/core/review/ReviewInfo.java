// Stand-in for Play In-App Review's ReviewInfo (not the real library): an empty token handed from
// requestReviewFlow to launchReviewFlow.
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() { }
}
