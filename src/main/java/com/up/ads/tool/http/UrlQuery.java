/*
 * Builds an ampersand-joined, URL-encoded parameter string, sent as a body through toString or
 * added to a URL.
 */
package com.up.ads.tool.http;

import com.up.ads.core.constants.Constants;

import java.net.URLEncoder;
import java.util.Map;

/** A form body or query string: k=v&... encoded with Constants.CHARSET; null values are left out. */
public class UrlQuery {
    private final StringBuilder query = new StringBuilder();

    public UrlQuery addParams(Map<String, String> params) {
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) continue;
            try {
                // The separator goes in only before the second and later pairs.
                query.append(query.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), Constants.CHARSET))
                        .append('=').append(URLEncoder.encode(e.getValue(), Constants.CHARSET));
            } catch (Exception ignored) {
            }
        }
        return this;
    }

    public String appendToUrl(String base) {
        // Picks the joiner from the base: "/a" becomes "/a?b=2", and "/a?x=1" becomes
        // "/a?x=1&b=2".
        return base + (base.contains("?") ? "&" : "?") + query;
    }

    @Override
    public String toString() {
        return query.toString();
    }
}
