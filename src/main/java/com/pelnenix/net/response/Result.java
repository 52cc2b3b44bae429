/*
 * Parses the body once in fromContent, using the content type to choose JSON or plain text, and
 * keeps the result in fields that are set only there. Bad JSON fails at that point as a
 * ResultException; afterwards the getters only read the stored values and never throw.
 */
package com.pelnenix.net.response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A parsed response body. For a JSON content type the object is a JSONObject or JSONArray
 * (null for an empty body); for any other type it is the text itself.
 */
public class Result {
    private final Object object;
    private final String content;
    private final String contentType;

    protected Result(Object object, String content, String contentType) {
        this.object = object;
        this.content = content;
        this.contentType = contentType;
    }

    public static Result fromContent(String content, String contentType) throws ResultException {
        // The test is a substring match on the lower-cased type, so "APPLICATION/JSON" and
        // "application/vnd.api+json" both count. A null content type falls through to plain text.
        if (contentType != null && contentType.toLowerCase(java.util.Locale.US).contains("json")) {
            String trimmed = content == null ? "" : content.trim();
            // A blank or null body gives a null object, but content keeps the original, untrimmed
            // text.
            if (trimmed.isEmpty()) {
                return new Result(null, content, contentType);
            }
            try {
                // nextValue reads only the first value in the text. A bare literal such as 42 or
                // "ok" passes the tokenizer and is rejected just below.
                Object value = new JSONTokener(trimmed).nextValue();
                if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) {
                    throw new ResultException("Expected a JSON object or array: " + trimmed);
                }
                return new Result(value, content, contentType);
            } catch (JSONException e) {
                throw new ResultException("Malformed JSON response", e);
            }
        }
        return new Result(content, content, contentType);
    }

    public Object getObject() {
        return object;
    }

    public String getContent() {
        return content;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * Gives null for a JSON array, for an empty JSON body, and for plain text, where the object is
     * the String itself.
     */
    public JSONObject getJSONObject() {
        return object instanceof JSONObject ? (JSONObject) object : null;
    }

    public JSONArray getJSONArray() {
        return object instanceof JSONArray ? (JSONArray) object : null;
    }
}
