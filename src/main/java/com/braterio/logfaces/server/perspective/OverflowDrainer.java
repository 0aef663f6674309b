/*
 * Runs on the overflow queue's worker thread and moves serialized events from its disk queue to
 * its target sink. Each permit on the queue's signal semaphore wakes one drain pass, which runs
 * until the queue is empty, the queue stops or the target is removed. The outer loop ends when the
 * queue is no longer active or the thread is interrupted.
 */
package com.braterio.logfaces.server.perspective;

import com.braterio.logfaces.server.core.LogEvent;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.logging.log4j.Level;

/**
 * Drains the overflow queue into its target.
 */
class OverflowDrainer implements Runnable {

    final OverflowQueue overflow;

    OverflowDrainer(OverflowQueue overflow) {
        this.overflow = overflow;
    }

    @Override
    public void run() {
        boolean trace = OverflowQueue.logger.isTraceEnabled();
        OverflowQueue.logger.trace("{} thread starts", overflow.name);
        while (overflow.isActive()) {
            try {
                overflow.signal.acquire();
                // With nothing to deliver, leftover permits are discarded, so the thread sleeps
                // until the next release from enqueue or setTarget.
                if (overflow.queue.isEmpty() || overflow.target == null) {
                    overflow.signal.drainPermits();
                    continue;
                }
                OverflowQueue.logger.trace("{} is being drained", overflow.name);
                long count = 0, x = overflow.dequeuedCount;
                failed : while (overflow.isActive() && !overflow.queue.isEmpty()) {

                    LogEvent event = null;
                    try {
                        byte[] bytes = overflow.queue.dequeue();
                        event = SerializationUtils.deserialize(bytes);
                    } catch (Exception ex) {
                        ++count;
                        continue;
                    }
                    if (overflow.target == null) break failed;
                    overflow.target.handleEvent(event);
                    ++overflow.dequeuedCount;
                    if (trace && (overflow.dequeuedCount - x) % 1000 == 0)
                        OverflowQueue.logger.trace("{} dequeued {}, left {}", overflow.name, overflow.dequeuedCount - x, overflow.queue.size());
                }
                OverflowQueue.logger.log(count > 0 ? Level.WARN : Level.TRACE,"{} drained {}, total overflow: {}, failed: {}", overflow.name, overflow.dequeuedCount - x, overflow.dequeuedCount, count);

            } catch (InterruptedException ie) {
                break;
            } catch (Throwable ex) {
                OverflowQueue.logger.error(ex.getMessage(), ex);
            }
        }
        OverflowQueue.logger.trace("{} thread ends", overflow.name);
    }
}
