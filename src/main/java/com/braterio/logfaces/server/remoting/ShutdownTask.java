package com.braterio.logfaces.server.remoting;

import com.braterio.logfaces.server.LfsServer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stops the server on a remote terminate request. Runs on its own thread and waits a moment
 * first, so the remote call that asked for it is answered before the server goes down.
 */
class ShutdownTask implements Runnable {

    private Logger log = LogManager.getLogger(getClass());
    private LfsService service;

    ShutdownTask(LfsService service) {
        this.service = service;
    }

    public void run() {
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            return;
        }
        log.info("terminating on remote request");
        service.removeAllSessions();
        LfsServer.getInstance().stop();
    }
}
