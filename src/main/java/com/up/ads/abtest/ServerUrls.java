package com.up.ads.abtest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Addresses of the library's server. One setting, the base url (system property "up.server.url"),
 * points every endpoint at this machine; a run or test may set baseUrl itself.
 */
public class ServerUrls {
    /**
     * baseUrl is read each time a URL is built, so changing it moves every endpoint, including
     * later iterations of reachabilityUrls.
     */
    public static String baseUrl = System.getProperty("up.server.url", "http://127.0.0.1:8765");

    /** The six probe addresses, built from baseUrl when iterated. */
    public static final Iterable<String> reachabilityUrls = new Iterable<String>() {
        @Override
        public Iterator<String> iterator() {
            List<String> urls = new ArrayList<>();
            for (int i = 1; i <= 6; i++) {
                // E.g. baseUrl + "/ping/1" through baseUrl + "/ping/6".
                urls.add(baseUrl + "/ping/" + i);
            }
            return urls.iterator();
        }
    };

    /**
     * The check-config and online-config endpoints share the bare base URL.
     */
    public static String getCheckConfigUrl() { return baseUrl; }
    public static String getOnlineConfigUrl() { return baseUrl; }
    public static String getAbtConfigUrl() { return baseUrl + "/abt"; }
    public static String getGdprConfigUrl() { return baseUrl + "/gdpr"; }
    public static String getSaveGdprUrl() { return baseUrl + "/gdpr/save"; }
    public static String getServerConfigUrl() { return baseUrl + "/server"; }
    public static String getBiddingUrl() { return baseUrl + "/bidding"; }
    public static String getAuctionUrl() { return baseUrl + "/auction"; }
    public static String getRankUrl() { return baseUrl + "/ranks"; }
    public static String getReportUrl() { return baseUrl + "/report"; }
}
