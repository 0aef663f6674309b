/*
 * Process-wide registry of FloodDetectors that acts as a fixed PivotNode. Its handle passes an
 * event only when every detector accepts it. loadConfig builds one detector per <detector> child
 * of the <flood> element and registers each on the EventBus so bus events purge their windows.
 * saveConfig rewrites that element from the current map. Detectors added through
 * createDefaultDetector, cloneDetector or addDetector enter the map without bus registration,
 * which stop tolerates. setEnabled switches the manager itself, while enable and disable switch
 * every detector.
 */
package com.braterio.logfaces.server.ingest2;

import com.google.common.collect.Maps;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.OverflowHandler;
import com.braterio.logfaces.server.core.PivotNode;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.util.EventBus;

import java.util.Collection;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Element;

public class FloodManager implements PivotNode {
    private static FloodManager instance;
    private final Logger logger = LogManager.getLogger(getClass());
    /**
     * A TreeMap keyed by createdTime, so accept and saveConfig visit detectors in ascending id
     * order.
     */
    private Map<Long, FloodDetector> detectors = Maps.newTreeMap();
    private boolean initialized;
    private boolean enabled;

    public static FloodManager getInstance() {
        if (instance == null) instance = new FloodManager();
        return instance;
    }

    @Override
    public void loadConfig(Element element) {
        Element flood = (Element) element.selectSingleNode("flood");
        if (flood == null) {
            // Without a flood element the manager still counts as initialized, but enabled keeps
            // its previous value, false on a fresh instance.
            initialized = true;
            logger.info("flood manager initialized with [" + this.detectors.size() + "] detectors");
            return;
        }
        try {
            // A missing attribute parses as false, leaving the manager disabled.
            enabled = Boolean.parseBoolean(flood.attributeValue("enabled"));
        } catch (Exception ignored) {
            enabled = true;
        }
        // New detectors are added to whatever the map already holds; only stop clears it.
        for (Object detectorObj : flood.selectNodes("detector")) {
            Element detorElem = (Element) detectorObj;
            FloodDetector detector = new FloodDetector();
            detector.load(detorElem);
            this.detectors.put(detector.getCreatedTime(), detector);
            EventBus.getInstance().register(detector);
        }
        initialized = true;
        logger.info("flood manager initialized with [" + this.detectors.size() + "] detectors");
    }

    @Override
    public void saveConfig(Element element) {
        // Nothing is written before loadConfig or when the configuration is read-only. The old
        // flood element is replaced wholesale, and each detector element uses the same layout as
        // FloodDetector.save.
        if (!initialized || ConfigManager.isReadOnly()) return;
        Element flood = (Element) element.selectSingleNode("flood");
        if (flood != null) element.remove(flood);
        flood = element.addElement("flood");
        flood.addAttribute("enabled", Boolean.toString(enabled));
        for (FloodDetector detector : getDetectors()) {
            Element newElem = flood.addElement("detector")
                    .addAttribute("enabled", Boolean.toString(detector.isEnabled()))
                    .addAttribute("name", detector.getName())
                    .addAttribute("window", Long.toString(detector.getWindow()))
                    .addAttribute("size", Integer.toString(detector.getThreshold()));
            if (detector.getCriteria() != null) detector.getCriteria().save(newElem);
        }
    }

    @Override
    public void stop() {
        for (FloodDetector detector : getDetectors()) {
            try {
                EventBus.getInstance().unregister(detector);
            } catch (IllegalArgumentException ignored) {
                // one added from the admin page since the load is not registered
            }
        }
        // After this, accept passes everything and saveConfig writes nothing until loadConfig runs
        // again.
        this.detectors.clear();
        initialized = false;
        logger.info("flood manager terminated");
    }

    @Override
    public String getName() {
        return "Flood handler";
    }

    @Override
    public boolean isFixed() {
        return true;
    }

    @Override
    public boolean handle(LogEvent event) {
        // true means the event continues; false means a detector dropped it.
        return accept(event);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        logger.info(String.format("flood manager is %s", enabled ? "enabled" : "disabled"));
    }

    @Override
    public Map getArgs() {
        return Maps.newHashMap();
    }

    @Override
    public void setArgs(Map detectorMap) {
    }

    @Override
    public int getPid() {
        return -1;
    }

    @Override
    public void setPid(int priority) {
    }

    public FloodDetector createDefaultDetector() {
        FloodDetector detector = new FloodDetector();
        detector.setName("My flood detector");
        // The defaults allow 100 qualifying events per 60000-unit window, where qualifying means a
        // logger level below INFO. dirty marks the detector as not yet saved.
        detector.setWindow(60_000);
        detector.setThreshold(100);
        detector.setEnabled(true);
        detector.setDirty(true);
        detectors.put(detector.getCreatedTime(), detector);
        CriteriaFilter rules = new JexlCriteria();
        rules.addRule().addCondition(EventAttribute.loggerLevel, Operation.less, LfsLevel.INFO.toString());
        detector.setCriteria(rules);
        return detector;
    }

    public FloodDetector cloneDetector(long id) {
        // An unknown id yields a fresh detector with default settings.
        FloodDetector existing = getDetector(id);
        FloodDetector newDetector = existing != null ? existing.copy() : new FloodDetector();
        newDetector.setDirty(true);
        // The copy gets a new id, so the original and the copy both stay in the map.
        detectors.put(newDetector.getCreatedTime(), newDetector);
        return newDetector;
    }

    public boolean accept(LogEvent event) {
        // Evaluation stops at the first rejecting detector, so later detectors neither see nor
        // record that event. For example, if A rejects, B's window is not updated.
        if (!enabled || !initialized) return true;
        for (FloodDetector detector : detectors.values()) {
            if (!detector.accept(event)) {
                return false;
            }
        }
        return true;
    }

    public void purgeExpired(LogEvent event) {
    }

    public void reset() {
        for (FloodDetector detector : detectors.values()) {
            detector.reset();
        }
    }

    public int getThreshold() {
        return 0;
    }

    public void setThreshold(int threshold) {
    }

    public void setListener(OverflowHandler listener) {
    }

    public OverflowHandler getListener() {
        return null;
    }

    /**
     * Only the detectors change; the manager's own enabled flag is untouched.
     */
    public void disable() {
        for (FloodDetector detector : detectors.values()) {
            detector.disable();
        }
    }

    public void enable() {
        for (FloodDetector detector : detectors.values()) {
            detector.enable();
        }
    }

    public void setCriteria(CriteriaFilter criteria) {
    }

    public CriteriaFilter getCriteria() {
        return null;
    }

    public boolean hasCriteria() {
        return false;
    }

    public void addDetector(FloodDetector detector) {
        detectors.put(detector.getCreatedTime(), detector);
    }

    public void removeDetector(long id) {
        detectors.remove(id);
    }

    public FloodDetector getDetector(long id) {
        return detectors.get(id);
    }

    public FloodDetector findDetector(String id) {
        try {
            // A non-numeric or null id yields null instead of an exception.
            return detectors.get(Long.parseLong(id));
        } catch (Exception ignored) {
            return null;
        }
    }

    public Collection<FloodDetector> getDetectors() {
        // A live view of the map, so later adds and removes show through it.
        return detectors.values();
    }
}
