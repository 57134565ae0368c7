/*
 * Runs a process-wide analytics controller that buffers, stores and dispatches event records. init
 * opens the event database and registers for its callbacks. It then posts loadConfig to a private
 * HandlerThread, which restores persisted settings and identifiers, applies the cached config
 * JSON, starts the user-id and config requests, reports referrer and user id, and flushes events
 * queued before init. insertEvent turns each record into an SQL INSERT order for the shared write
 * queue, and onDatabaseInserted forwards throttled insert notifications to the event sink.
 * setConfig saves config JSON and fills state.configMap, which isSqlKeyOpen reads. The state,
 * context, database queue and sink are static and shared by every caller.
 */
package com.up.ads.analysis.controller;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.up.ads.analysis.request.UserIdFetcher;
import com.up.ads.analysis.event.EventRecord;
import com.up.ads.analysis.params.loader.ConfigLoader;
import com.up.ads.analysis.db.callback.AnalysisHost;
import com.up.ads.analysis.db.order.DbEventData;
import com.up.ads.analysis.db.order.DbOrder;
import com.up.ads.analysis.db.order.DbOrderFactory;
import com.up.ads.analysis.db.order.OrderType;
import com.up.ads.db.cursor.DbWriteQueue;
import com.up.ads.analysis.db.manager.EventDbManager;
import com.up.ads.analysis.dispatch.DatabaseListener;
import com.up.ads.analysis.dispatch.EventSink;
import com.up.ads.analysis.dispatch.internal.core.DefaultEventSink;
import com.up.ads.analysis.core.support.AnalysisFlags;
import com.up.ads.analysis.core.support.CheckinSender;
import com.up.ads.analysis.core.support.ReferrerTask;
import com.up.ads.analysis.core.support.ResultCallback;
import com.up.ads.analysis.utils.ConfigUtils;
import com.up.ads.analysis.utils.Logger;
import com.up.ads.analysis.utils.StorageUtils;
import com.up.ads.analysis.utils.prefs.SpStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the database host, turning data events into orders, and the listener that relays
 * insert notifications to the event sink.
 */
public class AnalysisController implements AnalysisHost, DatabaseListener
{

    // 初始化完成前缓存的事件
    private Vector<EventRecord> pendingEvents = new Vector<>(10);

    /**
     * Called first by init, so the handler and SpStore are ready before loadConfig runs.
     * Throwables are swallowed.
     */
    private void initContext(Context context) {
        try {
            appContext = context.getApplicationContext();

            // Every task posted through handler runs on this single background thread: loadConfig
            // and the delayed listener restart in setUserId.
            HandlerThread thread = new HandlerThread("avidlyanalysis_controller");
            thread.start();

            handler = new Handler(thread.getLooper());
            // Lets the sink call back into this controller through its DatabaseListener methods.
            eventSink.setDatabaseListener(this);

            // 加载本地存储
            if (!SpStore.isLoaded()) {
                // Loads stored preferences once per process; loadConfig reads SpStore heavily and
                // relies on this having run.
                SpStore.load(appContext);
            }
        }catch (Throwable throwable){

        }
    }
    /**
     * Runs on the handler thread, once per init. Its steps are ordered: rows are reset before the
     * sink is notified, and identifiers are restored before they are requested or reported.
     */
    private void loadConfig(ResultCallback resultCallback) {
        // 2 判断debug

        logDataDir();

        // 3 重置发送状态
        resetSendState();

        // 4 恢复参数
        if (!ConfigLoader.getInstance().isReady())
        {
            ConfigLoader.getInstance().init(appContext);
        }

        // 5 隐藏隐私信息
        if (!disableAccessPrivacyInfo)
        {
            // Once the flag is set in memory, for example by disablePrivacyInfo before this runs,
            // it is persisted as 1. Otherwise the persisted value is read back, so nothing here
            // turns a stored 1 off again.
            disableAccessPrivacyInfo = (SpStore.getInt("key_disable_access_privacy_info") == 1);
        }else
        {
            SpStore.putInt("key_disable_access_privacy_info", 1);
        }
        state.disablePrivacyInfo = disableAccessPrivacyInfo;

        // 6 加载客户id
        String savedCustomerId = SpStore.getString("key_customer_id");
        // Reconciles the stored and in-memory customer ids. Stored "A" with the field empty or "A"
        // gives "A". Stored "A" with field "B" stores and uses "B". Nothing stored with field "B"
        // stores "B". Both empty leaves the state value empty.
        if (!TextUtils.isEmpty(savedCustomerId))
        {
            if ((TextUtils.isEmpty(customerId)) || (savedCustomerId.equals(customerId)))
            {
                customerId = savedCustomerId;
            }else
            {
                savedCustomerId = customerId;
                SpStore.putString("key_customer_id",savedCustomerId);
            }
        }else if (!TextUtils.isEmpty(customerId))
        {
            savedCustomerId = customerId;
            SpStore.putString("key_customer_id",savedCustomerId);
        }
        state.customerId = savedCustomerId;

        if (AnalysisFlags.debug)
        {
            Logger.log("===> xxx customerid: " + savedCustomerId);
            Logger.log("===> xxx customerid: " + savedCustomerId);
            Logger.log("===> xxx disableAccessPrivacyInfo: " + disableAccessPrivacyInfo);
            Logger.log("===> xxx disableAccessPrivacyInfo: " + disableAccessPrivacyInfo);
        }

        // 7 userid  公共数据
        state.userId = SpStore.getString("userId");
        state.deviceId = ConfigUtils.getDeviceId(appContext);

        // Restores the last checkin timestamp; 0 means none was recorded, which needCheckin treats
        // as a first run.
        state.lastCheckinTime = SpStore.getLong("sp_key_last_checkin_time");
        String checkDate = SpStore.getString("checkin_key");
        if (!TextUtils.isEmpty(checkDate))
        {
            // A non-empty value under checkin_key is overwritten synchronously with the fixed
            // marker.
            SpStore.putStringSync("checkin_key", "_CI");
        }

        // 8 通知数据库插入
        eventSink.notifyDatabaseInserted();

        // 9 userId
        if (userIdFetcher == null)
        {
            userIdFetcher = new UserIdFetcher();
        }

        // 10 requestUserid
        if (TextUtils.isEmpty(state.userId))
        {
            // With no stored user id, one is always requested.
            userIdFetcher.requestUserId();
        } else
        {
            // With a stored user id but an empty ConfigUtils.getGaid, the id is requested again on
            // up to three launches (counter 0, 1, 2). A non-empty result sets the counter to 3 so
            // later launches skip the check.
            int updateGid = SpStore.getInt("key_gaid_retry_times");
            if (updateGid < 3 ) {
                if (TextUtils.isEmpty(ConfigUtils.getGaid(appContext)))
                {
                    userIdFetcher.requestUserId();
                    SpStore.putInt("key_gaid_retry_times", updateGid + 1);
                } else
                {
                    SpStore.putInt("key_gaid_retry_times", 3);
                }
            }
        }

        // 11 read json data from config
        File file = appContext.getFilesDir();
        if (file.exists()) {
            // Same file name setConfig writes, so config saved by an earlier run is applied before
            // the new request finishes.
            File configFile = new File(file, "config_json_" + ConfigUtils.getAppSuffix(appContext) + ".txt");
            if (AnalysisFlags.verbose) {
                Logger.log("read Config file: " + configFile.getName() + ",exist: " + configFile.exists());
            }

            String configJson = ConfigUtils.readFile(configFile);
            if (!TextUtils.isEmpty(configJson))
            {
                setConfig(configJson);
            }
        }

        // 12 start get config
        userIdFetcher.startConfigRequest();

        // 13 baseinfo is ready, report result
        if (ConfigUtils.isReady(appContext))
        {
            // Reached only when ConfigUtils.isReady; the callback gets the stored referrer and the
            // current user id, either of which may be empty.
            if (resultCallback != null)
            {
                String referrer = SpStore.getString("receive_reffer");
                String userId = state.userId;
                if (AnalysisFlags.debug) {
                    Logger.log("===> SQL_KEY_RECEIVE_REFFER: " + referrer);
                    Logger.log("===> userId: " + userId);
                }
                resultCallback.onResult(referrer, userId);
            }
            // On the first run needCheckin also stamps the checkin time, so the checkin is sent
            // with the time already recorded.
            if (needCheckin())
            {
                CheckinSender.sendCheckin();
            }
        }
        // Events buffered before init are replayed in arrival order. init has already set
        // initialized, so insertEvent queues them as database orders instead of buffering them
        // again.
        if (pendingEvents.size()>0)
        {
            try {
                // The copy is taken before the buffer is cleared, and the loop removes from the
                // front once per copied element.
                Vector<EventRecord> events = new Vector<EventRecord>(pendingEvents);
                pendingEvents.clear();
                for (int i = events.size() ; i>0; --i) {
                    insertEvent(events.remove(0));
                }
            }catch (Exception e) {
            }
        }
    }
    /**
     * Does nothing until a user id exists. The task list is copied under its lock so onUserIdReady
     * runs without holding it.
     */
    private void notifyReferrerTasks() {
        if (referrerTasks == null)
            return;
        String userId = state.userId;
        if (TextUtils.isEmpty(userId))
            return;

        try {
            List tasks = new ArrayList();
            synchronized (referrerTasks) {
                tasks.addAll(referrerTasks);
            }
            int i = tasks.size();
            for (int j = 0; j < i; ++j) {
                ReferrerTask task = (ReferrerTask) tasks.get(j);
                task.onUserIdReady(userId);
            }
        }catch (Exception e){}

    }

    /**
     * Each top-level value is turned back into text and parsed as its own JSONObject; values that
     * are not objects are skipped. For example {"a":{"open":"1"},"b":5} yields only "a". Empty
     * input gives an empty map, and malformed input gives an empty or partial map.
     */
    private Map<String,JSONObject> parseKeys(String str)
    {
        Map map = new ConcurrentHashMap();
        JSONObject json;
        if (TextUtils.isEmpty(str)) {
            return map;
        }
        try {
            json = new JSONObject(str);
            Iterator iterator = json.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                String value = json.get(key).toString();
                try {
                    JSONObject keyConfig = new JSONObject(value);
                    map.put(key, keyConfig);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    private static AnalysisController instance;
    /**
     * Static and shared by all callers; getConfig recreates it if it is null.
     */
    private static AnalysisState state = new AnalysisState();
    private static Context appContext;
    private Handler handler;
    private boolean initialized;
    /**
     * Every SQL order from this class goes through this queue.
     */
    private static EventDbManager eventDb = new DbWriteQueue();
    private static EventSink eventSink = new DefaultEventSink();
    private UserIdFetcher userIdFetcher;
    // reffer任务列表
    private List<ReferrerTask> referrerTasks;
    /**
     * Persisted by loadConfig and by disablePrivacyInfo, and copied into state.disablePrivacyInfo.
     */
    private boolean disableAccessPrivacyInfo;
    /**
     * Value set by the app; loadConfig and setCustomerId reconcile it with the persisted id in
     * state.customerId.
     */
    private String customerId;
    /**
     * Time of the last insert notification forwarded to the sink, used for throttling in
     * onDatabaseInserted.
     */
    private long lastNotifyTime;
    /**
     * The init callback; setUserId may call restart on it after a user id arrives.
     */
    private ResultCallback listener;

    /**
     * Creates the single instance lazily, checking again under the class lock so concurrent first
     * calls create only one.
     */
    public static AnalysisController getInstance(){
        if (instance == null) {
            synchronized (AnalysisController.class) {
                if (instance == null) {
                    instance = new AnalysisController();
                }
            }
        }

        return instance;
    }

    /**
     * Runs only while debug logging is off, and turns it on when a log.txt file exists in the app
     * data directory.
     */
    private void logDataDir() {
        if (!AnalysisFlags.debug) {
            try {
                String dataDir = StorageUtils.getDataDir(appContext);
                Logger.log("xxx ==> dataDir: " + dataDir);
                if (!TextUtils.isEmpty(dataDir)){
                    File dataDirFile = new File(dataDir);
                    if (dataDirFile.exists()){
                        File logFile = new File(dataDirFile,"log.txt");
                        AnalysisFlags.debug = logFile.exists();
                        Logger.log("xxx ==> dataDir exist: " + AnalysisFlags.debug);
                    }else {
                        Logger.log("xxx ==> dataDir path not exist ");
                    }
                }
            }catch (Throwable ex){
                ex.printStackTrace();
            }


        }
    }
    private void resetSendState() {
        // Marks every row with sendState '1' and failtime 0, the values insertEvent gives new
        // rows, so rows left in another state become sendable again.
        DbOrder order = DbOrderFactory.fromSql("UPDATE EventTable2 set sendState='1',failtime=0 WHERE sendState!='1' OR failtime!=0", OrderType.ALYDBOrderTypeResetSendState);
        executeDbOrder(order);
    }
    /**
     * Runs only once; later calls return at once. The deBug argument sets AnalysisFlags.enabled,
     * not the debug logging flag. loadConfig is posted with no delay and runs asynchronously, and
     * initialized becomes true right after posting, so events inserted afterwards go straight to
     * the queue even before config loads.
     */
    public void init(final Context context, final String appKey,
                     final String channelID, final boolean deBug,
                     final ResultCallback callback) {
        // 单次初始化操作
        if (initialized)
        {
            return;
        }

        try {
            initContext(context);
            listener = callback;
            AnalysisFlags.enabled = deBug;
            state.channel = channelID;
            state.appKey = appKey;

            // 1 open db
            String dbFileName = "channelTable" + ConfigUtils.getAppSuffix(appContext) + ".db";
            eventDb.open(appContext, dbFileName, 4);

            eventDb.registerListener("EventTable2", this);

            handler.postDelayed(new Runnable(){
                public void run()
                {
                    try
                    {
                        loadConfig(listener);
                        return;
                    }
                    catch (Throwable t)
                    {
                    }
                }
            }, 0L);

            initialized = true;
        }catch (Throwable ex){

        }
    }

    // 转义SQL字符串中的单引号
    private static String escapeSql(String value) {
        // Doubles each single quote so the value stays inside its quoted SQL literal, for example
        // it's becomes it''s. Null stays null, and string concatenation then writes the text null
        // between the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Before init or without a database, records go to pendingEvents. When it already holds more
     * than 256, the loop runs for j from 1 to 7 and drops the 7 oldest, so 257 becomes 250 before
     * the new record is added.
     */
    public void insertEvent(EventRecord evt) {
        if ((evt == null) || (eventDb == null) || (!initialized)) {
            if (evt == null) {
                return;
            }

            if (pendingEvents.size()>256)
            {
                int j = 0;
                while (++j < 8) {
                    pendingEvents.remove(0);
                }
            }
            pendingEvents.add(evt);
            return;

        }

        DbOrder dbOrder = new DbOrder();
        dbOrder.orderType = OrderType.ALYDBOrderTypeInsertData;
        // Normalises the record in place before building the SQL: an empty msgKey, send state 1
        // and the current time when date is 0.
        if (evt.msgKey == null)
        {
            evt.msgKey = "";
        }
        if (evt.sendState != 1)
        {
            evt.sendState = 1;
        }
        if (evt.date == 0L)
        {
            evt.date = System.currentTimeMillis();
        }

        // Text columns are quoted and escaped; sendState, level and date are numbers appended
        // without quotes.
        dbOrder.sql = ("INSERT INTO " + "EventTable2" + "(" + "key" + ", "
                + "sendState" + ", " + "value" + ", " + "msgKey" + ", " + "level"
                + ", " + "date" + ") VALUES (" + "'" + escapeSql(evt.key) + "'" + ','
                + evt.sendState + "," + "'" + escapeSql(evt.value) + "'" + "," + "'"
                + escapeSql(evt.msgKey) + "'" + ',' + evt.level + ',' + evt.date + ')');
        dbOrder.tableName = "EventTable2";
        eventDb.enqueue(dbOrder);
    }

    /**
     * Null orders are ignored; others are queued in submission order alongside inserts.
     */
    public void executeDbOrder(DbOrder dborder) {
        if ((dborder == null) || (eventDb == null))
        {
            return;
        }
        eventDb.enqueue(dborder);
    }

    /**
     * Database host callback; the factory builds an order from the event data and callback, which
     * is then queued.
     */
    @Override
    public void onDataEvent(DbEventData eventData, Object callback){
        if (eventDb == null)
        {
            return;
        }
        DbOrder dborder = DbOrderFactory.fromEvent(eventData, callback);
        eventDb.enqueue(dborder);
    }

    @Override
    public void onDatabaseInserted(String tableName) {
        if (AnalysisFlags.verbose) {
            Logger.log("onDBInserted call for tableName:" + tableName);
        }

        // Drops notifications arriving within 12 ms of the last forwarded one. With one forwarded
        // at t=1000, a call at 1008 is dropped and a call at 1013 is forwarded. Dropped calls do
        // not move the timestamp.
        if (lastNotifyTime > 0L)
        {
            long elapsed = System.currentTimeMillis() - lastNotifyTime;
            if (elapsed < 12L)
            {
                if (AnalysisFlags.verbose)
                {
                    Logger.log("onDatabaseDidInsertData, 两次通知的时间太短，dxtime:" + elapsed);
                }
                return;
            }
        }
        lastNotifyTime = System.currentTimeMillis();
        if (AnalysisFlags.verbose) {
            Logger.log("onDatabaseDidInsertData, will call notifyDatabaseDidInsertEvent");
        }
        if (eventSink!= null){
            eventSink.notifyDatabaseInserted();
        }

    }

    /**
     * True only when the shared state holds a non-empty user id.
     */
    @Override
    public boolean hasUserId()
    {
        boolean userIdSet;
        AnalysisState config = getConfig();
        if (TextUtils.isEmpty(config.userId))
        {
            userIdSet = false;
        }else{
            userIdSet = true;
        }
        return  userIdSet;
    }

    public AnalysisState getConfig(){
        if (state == null)
        {
            state = new AnalysisState();
        }
        return state;
    }

    /**
     * Invalid keys are closed. Valid keys default to open, and become closed only when sql_keys
     * holds a JSONObject for the key whose "open" is not "1". optString gives "" for a missing
     * field, so {"open":"0"} and {} both close the key, while an absent key stays open.
     */
    public boolean isSqlKeyOpen(String key) {
        if (!isValidKey(key)) {
            return false;
        }

        boolean isOpen = true;
        if ((state != null) && (AnalysisController.state.configMap != null)) {
            Object value = state.configMap.get("sql_keys");
            if ((value != null) && ((value instanceof Map))){
                Map configMap = (Map) value;
                if ((configMap).containsKey(key)) {
                    value = configMap.get(key);
                    if ((value instanceof JSONObject)) {
                        String str = ((JSONObject) value).optString("open");
                        if (str != null) {
                            isOpen = str.equals("1");
                        }
                    }
                }
            }
        }

        return isOpen;
    }
    /**
     * Accepts 1 to 128 characters, each printable ASCII from space (32) to tilde (126). "a b"
     * passes, while a tab or an accented letter fails.
     */
    private boolean isValidKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }

        int length = key.length();
        if (length > 128) {
            if (AnalysisFlags.debug) {
                Logger.log("the key's length: " + length);
            }
            return false;
        }

        char[] chars = key.toCharArray();
        length = chars.length;

        int i = 0;
        do {
            if (i >= length) {
                return true;
            }
            char c = chars[i];
            if ((c >= ' ') && (c < 127)) {
                ++i;
                continue;
            } else {
                if (AnalysisFlags.debug) {
                    Logger.log("the key invalid char: " + c);
                }
                return false;
            }
        } while (true);

    }


    public void disablePrivacyInfo() {
        // Both the persisted flag and the shared state are updated, so loadConfig keeps the
        // setting on the next launch.
        disableAccessPrivacyInfo = true;
        if (getInstance().getConfig() != null) {
            SpStore.putInt("key_disable_access_privacy_info", 1);
            getInstance().getConfig().disablePrivacyInfo = true;
        }
    }

    /**
     * Prefers the id in shared state and falls back to the value last passed to setCustomerId.
     */
    public String getCustomerId() {
        if (getInstance().getConfig() == null ||
                TextUtils.isEmpty(getInstance().getConfig().customerId)) {
            return customerId;
        }
        return getInstance().getConfig().customerId;
    }

    /**
     * Empty input and the literal text "null" are ignored. The raw JSON is written to the cache
     * file before parsing, so loadConfig on the next launch reads it back.
     */
    public void setConfig(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr) || ("null".equals(jsonStr)))
        {
            return;
        }
        try
        {
            File configFile = appContext.getFilesDir();
            if (!configFile.exists()) {
                configFile.mkdirs();
            }
            File saveFile = new File(configFile, "config_json_" + ConfigUtils.getAppSuffix(appContext)
                    + ".txt");
            if (AnalysisFlags.verbose)
            {
                Logger.log("setConfig saved file: " + saveFile.getName() + ",exist: " + saveFile.exists());
            }
            ConfigUtils.writeFile(jsonStr, saveFile);
            JSONObject configMap = new JSONObject(jsonStr);
            String configVer = configMap.optString("config_ver");
            // optString returns a nested object as its JSON text, which parseKeys parses again.
            String keys = configMap.optString("keys");
            if (AnalysisFlags.verbose)
            {
                Logger.log("ver:" + configVer);
                Logger.log("keys:" + keys);
            }

            if (state.configMap == null) {
                state.configMap = new ConcurrentHashMap<>();
            }
            Map<String,JSONObject> keysMap = parseKeys(keys);
            // The clear and both puts happen while holding the map's monitor, replacing the whole
            // previous config at once.
            synchronized (state.configMap) {
                state.configMap.clear();
                state.configMap.put("sql_config_ver", configVer);
                state.configMap.put("sql_keys", keysMap);
            }
        }catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Empty ids are ignored. A new or changed id is stored in state, written synchronously, and
     * announced to the sink and referrer tasks.
     */
    public void setUserId(String userId) {

        if (TextUtils.isEmpty(userId))
        {
            return;
        }

        //如果之前为空或不同就更新并通知
        if (TextUtils.isEmpty(state.userId) || (!state.userId.equals(userId)))
        {
            getConfig().userId = userId;

            SpStore.putStringSync("userId", userId);

            if (!TextUtils.isEmpty(userId))
            {
                eventSink.onUserIdSet();

                notifyReferrerTasks();
            }
        }

        // Runs even when the id did not change. When the listener is pending or a referrer is
        // already stored, restart is posted to the handler thread one second later.
        if ((listener != null) && ((listener.isPending()) || (!TextUtils.isEmpty(SpStore.getString("receive_reffer")))))
        {
            handler.postDelayed(new Runnable(){
                public void run()
                {
                    if (AnalysisFlags.verbose)
                    {
                        Logger.log("===> Reffer GetterTask will restart after userid ok.");
                    }
                    if (listener != null) {
                        listener.restart();
                    }
                    return;
                }
            }, 1000L);
            return;

        }
    }

    /**
     * Always keeps the given value in the field, but persists it and requests a fresh user id only
     * when it is non-empty and differs from the id in shared state.
     */
    public void setCustomerId(String customerId) {
        this.customerId = customerId;
        if ((AnalysisController.getInstance().getConfig() == null) ||
                (TextUtils.isEmpty(this.customerId))) {
            return;
        }
        if (!TextUtils.isEmpty((AnalysisController.getInstance().getConfig().customerId)) &&
                (AnalysisController.getInstance().getConfig().customerId.equals(this.customerId))){
            return;
        }
        String str = customerId;
        SpStore.putString("key_customer_id", str);
        AnalysisController.getInstance().getConfig().customerId = str;
        if (userIdFetcher != null) {
            userIdFetcher.requestUserId();
        }
    }

    @Override
    public boolean isAllowed()
    {
        // Without a context there is nothing to check, so permission is reported as granted.
        if (appContext != null) {
            return ConfigUtils.hasPermission(appContext);
        }
        return true;
    }

    /**
     * The first call (timestamp 0) records a checkin and returns true. After that a checkin is due
     * once more than 21,595,000 ms (5 h 59 min 55 s) have passed since the recorded time.
     */
    public boolean needCheckin() {
        if (state == null) {
            return false;
        }
        boolean needCheckin = false;
        if (state.lastCheckinTime == 0L)
        {
            recordCheckin();
            needCheckin = true;
        }
        else
        {
            if ((System.currentTimeMillis() - state.lastCheckinTime) > 21595000L)
            {
                needCheckin = true;
            }
        }
        return needCheckin;
    }

    public Context getAppContext() {
        return appContext;
    }

    /**
     * Stores the time both in SpStore and in memory, so needCheckin uses it in this run and on the
     * next launch.
     */
    public void recordCheckin() {
        if (state != null) {
            SpStore.putLong("sp_key_last_checkin_time", System.currentTimeMillis());
            state.lastCheckinTime = System.currentTimeMillis();
        }
    }
}
