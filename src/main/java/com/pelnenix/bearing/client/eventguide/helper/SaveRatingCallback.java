/*
 * Passes the result of a rating save on to RatingManager's callback; only a finished request is
 * passed on, and a null callback is allowed.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;

class SaveRatingCallback implements HttpClientResultCallback {
    final RatingManager.RatingManagerCallback callback;

    SaveRatingCallback(final RatingManager.RatingManagerCallback callback)
    {
        super();
        this.callback = callback;
    }

    public void didStartRequest()
    {
    }


    public void didFinishRequest(int responseCode, HttpHeaders headers, Object responseObject)
    {
        if (callback != null)
            callback.onFinishSendingUserRating();
    }

    /**
     * Errors are not passed on, so the callback hears nothing when the save fails.
     */
    public void didFinishWithError(HubError error)
    {
    }

}
