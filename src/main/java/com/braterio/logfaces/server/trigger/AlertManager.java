/*
 * Keeps a single process-wide set of raised alerts in a concurrent sorted map keyed by alert time.
 * raiseAlert adds an alert and ackAlerts removes listed alerts or all of them, and each stamps
 * lastUpdate. pollAlerts long-polls: it waits in one-second steps until lastUpdate reaches the
 * caller's "since" time, then returns every alert. terminate only clears the initialized flag, and
 * restart's initialize then replaces the map with an empty one.
 */
package com.braterio.logfaces.server.trigger;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.core.Lifecycle;
import com.braterio.logfaces.server.vo.AlertVO;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertManager implements Lifecycle {

    private static final Logger LOG = LogManager.getLogger(AlertManager.class);

    //~ Instance fields ·······························································

    private volatile long lastUpdate;

    private boolean initialized;

    /**
     * Keyed by AlertVO.getTime(), so a second alert with the same time replaces the first.
     * ackAlerts removes by these keys.
     */
    private ConcurrentSkipListMap alerts;

    private static AlertManager instance;

    //~ Methods ·······································································

    public static synchronized AlertManager getInstance()
    {
        // Lazily created under the class lock held by this synchronized method.
        if (instance == null) {
            instance = new AlertManager();
        }

        return instance;
    }

    private AlertManager()
    {
        try {
            this.initialize();
        }
        catch (Exception ex) {
            // Failures are logged, not thrown, so getInstance still returns an instance.
            LOG.error(ex.getMessage(), ex);
        }
    }

    @Override
    public void initialize()
    {
        if (this.initialized) {
            return;
        }

        // A fresh map on each initialize, so a restart discards outstanding alerts.
        this.alerts = new ConcurrentSkipListMap();
        this.lastUpdate = System.currentTimeMillis();
        this.initialized = true;        
        LOG.info("initialized with [{}] alerts", alerts.size());
    }

    @Override
    public void terminate()
    {
        if (!this.initialized) {
            return;
        }

        // The map is kept, and the alerts remain readable until the next initialize.
        this.initialized = false;
        LOG.info("alert manager is terminated");
    }

    @Override
    public void restart()
    {
        this.terminate();
        this.initialize();
    }

    @Override
    public boolean isInitialized()
    {
        return this.initialized;
    }

    public void raiseAlert(AlertVO vo)
    {
        this.alerts.put(vo.getTime(), vo);
        LOG.info("raised alert '{}'", vo.getName());
        this.lastUpdate = System.currentTimeMillis();
    }

    public void ackAlerts(List list)
    {
        // A null or empty list acknowledges every alert.
        if (list == null || list.isEmpty()) {
            this.alerts.clear();
            LOG.info("acked all outstanding alerts");
        }
        else {
            // Each element must be a Long time key. Any other type throws ClassCastException
            // partway through, and removals already made remain.
            for (Long id : (List<Long>)list) {
                // Keys not in the map are ignored.
                AlertVO vo = (AlertVO) this.alerts.remove(id);
                if (vo != null) {
                    LOG.info("acked alert '{}'", vo.getName());
                }
            }
        }

        // Stamped even when nothing was removed, which wakes every waiting poller.
        this.lastUpdate = System.currentTimeMillis();
    }

    public List pollAlerts(long since, long timeout)
    {
        // block until updated alerts or timed out
        while (timeout > 0) {
            // Example: with timeout 2500 the check runs at about 0, 1, and 2 s, and after the
            // third sleep timeout is -500, so null is returned. A timeout of 0 or less returns
            // null without checking.
            if (this.lastUpdate >= since) {
                // A new list of the alerts in ascending time-key order.
                return Lists.newArrayList(this.alerts.values());
            }
            try {
                Thread.sleep(1000);
                timeout -= 1000;
            }
            catch (InterruptedException ex) {
                // Thread.sleep clears the interrupt flag when it throws, so an interrupted caller
                // just gets null.
                break;
            }
        }

        return null;
    }

    public boolean hasAlert(long id)
    {
        // A linear scan by getId, not a lookup by the map's time key.
        for (AlertVO vo : (Collection<AlertVO>) this.alerts.values()) {
            if (vo.getId() == id) {
                return true;
            }
        }
        return false;
    }
}
