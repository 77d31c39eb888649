// Stand-in for com.google.android.play.core.review.ReviewException (Play review). Not the real library.
// Answers: the failure of a review request, with its status code (-1 = Play Store not found).
package com.google.android.play.core.review;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

public class ReviewException extends ApiException {

    public ReviewException(int errorCode) {
        super(new Status(errorCode, "Review Error(" + errorCode + "): the Play Store app is not installed (stand-in)."));
    }
}
