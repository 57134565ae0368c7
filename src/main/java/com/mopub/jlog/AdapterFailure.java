/*
 * Turns an ad adapter failure into a JSON record with network, adUnitID, errorCode, errorMSg and
 * data keys. The two static getJsonObj overloads put each key inside its own try, so a key whose
 * value throws is simply left out and the caller still gets a non-null object with the other keys.
 * The constructor takes the same facts from an AdResponse into fields, of which only the unit id
 * is exposed.
 */
package com.mopub.jlog;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.network.AdResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdapterFailure {
    private final String adUnitID;
    private final String network;
    private int errorCode = 0;
    private String errorMSg = "unknow";
    private Map data = null;


    public AdapterFailure(AdResponse response, int errorCode, String msg) {
        adUnitID = response.getAdUnitId();
        network = LManager.getNetworkType(response);
        this.errorCode = errorCode;
        this.errorMSg = msg;
        data = response.getServerExtras();
    }

    public String getAdUnitId() {
        return this.adUnitID ;
    }

    public static JSONObject getJsonObj(AdResponse response, MoPubErrorCode errorCode) {
        JSONObject failureObj = new JSONObject();
        try {
            failureObj.put("network", LManager.getNetworkType(response));
        } catch (Exception e) {

        }

        try {
            failureObj.put("adUnitID", response.getAdUnitId());
        } catch (Exception e) {

        }

        try {
            failureObj.put("errorCode", errorCode.getIntCode());
        } catch (Exception e) {

        }

        try {
            failureObj.put("errorMSg", errorCode.toString());
        } catch (Exception e) {

        }
        try {
            // The server extras map becomes a nested JSON object; if that conversion throws, the
            // record has no data key.
            failureObj.put("data", new JSONObject(response.getServerExtras()));
        } catch (Exception e) {

        }

        return failureObj;
    }

    public static JSONObject getJsonObj(String placementId, MoPubErrorCode errorCode, Class claz) {
        // The class name is read before any try block, so claz must not be null or this call
        // throws.
        String networkType = LManager.getNetworkTypeFromClassName(claz.getName());
        JSONObject failureObj = new JSONObject();
        try {
            failureObj.put("network", networkType);
        } catch (Exception e) {

        }
        try {
            failureObj.put("errorCode", errorCode.getIntCode());
        } catch (Exception e) {

        }

        try {
            failureObj.put("errorMSg", errorCode.toString());
        } catch (Exception e) {

        }
        try {
            // Here data holds only placement_id, since this overload has no response to take
            // server extras from.
            Map placementData = new HashMap();
            placementData.put("placement_id", placementId);
            failureObj.put("data", new JSONObject(placementData));
        } catch (Exception e) {

        }
        return failureObj;
    }


}
