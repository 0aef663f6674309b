/*
 * Buffers log events handed to this perspective in a fair, bounded queue of 500 entries and lets a
 * consumer collect them by polling. handleEvent is the producer side and waits up to ten seconds
 * for space. poll is the consumer side and records when it was last called, which callers read
 * through getLastPolled.
 */
package com.braterio.logfaces.server.perspective;

import com.braterio.logfaces.server.access.AccessFilter;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.ingest2.EventRouter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A bounded queue of log events, drained by polling.
 */
public class EventQueue extends AbstractPerspective {


    private long lastPolled;
    private Logger logger2 = LogManager.getLogger(getClass());
    private BlockingQueue queue2;
    private boolean overflowed;

    public EventQueue(String name, CriteriaFilter criteriaFilter, AccessFilter accessGate) {
        super(name);
        setAccessFilter(accessGate);
        setFilter(criteriaFilter);

        queue2 = new ArrayBlockingQueue(500, true);
        router = EventRouter.getInstance();
        lastPolled = System.currentTimeMillis();
        logger2.debug("created: " + name);
    }


    public List poll(long timeout) {
        try {
            lastPolled = System.currentTimeMillis();
            List<LogEvent> l = new ArrayList<>();
            // Blocks up to timeout seconds for the first event, and a timeout yields null rather
            // than an empty list. Once one arrives, the loop takes whatever else is queued without
            // waiting, so one call returns a batch; for example, 3 queued events give a list of 3.
            LogEvent event = (LogEvent) queue2.poll(timeout, TimeUnit.SECONDS);
            if (event == null) return null;
            do {
                l.add(event);
                event = (LogEvent) queue2.poll();
            } while (event != null);
            return l;
        } catch (InterruptedException ie) {
            logger2.warn(name + " polling is dropped");
        }
        return null;
    }


    @Override
    public void handleEvent(LogEvent e) {
        try {
            // If the queue stays full for ten seconds, the event is not queued and only the
            // overflowed flag records that.
            if (!queue2.offer(e, 10, TimeUnit.SECONDS)) {
                if (!overflowed)
                    overflowed = true;
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            logger2.warn(name + " event not queued, interrupted");
        } catch (Exception ex) {
            logger2.warn("queueEvent failed: ", ex);
        }
    }

    public long getLastPolled() {
        return lastPolled;
    }


}
