/*
 * Event holds one analytics record as a JSONObject, plus retry bookkeeping used while uploading
 * it. The name-and-context constructor fills event name, a fresh log_id, a seconds timestamp, the
 * shared session id and, once a server time is known, a corrected server_time, then merges the
 * global parameters. Adding fields never overwrites existing keys. Parceling carries only tryTimes
 * and the JSON text, so lastTryTime and onCheck return to their defaults on the receiving side.
 * Each increaseTryTime call counts an attempt, and touchMaxTryTime reports when the limit is
 * reached.
 */
package com.seldaria.jmdata.comman;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.seldaria.jmdata.common.IPublic;
import com.seldaria.jmdata.common.StringUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Event implements Parcelable, IPublic{

    /**
     * Created once when the class loads, so every event built in the same process carries the same
     * session id.
     */
    final static String SESSION_ID = UUID.randomUUID().toString();
    final static int MAX_TRY_TIME = 10;

    /**
     * Reads in the same order writeToParcel writes, int then string; if the string fails to parse,
     * data stays the empty object from its initializer.
     */
    protected Event(Parcel in) {
        tryTimes = in.readInt();
        try {
            data = new JSONObject(in.readString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public boolean isOnCheck() {
        return onCheck;
    }

    public void setOnCheck(boolean onCheck) {
        this.onCheck = onCheck;
    }

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(tryTimes);
        dest.writeString(data.toString());
    }


    /**
     * 上传事件尝试次数
     */
    int tryTimes = 0;

    /**
     * 上一次尝试时间
     */
    long lastTryTime = 0L;

    /**
     * 数据内容
     */
    JSONObject data = new JSONObject();

    boolean onCheck = false;

    /**
     * 构造参数
     *
     * @param eventName 事件名称
     * @param context   上下文
     */
    public Event(String eventName, Context context) {

        try {
            // event name
            data.putOpt("ev", eventName);
            // generate uuid
            data.putOpt("log_id", UUID.randomUUID().toString());
            // game timestamp
            long gameTimestamp = AnalyzeUtil.getTimeStamp();
            data.putOpt("time", String.valueOf(gameTimestamp));
            // session uuid
            data.putOpt("analyze_session_id", Event.SESSION_ID);

            // server timestamp update
            if (UploadManager.getInstance().getServerTime() != 0) {
                // Applies the server-minus-client clock offset to the local seconds: server 1000,
                // client 990, local 1005 gives 1015.
                data.putOpt("server_time", String.valueOf(
                                (UploadManager.getInstance().getServerTime() - UploadManager.getInstance().getClientTime()) + gameTimestamp
                        )
                );
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs last, and because add skips present keys, global parameters cannot replace the
        // fields set above.
        EventInjectManager.addGlobalParams(this);
    }

    /**
     * No defaults or global parameters are added here; on a parse error the event is left empty.
     */
    public Event(String jsonString) {
        try {
            data = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加一个字段，<p>
     *
     * @param key   如果key是空得，返回添失败
     * @param value 值
     * @return 是否添加成功，key已存在时不覆盖，也返回true
     */
    public boolean add(String key, Object value) {

        if (StringUtil.isBlank(key))
            return false;

        try {
            // An existing key is kept and the call still returns true; org.json's putOpt skips a
            // null value.
            if (!data.has(key)) {
                data.putOpt(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }


    /**
     * 批量添加字段，<p>
     *
     * @return 是否添加成功，已存在的key不覆盖
     */
    public boolean add(Map<String, Object> hashmap) {

        if (null == hashmap)
        {
            return false;
        }

        try {
            Set<Map.Entry<String, Object>> entries = hashmap.entrySet();
            Iterator<Map.Entry<String, Object>> iterator = entries.iterator();
            while (iterator.hasNext())
            {
                Map.Entry<String, Object> entry = iterator.next();
                // A JSONException returns false, but entries already copied remain in data.
                if (!data.has(entry.getKey())) {
                    data.putOpt(entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
    public String getUuid() {
        try {
            // Falls back to an empty string when log_id is absent, for example in events parsed
            // from JSON that lacked it.
            return data.getString("log_id");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public JSONObject getData() {
        // Returns the live object, so changes by the caller alter this event.
        return this.data;
    }

    public void increaseTryTime(long lastTryTime) {
        tryTimes++;
        this.lastTryTime = lastTryTime;
    }

    public int getTryTimes() {
        return tryTimes;
    }

    public boolean touchMaxTryTime() {
        // After the tenth increaseTryTime call, 10 >= 10 makes this true.
        return tryTimes >= MAX_TRY_TIME;
    }

    public long getLastTryTime() {
        return lastTryTime;
    }
}
