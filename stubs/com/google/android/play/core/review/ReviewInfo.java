// Stand-in for com.google.android.play.core.review.ReviewInfo (Play review). Not the real library.
// Answers: only the type; the review stand-in never hands one out.
package com.google.android.play.core.review;

public abstract class ReviewInfo {
}
