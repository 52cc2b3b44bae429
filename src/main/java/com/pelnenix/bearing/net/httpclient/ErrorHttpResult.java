/*
 * Failure result pairing a HubError with its status code; the base class gets null as its second
 * value.
 */
package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;

public final class ErrorHttpResult extends HttpResult
{
    public final HubError error;

    public ErrorHttpResult(HubError error, int statusCode)
    {
        super(statusCode, null);
        this.error = error;
    }
}
