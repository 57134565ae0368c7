/*
 * Measures wall-clock time between start and end and reports it, with any extras added in between,
 * as one custom event through AnalyzeManager.
 */
package com.seldaria.jmdata;

import android.content.Context;

import com.seldaria.jmdata.common.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class TimeCostCollector {

    String eventName = "TimeCostCollector";
    long startTime = 0;
    long endTime = 0;
    long costTime = 0;
    Map<String, Object> extmap = new HashMap<String, Object>();

    private TimeCostCollector(String eventName, long startTime) {
        super();
        this.eventName = eventName;
        this.startTime = startTime;
    }

    /**
     * 使用静态工厂方法构造对象，故私有化构造方法
     * 
     * @param eventName
     */
    public static TimeCostCollector start(String eventName) {
        return new TimeCostCollector(eventName, System.currentTimeMillis());
    }

    /**
     * Without a context nothing is sent, though context is not otherwise used. Start at 1000 and
     * end at 1250 give costTime "250". The map is reused, so a second end resends the earlier
     * extras with new times.
     */
    public void end(Context context) {
        if (null == context) {
            return;
        }
        endTime = System.currentTimeMillis();
        costTime = endTime - startTime;
        extmap.put("startTime", String.valueOf(startTime));
        extmap.put("currentTime", String.valueOf(endTime));
        extmap.put("costTime", String.valueOf(costTime));
        AnalyzeManager.getInstance().onCustomEvent(eventName, extmap);
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void addExt(String key, String val) {
        extmap.put(key, val);
    }
    
    public void setUrl(String url){
        if(StringUtil.isBlank(url)) return;
        int indexOf = url.indexOf("?");
        String urlNoPara = indexOf > 0 ? url.substring(0,indexOf) : url;
        addExt("url", urlNoPara);
    }
    
    public void setSucceedState(boolean isSucceed){
        addExt("resultState", String.valueOf(isSucceed));
    }
}
