/*
 * Shares one writable SQLite database among callers by reference counting. initialize creates the
 * singleton and its DatabaseHelper once, and getInstance throws until that has happened. Each
 * getDatabase call must be matched by one release: the first outstanding borrow opens the
 * database, and the release that brings the count back to zero closes it.
 */
package com.zenlaro.bigdata.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager {

    private AtomicInteger refCount = new AtomicInteger(0);
    private SQLiteDatabase database;
    private static DatabaseManager instance;
    private static DatabaseHelper helper;

    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new DatabaseManager();
            helper = new DatabaseHelper(context);
        }
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName()
                    + " is not initialized, call initializeInstance(..) method first.");
        }

        return instance;
    }

    /**
     * Only a call that raises the count from zero to one opens the database; later calls return
     * the same object, so holders must not close it themselves.
     */
    public SQLiteDatabase getDatabase() {
        if (refCount.incrementAndGet() == 1) {

            // Opening new database
            database = helper.getWritableDatabase();
        }
        return database;
    }

    public void release() {
        if (refCount.decrementAndGet() == 0) {
            database.close();
        }
    }
}
