// Stand-in for Play Core in-app review (com.google.android.play.core.review): the opaque token of
// one review request.
package com.google.android.play.core.review;

public class ReviewInfo {
}
