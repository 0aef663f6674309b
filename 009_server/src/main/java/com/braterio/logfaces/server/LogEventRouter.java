/*
 * Gets log4j events into a process-wide singleton router and turns each one into a LoggingEventVO.
 * Each value object is stamped with a domain, a host name and up to five configured MDC values. It
 * is then offered to a bounded fair queue without waiting; when the queue is full it goes instead
 * to the ehcache cache "router-overflow" under a rising numeric key. start must run before events
 * are accepted, since it builds the queue, resolves the host name, sets the running flag, starts
 * the "lfs-router" thread and registers the router with ReceiverHub. stop reverses this and
 * empties the queue. dispatchOverflow drains the overflow cache into the registered listeners
 * through notifyListeners, and updateEventRate turns the count of handled events into a smoothed
 * rate and a peak rate.
 */
package com.braterio.logfaces.server;

import com.braterio.logfaces.server.net.LogEventDispatcher;
import com.braterio.logfaces.server.net.LogEventListener;
import com.braterio.logfaces.server.util.ErrorType;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Dispatches incoming logging events, gets them from the queue and sends to the registered listeners.
 *
 */
public class LogEventRouter implements LogEventDispatcher
{
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static LogEventRouter instance;
    /**
     * Holds LogEventListener objects; addListener skips duplicates, so notifyListeners hands each
     * event to a given listener once.
     */
    private Vector listeners;
    /**
     * Package-visible and built in start, so it is null until start has run.
     */
    BlockingQueue queue;
    /**
     * Read only in start; changing it through setQueueCapacity after start does not resize the
     * queue already built.
     */
    private int queueCapacity = 1000;
    private Thread dispatchThread;
    private boolean running;
    /**
     * Host of this server, used as the event host unless the event carries a "hostname" property.
     */
    private String hostName;
    /**
     * Maps the slot keys "mdc1" to "mdc5" to the event property names whose values fill those
     * slots.
     */
    private Map mdcNames;
    /**
     * ehcache returns null when no cache of that name is configured; handleLogEvent and
     * dispatchOverflow then treat overflow as absent.
     */
    private Cache overflowCache;
    /**
     * Pre-incremented before each put, so the first overflow key is 1 and keys rise in arrival
     * order.
     */
    private long overflowKey = 0;

    final Logger logger = Logger.getLogger (getClass().getName());

    /**
     * Events counted since the last updateEventRate call; together with lastRateTime this defines
     * the current measuring window.
     */
    private long eventCount = 0;
    private float eventRate = 0;
    private float maxEventRate = 0;
    private long lastRateTime = System.currentTimeMillis();


    private LogEventRouter()
    {
        this.listeners = new Vector();
        overflowCache = CacheManager.getInstance().getCache("router-overflow");
    }

    public synchronized void addListener (LogEventListener lel)
    {
        // Stops duplicates, which would otherwise make notifyListeners deliver the same event
        // twice to one listener.
        if (!listeners.contains(lel)) {
            listeners.add(lel);
        }
    }

    public synchronized void removeListener (LogEventListener lel)
    {
        listeners.remove(lel);
    }

    public static LogEventRouter getInstance()
    {
        if (LogEventRouter.instance == null) {
            LogEventRouter.instance = new LogEventRouter();
        }
        return LogEventRouter.instance;
    }

    public void start() {
        try {
            // Resolved once per start; createEventVO reads this as the default host.
            this.hostName = InetAddress.getLocalHost().getHostName();
            // The second argument makes the queue fair, so threads blocked on it are served in
            // FIFO order.
            this.queue = new ArrayBlockingQueue(queueCapacity, true);
            this.dispatchThread = new Thread(new RouterDispatcher(this), "lfs-router");
            // Set before the thread starts, so isRunning already reports true when the thread
            // begins and when ReceiverHub starts delivering.
            setRunning(true);
            dispatchThread.start();
            // Hands this router to ReceiverHub as its dispatcher; stop clears it again by passing
            // null.
            ReceiverHub.getInstance().setDispatcher2(this);
            logger.info("router initialized");
        }
        catch (Throwable t) {
            // Passes any failure, checked or not, to the caller unchanged, so a failed start
            // surfaces immediately.
            throw sneakyThrow(t);
        }
    }

    public void stop()
    {
        // Cleared first, so handleLogEvent drops events that arrive while the rest of shutdown
        // runs.
        setRunning(false);
        ReceiverHub.getInstance().setDispatcher2((LogEventDispatcher) null);
        this.dispatchThread.interrupt();
        this.listeners.clear();
        this.logger.debug("router terminated");
        // Discards queued events that were never delivered; the overflow cache is left as it is.
        this.queue.clear();
    }

    /**
     * Converts the event and puts it into the queue; events that do not fit
     * into the queue go to the overflow cache.
     *
     * @param event newly came logging event
     */
    public synchronized void handleLogEvent (LoggingEvent event)
    {
        // Events that arrive before start or after stop are dropped without any error.
        if (!isRunning()) {
            return;
        }
        try {
              // Counted before conversion, so an event that fails in createEventVO still adds to
              // the rate.
              eventCount++;
              LoggingEventVO vo = createEventVO(event);
              // A zero timeout means no waiting: offer returns false at once when the queue holds
              // queueCapacity items.
              if (!queue.offer(vo, 0, TimeUnit.MILLISECONDS)) {
                  // Without a cache, an event that finds the queue full is lost.
                  if (overflowCache != null) {
                      overflowCache.put(new Element(++overflowKey, vo));
                  }
              }
        }
        catch (InterruptedException e) {
            //ignore it.
        }
        catch (Exception e) {
            // Conversion or cache failures are logged and recorded with EngineService but not
            // rethrown, so the caller keeps running.
            logger.error(e.getMessage(), e);
            EngineService.getInstance().addLastError(ErrorType.NET_ROUTE_FAILED);
        }
    }

    private synchronized void notifyListeners (LoggingEventVO vo)
    {
        // Runs under the same monitor as addListener and removeListener, so the Vector cannot
        // change during iteration.
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            LogEventListener lel = (LogEventListener) i.next();
            // Each listener is called in its own try, so one failing listener does not stop
            // delivery to the rest.
            try {
                lel.handleLogEvent(vo);
            }
            catch (Exception e) {
                logger.error("notifyListeners", e);
                EngineService.getInstance().addLastError(ErrorType.NET_ROUTE_FAILED);
            }
        }
    }

    private LoggingEventVO createEventVO (LoggingEvent event)
    {
        LoggingEventVO vo = new LoggingEventVO(event);
        // The default applies only when the event has no "application" property.
        vo.setDomainName("DEFAULT DOMAIN");
        String domain = (String) event.getProperty("application");
        if (domain != null) {
            vo.setDomainName(domain);
        }
        vo.setHostName(hostName);
        String hn = (String) event.getProperty("hostname");
        if (hn != null) {
            // Keeps only the text before the first colon, e.g. "web01:8080" becomes "web01".
            int idpos = hn.indexOf(':');
            if (idpos != -1) {
                hn = hn.substring(0, idpos);
            }
            vo.setHostName(hn);
        }
        // A slot whose mapped name is missing or empty is skipped; a mapped property the event
        // lacks sets the slot to null.
        if (mdcNames != null) {
            String mdcName;
            mdcName = (String) mdcNames.get("mdc1");
            if (mdcName != null && mdcName.length() > 0) {
                vo.setMdc1((String) event.getProperty(mdcName));
            }
            mdcName = (String) mdcNames.get("mdc2");
            if (mdcName != null && mdcName.length() > 0) {
                vo.setMdc2((String) event.getProperty(mdcName));
            }
            mdcName = (String) mdcNames.get("mdc3");
            if (mdcName != null && mdcName.length() > 0) {
                vo.setMdc3((String) event.getProperty(mdcName));
            }
            mdcName = (String) mdcNames.get("mdc4");
            if (mdcName != null && mdcName.length() > 0) {
                vo.setMdc4((String) event.getProperty(mdcName));
            }
            mdcName = (String) mdcNames.get("mdc5");
            if (mdcName != null && mdcName.length() > 0) {
                vo.setMdc5((String) event.getProperty(mdcName));
            }
        }
        return vo;
    }

    private synchronized void setRunning (boolean running)
    {
        this.running = running;
    }

    public synchronized boolean isRunning()
    {
        return running;
    }

    final void dispatchOverflow () {
        if (overflowCache == null) return;
        // Cheap exit when nothing overflowed.
        if (overflowCache.getSize() == 0) return;
        try {
            // Each key is fetched and removed before delivery, so an element is delivered at most
            // once even if its listeners throw; keys are Long because handleLogEvent stores
            // autoboxed long keys.
            List keys = overflowCache.getKeysNoDuplicateCheck();
            for (Iterator i = keys.iterator(); i.hasNext();) {
                long key = ((Long)i.next()).longValue();
                Element elem = overflowCache.get(key);
                overflowCache.remove(key);
                if (elem != null) {
                    notifyListeners((LoggingEventVO)elem.getObjectValue());
                }
            }
        }
        catch (Exception e) {
            // A failure stops the loop; keys not yet reached stay in the cache for a later call.
            logger.error("failed dispatch overflow event: " + e.getMessage());
        }
    }

    public synchronized void updateEventRate()
    {
        // Events per second over the window, e.g. 500 events in 2000 ms gives 500 / 2000 * 1000 =
        // 250.
        float rate = (float)eventCount / (System.currentTimeMillis() - lastRateTime) * 1000;
        // Averages the previous value with the new one, e.g. a previous 100 and a new 250 give
        // 175.
        eventRate = (eventRate + rate) / 2;
        if (rate > maxEventRate) {
            maxEventRate = rate;
        }
        // Starts a new window together with the counter reset below.
        lastRateTime = System.currentTimeMillis();
        eventCount = 0;
        logger.trace("event rate MA = " + eventRate + ", max = " + maxEventRate);
    }

    public int getQueueCapacity () {
        return queueCapacity;
    }

    public void setQueueCapacity (final int queueCapacity) {
        this.queueCapacity = queueCapacity;
    }

    public synchronized void setMdcNames (Map mdcNames)
    {
        this.mdcNames = mdcNames;
    }

    public synchronized float getEventRate () {
        return eventRate;
    }

    public float getMaxEventRate () {
        return maxEventRate;
    }

    /**
     * Rethrows any throwable, checked or not, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        // At the call site T is inferred as RuntimeException, so checked throwables pass without
        // being declared; the return type lets callers write "throw sneakyThrow(t)".
        throw (T) t;
    }
}
