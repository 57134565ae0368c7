/*
 * Pulls analytics events out of the EventTable2 SQLite table in batches, hands them to an
 * EventRequestQueue for sending, and then deletes or re-queues the rows depending on the send
 * result. poll() records a request marker and schedules pollRunnable on the inherited handler.
 * pollRunnable waits until the listener reports a user id, then enqueues a database order whose
 * onExecute runs queryEventsInDb. queryEventsInDb prunes rows, selects up to 200 sendable rows,
 * marks them sendState '2' and passes them to requestQueue. When a send finishes,
 * onRequestComplete deletes the sent rows or resets the failed ones to sendState '1', and polls
 * again if more rows are waiting.
 */
package com.up.ads.analytics.event.request.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.up.ads.analytics.db.order.DbEventData;
import com.up.ads.analytics.db.order.DbOrder;
import com.up.ads.analytics.event.DatabaseListener;
import com.up.ads.analytics.event.EventSink;
import com.up.ads.analytics.event.request.RequestQueue2;
import com.up.ads.analytics.event.request.http.EventRequestQueue;
import com.up.ads.analytics.event.request.http.EventRequestSink;
import com.up.ads.analytics.event.request.http.EventRequestTask;
import com.up.ads.analytics.config.flags.AnalysisFlags;
import com.up.ads.analytics.log.Logger;
import com.up.ads.db.cursor.CursorReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventDbManager extends RequestQueue2<EventRequest> implements EventRequestSink, EventSink {

    /**
     * Set by queryEventsInDb when sendable rows remain after a batch; onRequestComplete reads it
     * to decide whether to poll again.
     */
    private boolean morePending;
    /**
     * True after pollRunnable skipped a run because the user id was not ready; while it is set
     * pollRunnable does not ask the listener again, and flushIfPending clears it and polls.
     */
    private boolean userIdLogged;
    private DatabaseListener listener;
    /**
     * Wall-clock millis of the last database query order; pollRunnable drops markers whose time is
     * within 20 ms of it.
     */
    private long lastRequestTime;


    private EventRequestQueue requestQueue;

    /**
     * Counts queryEventsInDb runs that got past the null check; every 5th run purges rows that
     * failed too often, and every 10th also trims the table to 6000 sendable rows.
     */
    private int queryCount;
    /**
     * Once true it stays true, and pollRunnable stops asking the listener.
     */
    private boolean userIdReady;


    public EventDbManager() {

        this.requestQueue = new EventRequestQueue();

        // Results of sent requests come back through onRequestComplete.
        requestQueue.setSink(this);
    }

    /**
     * Called when a send finishes; the row updates are not done here but inside a database order's
     * onExecute, using the database handle passed to that callback.
     */
    @Override
    public void onRequestComplete(final EventRequestTask request, final boolean success) {

        if (AnalysisFlags.verbose) {
            Logger.log("requestComplete, [Request-" + request.requestId + "-P" + request.getPage() + "] 等待异步执行, success: " + success);
        }

        if (listener != null) {

            listener.enqueueQuery(new DbEventData() {

                @Override
                public void onExecute(DbOrder order, SQLiteDatabase db) {

                    // order.data is read as a comma-separated list of row IDs; if it or the
                    // request is null, no rows are touched and only the re-poll check runs.
                    String ids = (String) order.data;
                    String where;

                    if (request != null && ids != null) {

                        // On failure the ID list is rebuilt from the request itself via joinIds
                        // rather than taken from order.data.
                        if (!success) {

                            // 获取 ids
                            ids = request.joinIds();
                        }

                        // A trailing comma is trimmed so the IN list is valid SQL: "4,5," becomes
                        // " WHERE ID IN (4,5)".
                        boolean endWithComma = ids.endsWith(",");

                        where = " WHERE ID IN (" + (!endWithComma ? ids : ids.substring(0, ids.length() - 1)) + ")";

                        // Failed rows go back to state '1' with a fresh failtime, which keeps them
                        // out of queries for 20 s; sent rows are deleted.
                        if (!success) {
                            doResetEventInDBGcd(db, where);

                        } else {
                            doDeleteEventInDBGcd(db, where);
                        }
                    }

                    if (AnalysisFlags.verbose) {
                        Logger.log("requestComplete, 是否需要轮询数据：" + (morePending ? "YES" : "NO"));
                    }

                    // Polls again when more rows are waiting and the send queue has room, or
                    // whenever no send is active at all, so fetching resumes once the queue
                    // drains.
                    if ((morePending && !requestQueue.isBusy()) || requestQueue.activeCount() == 0) {

                        if (AnalysisFlags.verbose) {
                            Logger.log("requestComplete, httpSession不是很繁忙，仍然偿试轮询");
                        }

                        poll();
                    }
                }

                @Override
                public void onQueryResult(DbOrder order, CursorReader reader) {

                }

                @Override
                public void onUpdateResult(DbOrder order, boolean success) {

                }

            }, request.getPayload());
        }
    }

    /**
     * Increments extra_int, the failure counter that queryEventsInDb purges above 16, sets
     * sendState back to '1' and stamps failtime with the current millis; a clause shorter than
     * three characters is ignored.
     */
    private void doResetEventInDBGcd(SQLiteDatabase db, String whereSql) {

        if (AnalysisFlags.verbose) {
            Logger.log("doResetEventInDBGcd， 更新条件: " + whereSql);
        }

        if (whereSql != null && whereSql.length() >= 3) {

            db.execSQL("UPDATE  EventTable2 set extra_int = extra_int + 1, sendState='1',failtime= " + System.currentTimeMillis() + whereSql);

            if (AnalysisFlags.verbose) {
                Logger.log("doResetEventInDBGcd, 更新 sendState = 1 完成");
            }
        }
    }

    /**
     * Removes rows whose send succeeded; its only caller passes a " WHERE ID IN (...)" clause.
     */
    private void doDeleteEventInDBGcd(SQLiteDatabase db, String whereSql) {

        if (AnalysisFlags.verbose) {
            Logger.log("doDeleteEventInDBGcd， 删除条件：" + whereSql);
        }

        db.execSQL("DELETE FROM  EventTable2" + whereSql);

        if (AnalysisFlags.verbose) {
            Logger.log("doDeleteEventInDBGcd, 删除 完成");
        }
    }

    @Override
    public void setHttpSession(DatabaseListener session) {
        this.listener = session;
    }

    /**
     * Retries a poll that pollRunnable abandoned for lack of a user id; clearing userIdLogged
     * first lets pollRunnable ask the listener again.
     */
    @Override
    public void flushIfPending() {

        if (userIdLogged) {

            userIdLogged = false;

            poll();
        }
    }

    /**
     * Returns without doing anything when more than 16 requests are already pending in
     * requestQueue. Otherwise it appends a marker to the inherited pendingRequests under the queue
     * lock. If no run is active or scheduled, it posts pollRunnable 10 ms later; a run already in
     * progress keeps draining the list while it is non-empty.
     */
    @Override
    public void poll() {

        if (this.requestQueue != null && this.requestQueue.pendingCount() > 16) {

            return;
        }

        lockQueue();

        pendingRequests.add(EventRequest.create());

        boolean currentRunning = running;
        boolean currentPollScheduled = pollScheduled;

        unlockQueue();

        if (!currentRunning && !currentPollScheduled) {

            pollScheduled = true;

            handler.postDelayed(pollRunnable, 10);
        }
    }

    /**
     * Runs on the handler's thread. It marks itself running, checks the user id, then drains
     * pendingRequests, turning each marker that passes the 20 ms check into one database order
     * that runs queryEventsInDb.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {

            lockSink();

            pollScheduled = false;
            running = true;

            unlockSink();

            // The listener is asked only while the id is not yet known and no skip is outstanding.
            if (listener != null && !userIdReady && !userIdLogged) {

                userIdReady = listener.isUserIdReady();
            }

            // With a listener but no user id, nothing is queried; the markers stay in the list and
            // userIdLogged records the skip for flushIfPending.
            if (listener != null && !userIdReady) {

                userIdLogged = true;

                if (AnalysisFlags.debug) {
                    Logger.log("tryExeQueryRequest, userid，未获取");
                }

            } else {

                EventRequest task;

                boolean found = true;
                while (found) {

                    task = null;

                    // Each marker is removed under the sink lock, so poll can keep appending while
                    // this loop runs.
                    lockSink();
                    if (pendingRequests.size() > 0) {
                        task = pendingRequests.remove(0);

                    } else {
                        found = false;
                    }
                    unlockSink();

                    if (task != null) {

                        // Markers timed within 20 ms of the last query are dropped to collapse
                        // bursts: last query at 1000 and a marker at 1015 give dxtime 15, which is
                        // skipped.
                        if (lastRequestTime > 0 && task.time > 0) {

                            long dxtime = task.time - lastRequestTime;

                            if (Math.abs(dxtime) < 20) {

                                if (AnalysisFlags.verbose) {
                                    Logger.log("tryExeQueryRequest, 两次请求的间隔时间太短, dxtime: " + dxtime);
                                }

                                continue;
                            }
                        }

                        if (listener != null) {

                            // Stamped before enqueueing, so later markers in this same loop are
                            // compared against this query.
                            lastRequestTime = System.currentTimeMillis();

                            listener.enqueueQuery(new DbEventData() {

                                @Override
                                public void onExecute(DbOrder order, SQLiteDatabase db) {
                                    try {

                                        // Any throwable from the query cycle is printed and stops
                                        // here instead of leaving the order.
                                        queryEventsInDb(db);

                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                }

                                @Override
                                public void onQueryResult(DbOrder order, CursorReader reader) {

                                }

                                @Override
                                public void onUpdateResult(DbOrder order, boolean success) {

                                }

                            }, null);

                        } else {

                            if (AnalysisFlags.debug) {
                                Logger.log("tryExeQueryRequest, 未设置_dbSessionCallback，无法查询发送数据");
                            }
                        }
                    }
                }
            }

            // Clearing running lets the next poll post a new run.
            lockSink();
            running = false;
            unlockSink();
        }
    };

    /**
     * Delegates to the listener, which must have been set through setHttpSession before this is
     * called.
     */
    @Override
    public boolean isNetworkConnected() {

        return listener.isNetworkConnected();
    }

    /**
     * One batch cycle: periodic pruning, counting sendable rows, selecting up to 200, marking them
     * in flight and handing them to requestQueue.
     */
    void queryEventsInDb(SQLiteDatabase db) {

        if (db == null) {
            return;
        }

        if (AnalysisFlags.verbose) {
            Logger.log("doQueryEventInDBThread callback");
        }

        // Computed before queryCount++, so the first call (count 0) and every tenth call after it
        // trim the table; the %5 purge also runs on the first call.
        boolean delDataContinue = queryCount % 10 == 0;

        if (queryCount % 5 == 0) {

            // Drops rows whose failure counter, bumped by doResetEventInDBGcd, has passed 16.
            String delSql = "Delete from EventTable2 WHERE extra_int > 16";
            db.execSQL(delSql);

            if (AnalysisFlags.verbose) {
                Logger.log("doQueryEventInDBGcd, 删除数据，delSql: " + delSql);
            }
        }

        // Sendable rows are in state '1' and either never failed or last failed more than 20000 ms
        // ago; failtime 1000 with now 22000 gives 21000, so the row qualifies.
        String eventCondition = " WHERE sendState='1' AND (failtime=0 OR " + System.currentTimeMillis() + "-failtime>20*1000)";

        String nSql = "SELECT count(*) FROM EventTable2";
        String querySql = nSql + eventCondition;
        CursorReader reader = new CursorReader();
        int cursorRow = 0;
        Cursor cursor;
        cursor = db.rawQuery(querySql, null);
        reader.setCursor(cursor);
        // hasRows is also true for a null cursor; in that case getIntAt returns its default 0 and
        // cursorRow stays 0.
        boolean rs = reader.hasRows();

        if (rs) {

            reader.moveToFirst();
            cursorRow = reader.getIntAt(0, 0);

            if (AnalysisFlags.debug) {
                Logger.log("doQueryEventInDBGcd, 当前表中总可发送的数据: " + cursorRow);
            }

        } else {

            if (AnalysisFlags.verbose) {
                Logger.log("doQueryEventInDBGcd, 检查统计表当前可发送的数据总量失败: " + querySql);
            }
        }

        reader.close();

        queryCount++;

        // On trim cycles the sendable rows are capped at 6000: with 6250, the 250 lowest-level,
        // oldest sendable rows are deleted through an ID subquery.
        if (delDataContinue && cursorRow > 6000) {

            // 删除数据

            int leftCount = cursorRow - 6000;

            if (AnalysisFlags.verbose) {
                Logger.log("doQueryEventInDBGcd, 准备删除 " + leftCount + " 条数据");
            }

            String where = eventCondition + " ORDER  BY level ASC, date ASC LIMIT " + leftCount + " OFFSET 0 ";
            String subquerySql = "SELECT id FROM EventTable2" + where;
            String delSql = "Delete from EventTable2 WHERE ID in (" + subquerySql + ")";

            db.execSQL(delSql);

            if (AnalysisFlags.verbose) {
                Logger.log("doQueryEventInDBGcd, 删除数据，delSql: " + delSql);
            }

            // After trimming, cursorRow is re-read as the total row count, without the sendable
            // condition.
            reader = new CursorReader();
            cursor = db.rawQuery("SELECT count(*) FROM EventTable2", null);
            reader.setCursor(cursor);

            if (reader.hasRows()) {

                reader.moveToFirst();
                cursorRow = reader.getIntAt(0, 0);

                reader.close();

                if (AnalysisFlags.verbose) {
                    Logger.log("doQueryEventInDBGcd, 删除后，剩余数: " + cursorRow);
                }

            } else {

                if (AnalysisFlags.verbose) {
                    Logger.log("doQueryEventInDBGcd, 执行删除后查询语句失败: " + "SELECT count(*) FROM EventTable2");
                }
            }
        }


        if (cursorRow > 0) {

            if (delDataContinue && AnalysisFlags.verbose) {
                Logger.log("doQueryEventInDBGcd, 当前表中有数据: " + cursorRow);
            }

            // Takes up to 200 rows, highest level and newest first, with older failures first
            // among ties.
            String where = eventCondition + " ORDER  BY level DESC, date DESC, failtime ASC LIMIT 200  OFFSET 0 ";
            String sql = "SELECT ID,key,value FROM EventTable2" + where;
            reader = new CursorReader();
            cursor = db.rawQuery(sql, null);
            reader.setCursor(cursor);

            rs = reader.hasRows();

            StringBuilder eventsIds = new StringBuilder();
            List<HashMap<String, ?>> ls = new ArrayList<HashMap<String, ?>>();

            if (rs) {

                reader.moveToFirst();
                HashMap<String, Object> pairs;

                reader.moveToFirst();

                eventsIds.append(" ( ");

                // hasRows stays true until the cursor moves past the last row, so this walks every
                // selected row.
                while (reader.hasRows()) {

                    pairs = new HashMap<>();

                    pairs.put("ID", reader.getIntByName("ID"));
                    pairs.put("key", reader.getStringByName("key"));
                    pairs.put("value", reader.getStringByName("value"));

                    ls.add(pairs);

                    eventsIds.append(reader.getIntByName("ID")).append(",");

                    reader.moveToNext();
                }

                reader.close();

                if (ls.size() > 0) {
                    // Drops the final comma, giving for example " ( 4,5 ) " for the UPDATE.
                    eventsIds.deleteCharAt(eventsIds.length() - 1);

                    eventsIds.append(" ) ");

                    if (AnalysisFlags.verbose) {

                        Logger.log("doQueryEventInDBGcd, 当前表中有数据: " + ls.size());

                        Logger.log("doQueryEventInDBGcd, 更新条件：" + eventsIds);
                    }

                    // State '2' keeps these rows out of later sendable queries until
                    // onRequestComplete deletes or resets them.
                    db.execSQL("UPDATE EventTable2 set sendState='2' WHERE ID IN " + eventsIds.toString());

                    if (AnalysisFlags.verbose) {
                        Logger.log("doQueryEventInDBGcd, 更新 sendState = 2 成功");
                    }

                    // cursorRow becomes the count left behind, e.g. 350 sendable minus 200 taken
                    // leaves 150.
                    cursorRow -= ls.size();

                    this.requestQueue.enqueueAll(ls);

                } else {

                    if (AnalysisFlags.verbose) {
                        Logger.log("doQueryEventInDBGcd, 当前表中没有符合条件的数据: ");
                    }

                }

                if (AnalysisFlags.verbose) {
                    Logger.log("doQueryEventInDBGcd, 第 " + queryCount + " 次执行查询完毕.");
                }

                // While rows remain, morePending is set, and if the send queue is not busy and the
                // network is up another poll is posted 10 ms later; otherwise onRequestComplete
                // resumes polling.
                if (cursorRow > 0) {

                    morePending = true;

                    if (!this.requestQueue.isBusy()) {

                        if (listener.isNetworkConnected()) {

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    poll();
                                }
                            }, 10);

                        } else {

                            if (AnalysisFlags.debug) {
                                Logger.log("网络未连接，放弃本次数据库轮循");
                            }
                        }
                    }

                } else {

                    morePending = false;
                }
            }
        }
    }
}
