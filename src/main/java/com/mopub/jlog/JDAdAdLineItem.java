/*
 * Parses one placement entry of an ad unit's JSON into network, placement name, price and extra
 * placement data. Each key is read in its own try, so a missing or mistyped key is logged and its
 * default is kept instead of failing the whole item.
 */
package com.mopub.jlog;

import org.json.JSONObject;

public class JDAdAdLineItem {
    private String network = "unknow";
    private String placement;
    /**
     * Stays -1 when the price key can't be read as a number.
     */
    private double ecpm = -1;
    private JSONObject placementData;

    JDAdAdLineItem(JSONObject object) {
        try {
            network = object.getString("network");
        } catch (Exception e) {
            LManager.elog("Can't get ecp of network:" + object);
        }
        placement = "unknow";
        try {
            placement = object.getString("placement");
        } catch (Exception e) {
            LManager.elog("Can't get ecp of placement:" + object);

        }
        // Preset to an empty object, so getPlacementData returns an empty object rather than null
        // when the key is absent.
        placementData = new JSONObject();
        try {
            placementData = object.getJSONObject("placementData");
        } catch (Exception e) {
            LManager.elog("Can't get ecp of placementData:" + object);
        }

        try {
            ecpm = object.getDouble("price");
        } catch (Exception e) {
            LManager.elog("Can't get ecp of placement:" + object);
        }

        try {
            placementData = object.getJSONObject("placementData");
        } catch (Exception e) {
            LManager.elog("Can't get ecp of placement:" + object);
        }
    }


    public double getEcpm() {
        return ecpm;
    }

    public String getNetwork() {
        return network;
    }

    public String getPlacement() {
        return placement;
    }

    public JSONObject getPlacementData() {
        return placementData;
    }
}
