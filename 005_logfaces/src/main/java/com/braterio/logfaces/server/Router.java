/*
 * Takes log4j events handed in by handleLogEvent, turns each into a LoggingEventVO with domain,
 * host and mapped MDC fields, and offers it without waiting to a bounded queue. When the queue is
 * full, the event is stored instead in the Ehcache cache "router-overflow" under an increasing
 * sequence key. A single dispatcher thread takes queued events, passes each to every registered
 * listener, then drains the overflow cache. initialize must run before events are accepted and
 * registers the router with Hub; terminate unregisters it and stops the thread. updateStatistics
 * turns the per-event counter into per-second rates.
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
 * Routes log event to listeners. To add a listener it calls
 * addListener method and pass a reference to listener object
 * implementing LogEventListener interface.
 * </p>
 * Typical listeners include GUI client. You can also implement
 * a listener to do some other processing on log events, e.g.
 * send log messages to a remote server or store in database.
 * 
 */
public class Router implements LogEventDispatcher
{
    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static Router instance;

    /**
     * Changed and iterated only inside methods synchronized on the router, so the list cannot
     * change during a dispatch pass.
     */
    private Vector<LogEventListener> listeners;

    /**
     * Null until initialize builds it with capacity queueSize and fair ordering.
     */
    private BlockingQueue<LoggingEventVO> eventQueue;
    
    // max number of entries in the queue
    private int queueSize = 1000;
    
    private Thread dispatcherThread;

    // true if the engine is initialized and running
    private boolean initialized;

    /**
     * Resolved in initialize and used as the host name of any event without a "hostname" property.
     */
    private String localhost;
    
    /**
     * Maps the keys "mdc1" to "mdc5" to the event property names copied into the matching VO
     * slots.
     */
    private Map<String, String> mdcMapping;

    /**
     * Null when the cache manager has no cache named "router-overflow", in which case overflowing
     * events are dropped.
     */
    private Cache cache; // overflow events cache
    
    /**
     * Pre-incremented before use, so the first overflow key is 1.
     */
    private long sequenceNumber = 0;




    private Router()
    {
        listeners = new Vector<LogEventListener>();
        
        cache = CacheManager.getInstance().getCache("router-overflow");
    }


    /**
     * Adds listener.
     * 
     * @param listener - LogEventListener object.
     */
    public synchronized void addListener(LogEventListener listener)
    {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }


    public synchronized void removeListener(LogEventListener listener)
    {
        listeners.remove(listener);
    }

    
    public static Router getInstance()
    {
        if (instance == null) {
            instance = new Router();
        }
        return instance;
    }
    

    /**
     * Initializes dispatch environment.
     * 
     * @throws Exception
     */
    public void initialize() throws Exception
    {
        this.localhost = InetAddress.getLocalHost().getHostName();
        // queueSize is read only here, so setQueueSize affects only a later initialize.
        eventQueue = new ArrayBlockingQueue<LoggingEventVO>(queueSize,true);
        
        dispatcherThread = new Thread(new RouterDispatcher(),"lfs-router");
        
        // Set before the thread starts, because the run loop exits at once while the flag is
        // false.
        this.setInitialized(true);

        dispatcherThread.start();

        // From here on Hub can hand events to this router.
        Hub.getInstance().setDispatcher(this);
        
        log.info("router initialized");
    }

    
    public void terminate() {
        
        this.setInitialized(false);
        
        Hub.getInstance().setDispatcher(null);
 
        // Interrupting breaks the dispatcher out of a blocking take.
        dispatcherThread.interrupt();
        listeners.clear();
  
        log.debug("router terminated");
        
        // Undelivered queued events are discarded, but entries in the overflow cache are kept.
        eventQueue.clear();
    }
    
    
    /**
     * Accepts log event to dispatch it to listeners.
     * 
     * @param event
     */
    synchronized public void handleLogEvent(LoggingEvent event)
    {
        // Events arriving before initialize or after terminate are dropped.
        if (!this.isInitialized()) {
            return;
        }
        
        try {
            // Counted before preprocessing, so events that later fail still count toward the rate.
            eventCount++;
            
            LoggingEventVO vo = this.preprocess(event);
            
        	// A zero timeout means the caller never waits; with 1000 events queued, the 1001st
        	// goes to the cache under the next key.
        	if (!eventQueue.offer(vo, 0, TimeUnit.MILLISECONDS)) {
        	    // queue is full, save event to local cache
    	        if (cache != null) {
        	        cache.put(new Element(++sequenceNumber,vo));
    	        }
    	    }
        }
        catch (InterruptedException ignore) {
        }
        catch (Exception e) {
            // Other failures are logged and recorded with the engine as a routing error; the event
            // is lost.
            log.error(e.getMessage(),e);
            LfsEngine.getInstance().putLastError(ErrorType.NET_ROUTE_FAILED);
        }
    }


    /**
     * Dispatches event to interested listeners
     * @param vo
     */
    synchronized private void notifyListeners(LoggingEventVO vo)
    {
        // Listeners are called in registration order, and a failing listener does not stop
        // delivery to the rest.
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            LogEventListener listener = (LogEventListener)it.next();
            try {
                listener.handleLogEvent(vo);
            }
            catch (Exception e) {
                log.error("notifyListeners",e);
                LfsEngine.getInstance().putLastError(ErrorType.NET_ROUTE_FAILED);
            }
        }
    }
    
    
    /**
     * Does some simple processing and packs log event into VO
     * 
     * @param event
     * @return
     */
    private LoggingEventVO preprocess(LoggingEvent event) {
        
        LoggingEventVO vo = new LoggingEventVO(event);
        
        // Used when the event has no "application" property.
        vo.setDomainName("DEFAULT DOMAIN");
        String mdc = (String)event.getProperty("application");
        if (mdc != null) {
            vo.setDomainName(mdc);
        }
        
        vo.setHostName(localhost);
        mdc = (String)event.getProperty("hostname");
        if (mdc != null) {
            // A value such as "web01:8080" becomes "web01".
            int index = mdc.indexOf(':');
            if (index != -1) {
                mdc = mdc.substring(0,index);
            }
            vo.setHostName(mdc);
        }          
        
        // A slot whose mapping entry is missing or empty is left unset; a mapped property absent
        // from the event sets the slot to null.
        if (mdcMapping != null) {
            String prop = mdcMapping.get("mdc1");
            if (prop != null && prop.length() > 0) {
                vo.setMdc1((String)event.getProperty(prop));
            }
            
            prop = mdcMapping.get("mdc2");
            if (prop != null && prop.length() > 0) {
                vo.setMdc2((String)event.getProperty(prop));
            }            

            prop = mdcMapping.get("mdc3");
            if (prop != null && prop.length() > 0) {
                vo.setMdc3((String)event.getProperty(prop));
            }            
            
            prop = mdcMapping.get("mdc4");
            if (prop != null && prop.length() > 0) {
                vo.setMdc4((String)event.getProperty(prop));
            }            
            
            prop = mdcMapping.get("mdc5");
            if (prop != null && prop.length() > 0) {
                vo.setMdc5((String)event.getProperty(prop));
            }            
        }

        return vo;
    }

    
    private synchronized void setInitialized(boolean value) {
        initialized = value;
    }
    
    
    /**
     * Returns true if the engine is initialized successfully
     * 
     * @return
     */
    synchronized public boolean isInitialized() {
        return initialized;
    }

    
    /**
     * Runs after each queued event is delivered, so cached events reach listeners later than the
     * event that triggered the drain.
     */
    private void dispatchOverflow() throws Exception
    {
        if (cache == null)
            return;
        
        if (cache.getSize() == 0) 
            return;

        try {

            // Works on a snapshot of the keys, so entries added during the pass wait for the next
            // drain.
            List<Long> keys = cache.getKeysNoDuplicateCheck();

            for (long key : keys) 
            {
                Element element = cache.get(key);
                // Removed before notifying, so each cached event is delivered at most once.
                cache.remove(key);
                // The entry may be gone by the time it is read, and then it is skipped.
                if (element != null)
                    this.notifyListeners((LoggingEventVO)element.getObjectValue());
            }
        }
        catch (Exception ex) 
        {
            // A failure ends this pass, and the remaining entries are retried after the next
            // queued event.
            this.log.error("failed dispatch overflow event: " + ex.getMessage());
        }
    }
    
    
    
    class RouterDispatcher implements Runnable 
    {
        public void run()
        {
            Router.this.log.debug("router dispatcher starts");
            
            // The flag is checked only between events, because take blocks until an event arrives
            // or the thread is interrupted.
            while (isInitialized()) {

                try {
                    LoggingEventVO event = eventQueue.take();
                    
                    // Any other throwable from delivery or draining is swallowed, and the loop
                    // goes on.
                    notifyListeners(event);
                    dispatchOverflow();
                }
                catch (InterruptedException e) 
                {
                    // An interrupt, such as the one sent by terminate, ends the thread.
                    break;
                }
                catch (Throwable t) {
                
                }
            }
            
            Router.this.log.trace("router dispatcher dies");
        } // run()
    }


    public synchronized void setMdcMapping(Map<String, String> mdcMapping) {
        this.mdcMapping = mdcMapping;
    }


    public int getQueueSize() {
        return queueSize;
    }


    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }


    public synchronized float getEventRateAvg() {
        return eventRateAvg;
    }


    public float getEventRateMax() {
        return eventRateMax;
    }

    
    // number of events since last statistics update
    private long eventCount = 0; 
    private float eventRateAvg = 0.0f;
    private float eventRateMax = 0.0f;
    private long lastCheckTime = System.currentTimeMillis();
    
    
    /**
     * For example, 500 events in 2000 ms give 0.25 events per millisecond, or 250 per second; with
     * a previous average of 100, the new average is 175.
     */
    public synchronized void updateStatistics()
    {
        // update event rate statistics
        
        float newRate = (float)eventCount / (System.currentTimeMillis() - lastCheckTime);
        newRate = newRate * 1000.0f; // event rate per second

        // Each new sample has weight one half, so older samples fade geometrically.
        eventRateAvg = (eventRateAvg + newRate) / 2.0f;
        if(newRate > eventRateMax) {
            eventRateMax = newRate;
        }
        
        // Restarts the measuring window, so each call measures only events since the previous
        // call.
        lastCheckTime = System.currentTimeMillis();
        eventCount = 0;

        log.trace("event rate MA = "+eventRateAvg+", max = "+eventRateMax);
        
    }
    
    
    private final Logger log = Logger.getLogger(getClass().getName());
}
