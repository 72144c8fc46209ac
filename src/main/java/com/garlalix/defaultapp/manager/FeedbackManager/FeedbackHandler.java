/*
 * Routes a feedback request to the matching FeedbackManager operation by testing the bundle's URL
 * text against four endpoint addresses. The caller's Handler is passed through unchanged to
 * receive the result.
 */
package com.garlalix.defaultapp.manager.FeedbackManager;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

public class FeedbackHandler {

    public static final String TAG = FeedbackHandler.class.getSimpleName();
    public static final String REVIEW_URL = "review_url";

    private final String ADD_REVIEW             = "http://appsurl/feedback/addReview";
    private final String GET_REVIEW             = "http://appsurl/feedback/getReviews";
    private final String ADD_REPLY              = "http://appsurl/feedback/addReply";
    private final String GET_REPLIES            = "http://appsurl/feedback/getReplies";

    private Activity mActivity;

    public FeedbackHandler(Activity act) {
        mActivity = act;
    }

    public void handleAppsUrl(Handler handler, Bundle bundle) {
        String reviewUrl = bundle.getString(REVIEW_URL);

        // Matching uses contains rather than equals, so a URL with extra text around an endpoint
        // still matches. A URL matching none of the four does nothing. The bundle must carry a
        // review_url string, since a missing entry leaves reviewUrl null before contains is
        // called.
        if (reviewUrl.contains(ADD_REVIEW)) {
            FeedbackManager.getInstance(mActivity).addReview(bundle, handler);
        } else if (reviewUrl.contains(GET_REVIEW)) {
            FeedbackManager.getInstance(mActivity).getReviews(bundle, handler);
        } else if (reviewUrl.contains(ADD_REPLY)) {
            FeedbackManager.getInstance(mActivity).addReply(bundle, handler);
        } else if (reviewUrl.contains(GET_REPLIES)) {
            FeedbackManager.getInstance(mActivity).getReplies(bundle, handler);
        }
    }

}
