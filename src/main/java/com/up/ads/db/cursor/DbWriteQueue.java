/*
 * Runs database work one order at a time on a single background HandlerThread. enqueue adds a
 * DbOrder to pendingOrders and posts drainRunnable 50 ms later unless a drain is running or
 * scheduled. drainRunnable opens the writable database lazily, then repeatedly takes either a run
 * of consecutive insert orders from the head of the list, executed in one transaction with
 * listeners notified per table key, or a single other order, run as a query, a callback or an
 * update. open must be called before enqueue, since it creates the locks, the list and the
 * handler.
 */
package com.up.ads.db.cursor;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.up.ads.analytics.db.helper.AnalysisHost;
import com.up.ads.analytics.db.helper.DbOpenHelper;
import com.up.ads.analytics.db.order.DbOrder;
import com.up.ads.analytics.db.order.OrderType;
import com.up.ads.analytics.config.flags.AnalysisFlags;
import com.up.ads.analytics.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DbWriteQueue implements DbExecutor {

    private DbOpenHelper dbOpenHelper;
    private ReadWriteLock rwLock;
    private Lock readLock, writeLock;
    private List<DbOrder> pendingOrders;
    private Map<String, AnalysisHost> listeners;
    private Handler handler;
    /**
     * True from posting drainRunnable until it starts running.
     */
    private volatile boolean drainScheduled;
    /**
     * True while drainRunnable is taking orders; enqueue posts nothing while it is set.
     */
    private volatile boolean draining;
    private boolean databaseOpened;
    private SQLiteDatabase database;


    @Override
    public void open(Context context, String name, int version) {

        dbOpenHelper = new DbOpenHelper(context, name, null, version);

        // A fair lock, so waiting threads acquire it roughly in arrival order.
        rwLock = new ReentrantReadWriteLock(true);
        readLock = rwLock.readLock();
        writeLock = rwLock.writeLock();

        pendingOrders = new ArrayList<>();

        HandlerThread thread = new HandlerThread("channelSDK");
        thread.start();

        handler = new Handler(thread.getLooper());
    }

    @Override
    public void enqueue(DbOrder order) {

        writeLock.lock();

        // An order already in the list, as judged by equals, is not added twice.
        if (!pendingOrders.contains(order)) {
            pendingOrders.add(order);
        }

        boolean currentDraining = draining;
        boolean currentDrainScheduled = drainScheduled;

        writeLock.unlock();

        // Only one drain is posted at a time; a running drain picks up new orders itself because
        // it loops until the list is empty.
        if (!currentDraining && !currentDrainScheduled) {

            drainScheduled = true;

            handler.postDelayed(drainRunnable, 50);
        }
    }

    /**
     * Listeners are keyed by table name; the map is created on first registration, and null keys
     * or listeners are ignored.
     */
    @Override
    public void registerListener(String key, AnalysisHost listener) {

        if (key == null || listener == null) {
            return;
        }

        if (listeners == null) {
            listeners = new ConcurrentHashMap<>();
        }

        listeners.put(key, listener);
    }

    private Runnable drainRunnable = new Runnable() {

        @Override
        public void run() {

            drainScheduled = false;

            // If opening fails, the run ends and the orders stay queued until a later enqueue
            // posts another drain.
            if (!databaseOpened) {

                try {
                    database = dbOpenHelper.getWritableDatabase();

                    databaseOpened = database != null && database.isOpen();

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }

            if (!databaseOpened) {
                return;
            }

            boolean buildBatch = true;
            DbOrder nonInsertOrder;

            List<DbOrder> insertOrders = new ArrayList<>();

            draining = true;

            while (buildBatch) {

                nonInsertOrder = null;

                insertOrders.clear();

                readLock.lock();

                // A head of [insert, insert, query, insert] yields one batch of two inserts; the
                // next pass takes the query alone, and the pass after that takes the last insert.
                if (pendingOrders.size() > 0) {

                    // consecutive inserts at the head are batched into one transaction
                    while (true) {

                        DbOrder order = pendingOrders.get(0);

                        if (order.type == OrderType.ALYDBOrderTypeInsertData) {

                            insertOrders.add(order);
                            pendingOrders.remove(order);

                            if (pendingOrders.size() > 0) {
                                continue;
                            }

                            break;

                        } else {

                            // A non-insert met after some inserts stays in the list for the next
                            // pass, so orders run in the sequence they were queued.
                            if (insertOrders.size() == 0) {
                                pendingOrders.remove(order);

                                nonInsertOrder = order;
                            }

                            break;

                        }

                    }


                } else {

                    buildBatch = false;

                    // Cleared under the lock, so an enqueue after this empty check posts a drain.
                    draining = false;
                }

                readLock.unlock();

                if (!buildBatch) {

                    break;
                }

                try {

                    if (insertOrders.size() > 0) {

                        List<String> insertedKeys = null;
                        String tableName;
                        boolean transactionEnded = false;
                        DbOrder order;

                        if (listeners != null) {

                            insertedKeys = new ArrayList<>();
                        }

                        // All inserts in the batch commit or roll back together; endTransaction
                        // without setTransactionSuccessful, as in the catch below, rolls them
                        // back.
                        database.beginTransaction();

                        try {

                            if (AnalysisFlags.debug) {
                                Logger.log("开始插入数据：" + insertOrders.size());
                            }

                            for (int i = 0; i < insertOrders.size(); i++) {

                                order = insertOrders.get(i);
                                tableName = order.key;

                                if (!TextUtils.isEmpty(order.sql)) {

                                    database.execSQL(order.sql);

                                }

                                // Each table key is collected once, so a listener gets one
                                // onDataWritten per batch however many rows went to its table.
                                if (listeners != null && !TextUtils.isEmpty(tableName)) {

                                    if (insertedKeys != null && !insertedKeys.contains(tableName)) {
                                        insertedKeys.add(tableName);
                                    }
                                }
                            }

                            database.setTransactionSuccessful();
                            database.endTransaction();

                            transactionEnded = true;

                            if (AnalysisFlags.debug) {
                                Logger.log("完成插入数据：" + insertOrders.size());
                            }

                            // Listeners are notified only after the commit.
                            if (listeners != null && insertedKeys.size() > 0) {

                                AnalysisHost listener;

                                for (String key : insertedKeys) {

                                    listener = listeners.get(key);

                                    if (listener != null) {

                                        listener.onDataWritten(key);
                                    }
                                }
                            }

                            if (AnalysisFlags.debug) {
                                Logger.log("====数据插入运行完成===");
                            }

                        } catch (Throwable t) {
                            try {

                                // transactionEnded prevents a second endTransaction when a
                                // listener callback throws after the commit.
                                if (!transactionEnded) {

                                    database.endTransaction();
                                }
                            } catch (Throwable t1) {

                            }

                            t.printStackTrace();

                        } finally {

                            insertOrders.clear();
                        }

                    } else {

                        if (nonInsertOrder != null) {

                            if (!TextUtils.isEmpty(nonInsertOrder.sql) && (nonInsertOrder.type == OrderType.ALYDBOrderTypeQueryData)) {

                                Cursor cursor = null;
                                try {

                                    cursor = database.rawQuery(nonInsertOrder.sql, null);

                                    CursorReader reader = new CursorReader();

                                    reader.setCursor(cursor);

                                    // When a callback exists it receives the reader, and the
                                    // cursor is not closed here; without a callback it is closed
                                    // at once.
                                    if (nonInsertOrder.callback != null) {

                                        nonInsertOrder.callback.onQueryResult(nonInsertOrder, reader);

                                    } else {

                                        if (cursor != null) {

                                            cursor.close();
                                        }
                                    }


                                } catch (Exception e) {

                                    e.printStackTrace();

                                    if (cursor != null) {

                                        cursor.close();
                                    }
                                }

                            } else if (nonInsertOrder.type == OrderType.ALYDBOrderTypeExeVoidCall) {

                                // Void-call orders hand the open database to the callback, which
                                // runs its own statements.
                                if (nonInsertOrder.callback != null) {

                                    nonInsertOrder.callback.onExecute(nonInsertOrder, database);
                                }

                            } else if (!TextUtils.isEmpty(nonInsertOrder.sql) && (nonInsertOrder.type == OrderType.ALYDBOrderTypeUpdateData || nonInsertOrder.type == OrderType.ALYDBOrderTypeResetSendState || nonInsertOrder.type == OrderType.ALYDBOrderTypeDeleteData)) {

                                // rs stays false when execSQL throws, so the failure reaches the
                                // callback through onUpdateResult instead of as an exception.
                                Boolean rs = false;

                                try {
                                    database.execSQL(nonInsertOrder.sql);

                                    rs = true;

                                } catch (Exception e) {

                                }

                                if (nonInsertOrder.callback != null) {

                                    nonInsertOrder.callback.onUpdateResult(nonInsertOrder, rs);
                                }
                            }
                        }

                    }

                } catch (Throwable t) {

                    // An error in one order is printed and the loop goes on with the next.
                    t.printStackTrace();
                }

            }

            // Reached after the loop breaks on an empty list.
            draining = false;
        }
    };
}
