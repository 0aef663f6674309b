/*
 * Wraps a ReentrantLock that is created and used only when LogDatabase reports an embedded
 * database; otherwise lock and unlock do nothing. The enabled flag is fixed when the singleton is
 * first built, and callers pair each lock with an unlock.
 */
package com.braterio.logfaces.server.cursor;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Lock that is only active when the database is embedded.
 */
public class ConditionalLock {

    private static ConditionalLock instance;
    private ReentrantLock lock;
    private boolean enabled = LogDatabase.getInstance().isEmbedded();


    private ConditionalLock() {
        if (this.enabled)
            this.lock = new ReentrantLock();
    }


    public static synchronized ConditionalLock getInstance() {
        if (instance == null) {
            instance = new ConditionalLock();
        }
        return instance;
    }


    public void lock() {
        if (this.enabled)
            this.lock.lock();
    }


    public void unlock() {
        if (this.enabled)
            this.lock.unlock();
    }
}
