// Stand-in for com.google.android.play.core.review.ReviewManagerFactory (Play review). Not the real library.
// Answers: a manager whose requestReviewFlow() is a failed Task (ReviewException -1, no Play Store);
// launchReviewFlow completes without showing anything, as the real one does when no review is shown.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class ReviewManagerFactory {

    /** ReviewErrorCode.PLAY_STORE_NOT_FOUND */
    private static final int PLAY_STORE_NOT_FOUND = -1;

    private ReviewManagerFactory() {
    }

    @NonNull
    public static ReviewManager create(@NonNull Context context) {
        return new ReviewManager() {
            @NonNull
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                return Tasks.forException(new ReviewException(PLAY_STORE_NOT_FOUND));
            }

            @NonNull
            @Override
            public Task<Void> launchReviewFlow(@NonNull Activity activity, @NonNull ReviewInfo reviewInfo) {
                return Tasks.forResult(null);
            }
        };
    }
}
