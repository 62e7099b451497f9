// Stand-in for Play Core in-app review (com.google.android.play.core.review): there is no store
// here, so a request always succeeds and a launched flow completes at once without any UI.
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.core.tasks.Task;

public class ReviewManager {
    private static final String LOG_TAG = ReviewManager.class.getSimpleName();

    public Task<ReviewInfo> requestReviewFlow() {
        return Task.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        Log.d(LOG_TAG, "review flow: no store, completed");
        return Task.forResult(null);
    }
}
