package com.braterio.logfaces.server.database;

import java.util.concurrent.locks.ReentrantLock;

public class DatabaseLock {
    
    private static DatabaseLock instance;
    private ReentrantLock lock;
    /**
     * Fixed on first getInstance: only an embedded storage on disk is locked, so the storage must
     * already be set then.
     * When disabled, acquire and release do nothing.
     */
    private boolean enabled = DatabaseManager.getInstance().getDatabase().isSupported();
    
    private DatabaseLock() {
        if (enabled) {
            lock = new ReentrantLock();
        }
    }
    
    public synchronized static DatabaseLock getInstance() {
        if (instance == null) {
            instance = new DatabaseLock();
        }
        return instance;
    }
       
    public void acquire() {
        if (enabled) {
            lock.lock();
        }
    }
    
    /**
     * Must be called by the thread that acquired the lock; ReentrantLock throws otherwise.
     */
    public void release() {
        if (enabled) {
            lock.unlock();        
        }
    }

}
