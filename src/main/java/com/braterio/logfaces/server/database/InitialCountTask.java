package com.braterio.logfaces.server.database;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Counts the stored events once after connecting, off the connecting thread, when no count was
 * kept from an earlier run.
 */
class InitialCountTask implements Runnable {

    private static final Logger log = LogManager.getLogger(InitialCountTask.class);

    private final DatabaseHandler handler;

    InitialCountTask(DatabaseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            handler.countDocuments(true);
        } catch (Exception e) {
            log.error("initial count failed: {}", e.getMessage(), e);
        }
    }
}
