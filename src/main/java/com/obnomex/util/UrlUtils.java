package com.obnomex.util;

/**
 * URL helpers.
 */
public class UrlUtils {

    /**
     * The last path segment, without query or fragment: "https://host/a/b/track.mp3?x=1" gives
     * "track.mp3". A URL ending in '/' gives "". Null for null.
     */
    public static String nameFromUrl(String url) {
        if (url == null) {
            return null;
        }
        int end = url.length();
        int query = url.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = url.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return url.substring(url.lastIndexOf('/', end - 1) + 1, end);
    }
}
