/*
 * Maps every host placeholder to one server base URL, taken from a system property with a fallback
 * default. The constructor fills the inherited urlMap once, and substituteHost refills it before
 * each substitution, so the property is read anew for every URL.
 */
package com.pelnenix.bearing.client.global.service;

/**
 * Host table used when the app settings hold no host block for a data center: every placeholder
 * resolves to one server, whose base URL comes from the system property "bearing.server.url"
 * (default http://127.0.0.1:8089), read when each URL is built.
 */
public class StaticHostProvider extends HostProvider {
    public static final String SERVER_URL_PROPERTY = "bearing.server.url";
    public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8089";

    private static final String[] PLACEHOLDERS = {
            "<hub>", "<v3>", "<accounts>", "<directory>", "<chat>", "<svc>", "<oeg>", "<attendeedirectory>",
            "<profile>", "<login>", "<questions>", "<polling>", "<click>", "<versions>", "<analytics>", "<game>",
            "<globaleventsearch>"
    };

    public StaticHostProvider() {
        super();
        fillHosts();
    }

    /**
     * Overwrites the entry of every placeholder with the same current base URL; any other keys in
     * urlMap are left as they are.
     */
    private void fillHosts() {
        String baseUrl = serverUrl();
        for (String placeholder : PLACEHOLDERS) {
            urlMap.put(placeholder, baseUrl);
        }
    }

    /** The property is read again for every URL, so a server URL set after start-up is used. */
    @Override
    public String substituteHost(final String url) {
        fillHosts();
        return super.substituteHost(url);
    }

    /** The server's base URL, without a trailing slash. */
    public static String serverUrl() {
        String url = System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
        if (url == null || url.trim().isEmpty()) {
            url = DEFAULT_SERVER_URL;
        }
        url = url.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
