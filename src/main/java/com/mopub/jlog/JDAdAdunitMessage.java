/*
 * Holds one ad unit's scheduling state: its type, priority, current status, retry time and the
 * placements parsed from its JSON. Placements are kept twice, by name in lineItems for price
 * lookups and in array order in OrderlineItems. Status and retry time are changed through the
 * setters, and canBeLoad reads both to decide whether the unit may load again; getCurrentEcpm
 * prices whichever placement setCurrentPlaceMentID last named.
 */
package com.mopub.jlog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JDAdAdunitMessage {
    private String adtype = "unknow";
    private JDAdStatus status;
    private long nextCanBeLoadTime = 0;
    private long lastModifyTime = 0;
    private String adunitId = "unknow";
    private int priority;
    /**
     * Keyed by placement name; items with the same name overwrite each other here, the last one
     * winning, while the ordered list keeps all of them.
     */
    private HashMap<String, JDAdAdLineItem> lineItems;
    private String currentPlaceMentID;
    private ArrayList<JDAdAdLineItem> OrderlineItems;
    private long waitTime;

    /**
     * 10 * 1000 = 10000 milliseconds.
     */
    public static final long DEFAULT_WAIT_LONT = 10 * 1000; // default is 10s

    public JDAdAdunitMessage(JSONObject obj, String adType, int priority, long waitTime, JDAdStatus status, long nextCanBeLoadTime) throws JSONException {

        // A missing adunitId throws JSONException out of the constructor, unlike the placements
        // below.
        adunitId = obj.getString("adunitId");
        this.priority = priority;
        this.adtype = adType;
        this.waitTime = waitTime;
        this.nextCanBeLoadTime = nextCanBeLoadTime;
        this.status = status;
        lineItems = new HashMap<>();

        OrderlineItems = new ArrayList<>();
        // Any failure here is swallowed, so a missing placements array leaves both collections
        // empty and a bad element keeps only the items parsed before it.
        try {
            JSONArray lineItemsjsonArray = obj.getJSONArray("placements");
            for (int i = 0; i < lineItemsjsonArray.length(); i++) {
                JSONObject linaItem = lineItemsjsonArray.getJSONObject(i);
                JDAdAdLineItem adAdLineItem = new JDAdAdLineItem(linaItem);
                lineItems.put(adAdLineItem.getPlacement(), adAdLineItem);
                OrderlineItems.add(adAdLineItem);
            }

        } catch (Exception e) {

        }

    }

    public String printSelf() {
        // Columns are padded to fixed widths, and the "JDAdStatus " prefix is cut from the status
        // text, so AD_STATUS_LOAD_FAIL prints as "load fail". A null status throws here, as this
        // method has no catch.
        return String.format("%-4d %-30s %-15s %-30s", priority, adunitId, adtype, status.toString().replace("JDAdStatus ", ""));
    }

    /**
     * Idle and close_add units load at once; failed ones wait until currentTime passes
     * nextCanBeLoadTime; every other status, including loading and showing, refuses.
     */
    public boolean canBeLoad(long currentTime) {
        try {
            if (status == JDAdStatus.AD_STATUS_IDLE || status == JDAdStatus.AD_STATUS_CLOSE_ADD) {
                return true;
            } else if (status == JDAdStatus.AD_STATUS_LOAD_FAIL || status == JDAdStatus.AD_STATUS_PLAYBACK_ERROR) {
                // Strictly greater: at currentTime equal to nextCanBeLoadTime the unit still waits.
                return currentTime > nextCanBeLoadTime;
            }
            // A null status matches no branch and also ends here.
            return false;
        } catch (Exception e) {
            LManager.elog("JDAdQueueStatus---canBeLoad---Error");
        }
        return false;
    }

    // -1 when there is no current placement
    // 0.01 when the current placement is not among the line items
    // -3 on exception
    public double getCurrentEcpm() {
        double reEcpm = -3;
        try {
            if (currentPlaceMentID == null || currentPlaceMentID.length() == 0) {
                return -1;
            }

            if (lineItems != null && lineItems.size() > 0 && lineItems.containsKey(currentPlaceMentID)) {
                // Example: a line item parsed with price 2.5 yields 2.5, while one whose price key
                // was missing yields its default of -1.
                reEcpm = lineItems.get(currentPlaceMentID).getEcpm();
            } else {
                reEcpm = 0.01;
            }
        } catch (Exception e) {

        }

        return reEcpm;
    }

    public HashMap<String, JDAdAdLineItem> getLineItems() {
        return lineItems;
    }

    public ArrayList<JDAdAdLineItem> getOrderlineItems() {
        return OrderlineItems;
    }

    public int getOrder() {
        return priority;
    }

    public String getAdunitId() {
        return adunitId;
    }

    public void setCurrentPlaceMentID(String id) {
        currentPlaceMentID = id;
    }

    public long getWaitTime() {
        return waitTime;
    }

    public String getAdtype() {
        return adtype;
    }

    public void setStatus(JDAdStatus jdAdStatus) {
        this.status = jdAdStatus;
    }

    public JDAdStatus getStatus() {
        return status;
    }

    public long getLastModifyTime() {
        return lastModifyTime;
    }

    public void setLastModifyTime(long lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }

    public void setNextCanBeLoadTime(long nextLoadTime) {
        this.nextCanBeLoadTime = nextLoadTime;
    }

    public long getNextCanBeLoadTime() {
        return this.nextCanBeLoadTime;
    }
}
