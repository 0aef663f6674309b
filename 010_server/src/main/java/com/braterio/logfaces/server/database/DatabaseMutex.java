/*
 * Wraps one ReentrantLock that locks only if DatabaseManager reports an embedded database when
 * this singleton is first created; otherwise acquire and release do nothing. That mode never
 * changes afterwards.
 */
package com.braterio.logfaces.server.database;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Used in embedded database mode
 */
public class DatabaseMutex {

    private static DatabaseMutex instance;

    private ReentrantLock lock;
    private boolean locable;

    private DatabaseMutex() {
        locable = DatabaseManager.getInstance().isDbEmbedded();
        if (locable) {
            lock = new ReentrantLock();
        }
    }

    public static synchronized DatabaseMutex getInstance() {
        if (instance == null) {
            instance = new DatabaseMutex();
        }
        return instance;
    }

    public void acquire() throws InterruptedException {
        if (locable) {
            lock.lock();
        }
    }

    public void release() {
        if (locable) {
            lock.unlock();
        }
    }

}
