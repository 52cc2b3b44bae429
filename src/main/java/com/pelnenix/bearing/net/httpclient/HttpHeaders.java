package com.pelnenix.bearing.net.httpclient;

import android.content.Context;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * HTTP headers, names compared without regard to case, each name holding a list of values.
 */
public class HttpHeaders extends TreeMap<String, List<String>>
{
    /** Value of the PelneNix-Release header every request carries: the app's release version. */
    public static final String PELNENIX_RELEASE_VALUE = releaseValue();

    public HttpHeaders()
    {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    private static String releaseValue()
    {
        Context context = ApplicationDelegate.getContext();
        return context != null ? context.getString(R.string.cc_release_version) : "";
    }

    /** The first value of the header, or null when absent. */
    public String getFirst(String headerName)
    {
        List<String> values = get(headerName);
        return values != null && !values.isEmpty() ? values.get(0) : null;
    }

    /** Replaces the values of the name with this single value. */
    public void set(String headerName, String headerValue)
    {
        List<String> values = new ArrayList<>();
        values.add(headerValue);
        put(headerName, values);
    }

    /** set() for every entry of the map; a null map changes nothing. */
    public void setAll(Map<String, String> values)
    {
        if (values == null)
        {
            return;
        }
        for (Map.Entry<String, String> entry : values.entrySet())
        {
            if (entry.getKey() != null)
            {
                set(entry.getKey(), entry.getValue());
            }
        }
    }
}
