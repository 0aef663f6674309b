/*
 * Base for perspectives that take log events from the router, filter them and pass them to a
 * dispatcher thread of their own. handleLogEvent runs on the caller's side and offers each
 * accepted event to a bounded fair queue without waiting. When the queue is full, the event goes
 * to an optional disk overflow cache, keyed by a running event counter. A DispatcherTask thread
 * takes events from the queue, drains the overflow cache through flushOverflow, then calls the
 * subclass's dispatch. resume starts that thread and registers with the router, while pause and
 * stop unregister and interrupt it.
 */
package com.braterio.logfaces.server.alerts;

import com.braterio.logfaces.server.LogEventRouter;
import com.braterio.logfaces.server.net.LogEventListener;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.vo.PerspectiveSettingsVO;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;

public abstract class AbstractPerspective implements LogEventListener {
  /**
   * Package-visible, like the protected name, paused and queue fields, so DispatcherTask can log
   * under this perspective's class.
   */
  Logger                  logger         = Logger.getLogger(getClass());
  private Thread          dispatcher;
  /**
   * Set on the first event put in the overflow cache, so the trace is logged once per overflow
   * episode; flushOverflow clears it after a full pass.
   */
  private boolean         overflowHit;
  /**
   * Counts every event seen while running, accepted or not, and its current value becomes the
   * overflow cache key.
   */
  private long            eventCount     = 0L;
  protected BlockingQueue queue;
  protected String        name;
  protected boolean       paused;
  protected PerspectiveFilter settings;
  protected int           bufferSize     = 500;
  protected Cache         overflowCache;

  protected abstract void dispatch(LoggingEventVO event);

  /**
   * Default filter: with no settings object nothing is accepted; subclasses may override this.
   */
  protected boolean accepts(LoggingEventVO event) {
    if (settings != null) {
      return settings.accepts(event);
    }
    return false;
  }

  /**
   * Starts paused with a 500-slot fair queue and an empty filter; no dispatcher thread exists
   * until resume.
   */
  public AbstractPerspective(String name) {
    this.name = name;
    paused = true;
    queue = new ArrayBlockingQueue(bufferSize, true);
    settings = new PerspectiveFilter();
  }

  public String toString() {
    return "[" + name + "]";
  }

  /**
   * Unregistering first stops new events arriving, and the interrupt wakes the dispatcher blocked
   * in take so its loop ends; queued events stay for the next resume.
   */
  public void pause() {
    if (!paused) {
      LogEventRouter.getInstance().removeListener(this);
      dispatcher.interrupt();
      paused = true;
      logger.trace(this + " paused");
    }
  }

  /**
   * paused is cleared before the thread starts because DispatcherTask loops only while it is
   * false, and the listener is added last so events arrive once a consumer runs.
   */
  public void resume() {
    if (paused) {
      paused = false;
      dispatcher = new Thread(new DispatcherTask(this));
      dispatcher.setName("lfs-perspective-" + name);
      dispatcher.start();
      LogEventRouter.getInstance().addListener(this);
      logger.trace(this + " resumed");
    }
  }

  public void initialize() {
    queue = new ArrayBlockingQueue(bufferSize, true);
    logger.trace(this + " initialized, queue size: " + bufferSize + ", disk overflow: " + (overflowCache != null ? "yes" : "no"));
  }

  public void stop() {
    if (!paused) {
      paused = true;
      LogEventRouter.getInstance().removeListener(this);
      dispatcher.interrupt();
      logger.trace(this + " terminated");
    }
  }

  public String getName() {
    return name;
  }

  public synchronized PerspectiveSettingsVO getSettings() {
    return settings.getSettings();
  }

  public synchronized void setSettings(PerspectiveSettingsVO settings) {
    this.settings.setSettings(settings);
    logger.trace(this + " settings are modified, nof filters: " + settings.getFilters().length);
  }

  /**
   * The zero-timeout offer never blocks the router; if the queue is full and no overflow cache is
   * set, the event is dropped.
   */
  public void handleLogEvent(LoggingEventVO eventVO) {
    if (paused) {
      return;
    }
    eventCount++;
    if (accepts(eventVO)) {
      try {
        boolean handled = queue.offer(eventVO, 0, TimeUnit.MILLISECONDS);
        // queue is full: keep the event in the overflow cache
        if (!handled) {
          if (overflowCache != null) {
            overflowCache.put(new Element(eventCount, eventVO));
            if (!overflowHit) {
              logger.trace("overflow hit");
              overflowHit = true;
            }
          }
        }
      } catch (Exception e) {
        logger.error(this, e);
      }
    }
  }

  /**
   * Runs on the dispatcher thread before each dispatch, so overflowed events are handed on once
   * the queue has room again. Each element is read and removed before dispatch, and a null element
   * is skipped. An exception ends the pass and leaves overflowHit set.
   */
  void flushOverflow() {
    if (overflowCache == null) {
      return;
    }
    if (overflowCache.getSize() == 0) {
      return;
    }
    try {
      List keys = overflowCache.getKeysNoDuplicateCheck();
      for (Iterator iter = keys.iterator(); iter.hasNext();) {
        long cacheIndex = ((Long) iter.next()).longValue();
        Element element = overflowCache.get(cacheIndex);
        overflowCache.remove(cacheIndex);
        if (element == null)
          continue;
        dispatch((LoggingEventVO) element.getObjectValue());
      }
      logger.trace("overflow flushed: " + keys.size());
      overflowHit = false;
    } catch (Exception e) {
      logger.error(this + " failed dispatch overflow event", e);
    }
  }

  public int getBufferSize() {
    return bufferSize;
  }

  /**
   * The queue picks up the new size only when initialize rebuilds it.
   */
  public void setBufferSize(int bufferSize) {
    this.bufferSize = bufferSize;
  }

  public void setOverflowCache(Cache overflowCache) {
    this.overflowCache = overflowCache;
  }
}
