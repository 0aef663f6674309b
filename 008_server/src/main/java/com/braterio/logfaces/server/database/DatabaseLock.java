/*
 * Serializes database work behind one process-wide lock, but only when the active storage handler
 * reports that locking is required; otherwise lock and unlock do nothing.
 */
package com.braterio.logfaces.server.database;

import java.util.concurrent.locks.ReentrantLock;

public class DatabaseLock {

    private static DatabaseLock instance;
    private ReentrantLock lock;
    private boolean enabled;

    private DatabaseLock() {
        // Read once at construction, and DatabaseManager must already hold a storage handler;
        // reset makes the next getInstance read it again.
        enabled = DatabaseManager.getInstance().getStorage().isLockingRequired();
        if (enabled) {
            lock = new ReentrantLock();
        }
    }

    public static synchronized DatabaseLock getInstance() {

        if (instance == null) {
            instance = new DatabaseLock();
        }

        return instance;
    }

    public static synchronized void reset() {
        instance = null;
    }

    public void lock() {
        if (enabled && lock != null) {
            lock.lock();
        }
    }

    public void unlock() {
        if (enabled && lock != null) {
            lock.unlock();
        }
    }
}
