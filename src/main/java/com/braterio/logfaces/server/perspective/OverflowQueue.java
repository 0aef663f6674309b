/*
 * Spills log events that their target sink cannot take into a disk-backed BigQueue and feeds them
 * back through an OverflowDrainer thread. enqueue serializes each event, checks the size and disk
 * limits, and releases the signal semaphore. The drainer reads the package-private queue, target,
 * signal, name and dequeuedCount fields directly and stops when isActive turns false. start must
 * run before enqueue does anything, and stop clears running, wakes and joins the drainer, then
 * closes the queue. Limits come from system properties at start and again on each ENV_CHANGED
 * event from the event bus.
 */
package com.braterio.logfaces.server.perspective;

import com.google.common.eventbus.Subscribe;
import com.bluejeans.common.bigqueue.BigQueue;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.core.DatabaseStats;
import com.braterio.logfaces.server.core.EventSink;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LfsEventType;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.Metric;
import com.braterio.logfaces.server.core.OverflowHandler;
import com.braterio.logfaces.server.util.ErrorCode;
import com.braterio.logfaces.server.util.ErrorReporter;
import com.braterio.logfaces.server.util.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Semaphore;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Disk-based queue for storing overflow events until the target is available.
 */
public class OverflowQueue implements DatabaseStats, OverflowHandler {

    final static Logger logger = LogManager.getLogger(OverflowQueue.class);
    private Thread worker;
    String name;
    EventSink target;

    protected BigQueue queue;
    private long enqueuedCount;
    long dequeuedCount;
    /**
     * Permits are wake-ups for the drainer, not counts of events; enqueue, start and setTarget
     * each add one, and the drainer discards the excess when it finds nothing to do.
     */
    Semaphore signal;
    private boolean errored;
    private volatile boolean running;

    private long maxSize = 500000;
    private long maxDisk = 1024;
    private String basePath;
    private File directory;

    public OverflowQueue(String name, EventSink target) {
        this.name = name;
        this.target = target;
        signal = new Semaphore(1);
    }

    @Override
    public void start() {
        if (running) return;
        try {
            basePath = EnvironmentPaths.getOverflowDir();
            directory = new File(String.format("%s%s%s", basePath, File.separator, name));
            maxSize = Long.parseLong(System.getProperty("com.braterio.logfaces.monitoring.overflowSize", "500000"));
            // The disk property is in megabytes: the default 10240 gives 10240 × 1048576 =
            // 10737418240 bytes.
            maxDisk = Long.parseLong(System.getProperty("com.braterio.logfaces.monitoring.overflowDisk", "10240")) * FileUtils.ONE_MB;
            queue = new BigQueue(basePath, name);
            // Removes the files of a queue left empty by an earlier run; a non-empty queue is kept
            // so its events are drained after start.
            cleanIfEmpty();
        } catch (Exception ioe) {
            ErrorReporter.getInstance().report(ErrorCode.DB_OVERFLOW_FAILED);
            logger.error("failed to initialize queue for {}, error: {}", name, ioe.getMessage());
            // On failure running stays false, so enqueue and purge ignore calls and getSize
            // returns 0 until a later start succeeds.
            return;
        }
        worker = new Thread(new OverflowDrainer(this));
        worker.setName(name);
        running = true;
        worker.start();
        logger.info("{} initialized, queue: {}({}), disk: {}({})", name, queue.size(), maxSize, FileUtils.byteCountToDisplaySize(getDiskUsage()), FileUtils.byteCountToDisplaySize(maxDisk));
        // The extra permit makes the new drainer check at once for events left on disk from a
        // previous run.
        signal.release();
        EventBus.getInstance().register(this);
    }

    @Override
    public void stop() {
        if (!running) return;
        EventBus.getInstance().unregister(this);
        running = false;
        // The drainer ends once it sees running cleared; the interrupt and the release wake it if
        // it waits. Files are then cleaned only if nothing is left to drain.
        worker.interrupt();
        signal.release();
        // Joining from the worker thread itself would never return, so that case skips the wait.
        if (worker != Thread.currentThread()) try {
            worker.join();
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        cleanIfEmpty();
        try {
            queue.close();
        } catch (IOException e) { logger.error(e.getMessage(), e); }
    }


    public void restart() {
        stop();
        start();
    }

    @Override
    public boolean isActive() {
        return running;
    }

    public void cleanIfEmpty() {
        if (queue.isEmpty()) try {
            queue.removeAll();
            logger.info("{} is cleaned up", name);
        } catch (Exception e) { logger.error(e.getMessage(), e); }
    }


    @Override
    public void purge() {
        if (!running) return;
        try {
            queue.removeAll();
            logger.info("{} is purged", name);
        } catch (Exception e) { logger.error(e.getMessage(), e); }
    }

    @Override
    public void enqueue(LogEvent event) {
        if (!running) return;
        try {
            checkLimits();
            byte[] bytes = SerializationUtils.serialize(event);
            queue.enqueue(bytes);
            ++enqueuedCount;
            if (enqueuedCount % 1000 == 0)
                logger.trace("{} queued {}, queue size: {}", name, enqueuedCount, queue.size());
            if (errored) {
                logger.info("{} is operational after previous error", name);
                errored = false;
            }
            signal.release();
        } catch (Exception ex) {
            // The event itself is dropped, whether the cause is a limit, serialization or the disk
            // queue, and only the first of a run of failures is logged and reported.
            if (!errored) {
                logger.error("{} failed to cache event, error: {} ", name, ex.getMessage());
                ErrorReporter.getInstance().report(ErrorCode.DB_OVERFLOW_FAILED);
                errored = true; //report only the first failure until recovered
            }
        }
    }


    @Subscribe
    public void onLfsEvent(LfsEvent e) {
        if (!e.is(LfsEventType.ENV_CHANGED)) return;
        long s = Long.parseLong(System.getProperty("com.braterio.logfaces.monitoring.overflowSize", "500000"));
        long d = Long.parseLong(System.getProperty("com.braterio.logfaces.monitoring.overflowDisk", "10240")) * FileUtils.ONE_MB;
        if (maxSize != s || maxDisk != d)
            logger.info("{} modified to maxSize: {}, maxDisk: {}", name, s, FileUtils.byteCountToDisplaySize(d));
        maxSize = s; maxDisk = d;
    }

    /**
     * The entry limit is checked on every call, but the directory walk for disk usage runs only
     * when enqueuedCount is a multiple of 500, e.g. before the 1st, 501st and 1001st successful
     * enqueue since a reset. Because failures do not advance the count, once the disk check
     * refuses at 500 it is repeated on every later call until usage drops.
     */
    private void checkLimits() throws Exception {
        if (queue.size() >= maxSize)
           throw new Exception(String.format("%s maximum queue size of %d reached",name, maxSize));
        if (enqueuedCount % 500 == 0)
            if (getDiskUsage() >= maxDisk)
                throw new Exception(String.format("%s maximum disk space of %s reached",name, FileUtils.byteCountToDisplaySize(maxDisk)));
    }

    @Override
    public long getDiskUsage() {
        try {
            return FileUtils.sizeOfDirectory(directory);
        } catch (Exception ex) {
            return 0;
        }
    }

    @Override
    public long getSize() {
        if (!running) return 0;
        return queue.size();
    }

    public void flush() {

    }

    @Override
    public float getMetric(Metric metric) {
        if (!running) return 0;
        switch (metric) {
            case OVERFLOW_COUNT:
                return enqueuedCount;
            case OVERFLOW_HIT:
                return queue.size();
        }
        return 0;
    }

    @Override
    public void resetStatistics() {
        enqueuedCount = dequeuedCount = 0;
    }

    public BigQueue getQueue() {
        return queue;
    }


    @Override
    public EventSink getTarget() {
        return target;
    }

    @Override
    public void setTarget(EventSink target) {
        this.target = target;
        signal.release();
    }




}
