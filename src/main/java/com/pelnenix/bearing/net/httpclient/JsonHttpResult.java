/*
 * Success result pairing a parsed JSON object with its status code; the base class gets null as
 * its second value.
 */
package com.pelnenix.bearing.net.httpclient;

import org.json.JSONObject;

public final class JsonHttpResult extends HttpResult
{
    public final JSONObject json;

    public JsonHttpResult(JSONObject json, int statusCode)
    {
        super(statusCode, null);
        this.json = json;
    }
}
