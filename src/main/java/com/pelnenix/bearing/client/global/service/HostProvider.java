/*
 * Base for per-data-center host tables: subclasses fill urlMap with placeholder-to-host pairs,
 * which callers use to resolve placeholder URLs and to recognise known hosts.
 */
package com.pelnenix.bearing.client.global.service;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class HostProvider {
    @NonNull
    protected HashMap<String, String> urlMap = new HashMap<>();

    protected HostProvider() { }

    /**
     * Takes the text from the first "<" to the last ">" as a single key, so "<hub>/api" becomes
     * the hub host plus "/api". With two placeholders, as in "<hub>/<v3>", the whole span is the
     * key and matches nothing. That case, an unknown key, empty input and an empty map all return
     * the URL unchanged.
     */
    public String substituteHost(final String url) {
        String urlCopy = url;
        if (!TextUtils.isEmpty(urlCopy) && !urlMap.isEmpty()) {
            int indexOfStart = urlCopy.indexOf("<");
            int lastIndexOfEnd = urlCopy.lastIndexOf(">");
            if (indexOfStart != -1 && lastIndexOfEnd > indexOfStart) {
                String hostString = urlCopy.substring(indexOfStart, lastIndexOfEnd + 1);
                String substitionValue = urlMap.get(hostString);
                if (!TextUtils.isEmpty(substitionValue)) {
                    urlCopy = urlCopy.replace(hostString, substitionValue);
                }
            }
        }

        return urlCopy;
    }

    /**
     * Whether the url's host is one that a placeholder of this table resolves to.
     */
    public boolean hasHostOf(final String url) {
        // A null host, as from a relative URL, matches nothing; each placeholder is resolved and
        // parsed before the case-insensitive compare.
        String host = Uri.parse(url).getHost();
        for (String placeholder : new ArrayList<>(urlMap.keySet())) {
            if (host != null && host.equalsIgnoreCase(Uri.parse(substituteHost(placeholder)).getHost())) {
                return true;
            }
        }
        return false;
    }

    protected String getJsonKey(final String URL_IDENTIFIER) {
        if (TextUtils.isEmpty(URL_IDENTIFIER)) {
            return URL_IDENTIFIER;
        }

        // Strips every angle bracket, giving a placeholder's JSON field name; null or empty input
        // comes back as is.
        return URL_IDENTIFIER.replaceAll("[<>]", "");
    }
}
