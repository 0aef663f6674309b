package com.braterio.logfaces.server.trigger;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.server.conf.DestinationEmail;
import com.braterio.logfaces.server.conf.DestinationPlugin;
import com.braterio.logfaces.server.conf.ServerConfig;
import com.braterio.logfaces.server.core.ActionType;
import com.braterio.logfaces.server.core.EventType;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.util.EventBus;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Keeps all loaded server triggers (TriggerPerspective objects) in memory and
 * is the factory for creating new triggers.
 * 
 */
public class TriggerManager {

    private final Logger log = LogManager.getLogger(getClass().getName());
    private boolean initialized;
    private static TriggerManager instance;
    /**
     * Keyed by creation time. The tree map orders iteration by ascending key, which is the order
     * used by getTriggers and saveToConfig.
     */
    private Map triggers = Maps.newTreeMap();

    /**
     * Singleton version
     */
    private TriggerManager() {
        // keep singleton
    }

    /**
     * @return single manager instance.
     */
    public static TriggerManager getInstance() {
        // Created lazily on first call.
        if (instance == null) {
            instance = new TriggerManager();
        }

        return instance;
    }

    /**
     * Load and initialize all triggers as defined by config file. Triggers are
     * turned on.
     *
     */
    public void initialize() {
        // Repeated calls do nothing until shutdown() clears the flag.
        if (initialized) {
            return;
        }

        // The map is rebuilt before registering, so plugin events only ever see loaded triggers.
        loadFromConfig();
        EventBus.getInstance().register(this);

        for (TriggerPerspective tp : (Collection<TriggerPerspective>) triggers.values()) {
            // Reconfiguration in each constructor already set this state; the whole set is applied
            // again here once loading is done.
            tp.updatePausedState();
        }

        initialized = true;
        log.info("initialized with [" + this.triggers.size() + "] triggeres");
    }

    /**
     * Shutdown manager, releasing all trigger perspectives. When done, it can be
     * initialized again with initialize().
     * 
     */
    public void shutdown() {
        if (!initialized) {
            return;
        }

        // The map is kept; a later initialize() replaces it with a freshly loaded one.
        for (TriggerPerspective t : (Collection<TriggerPerspective>) triggers.values()) {
            t.dispose();
        }

        EventBus.getInstance().unregister(this);
        initialized = false;
        log.info("terminated");
    }

    /**
     * When a plugin is removed, remove its destination from the triggers using it
     * and disable those left without any destination.
     */
    @Subscribe
    public void onLfsEvent(LfsEvent event) {
        // Only plugin removal is handled; every other bus event is ignored.
        if (event.getType() != EventType.PLUGIN_REMOVED) {
            return;
        }

        // find triggers using this plugin
        int unloadedPid = event.getInt();
        for (TriggerPerspective tp : (Collection<TriggerPerspective>) triggers.values()) {
            TriggerConfig trigger = tp.getTrigger();
            DestinationPlugin plugin = (DestinationPlugin) trigger.getAction(ActionType.plugin);
            if (plugin != null && plugin.getPid() == unloadedPid) {
                // remove and disable such triggers
                trigger.removeAction(ActionType.plugin);
                // Only the config's enabled flag changes here; the perspective's paused state is
                // not updated in this method.
                if (trigger.getActions().isEmpty()) {
                    trigger.setEnabled(false);
                }
            }
        }
    }

    /**
     * Load and initialize all triggers as defined by config file.
     * 
     */
    public void loadFromConfig() {
        // A fresh map replaces any existing one.
        this.triggers = Maps.newTreeMap();

        Element root = ServerConfig.getInstance().getDocument().getRootElement();
        Element triggerSec = (Element) root.selectSingleNode("triggers");
        if (triggerSec != null) {
            for (Iterator iter = triggerSec.selectNodes("trigger").iterator(); iter.hasNext();) {
                Element triggerNode = (Element) iter.next();

                TriggerConfig trigger = new TriggerConfig();
                trigger.load(triggerNode);
                // Triggers sharing a creation time leave only the last one in the map.
                addTrigger(trigger);
            }
        }
    }

    /**
     * Save all managed trigger settings into the configuration object, however do
     * not save the object itself.
     * 
     */
    public void saveToConfig() {
        // Does nothing before initialize() or when the configuration is read-only.
        if (!initialized || ServerConfig.isReadOnly()) {
            return;
        }

        // locate triggers section and recreate it from scratch
        Document document = ServerConfig.getInstance().getDocument();
        Element triggerSec = (Element) document.getRootElement()
                .selectSingleNode("triggers");
        if (triggerSec != null) {
            // The section is rebuilt from scratch, so removed triggers vanish from the document.
            // Writing the document out is left to the caller.
            document.getRootElement().remove(triggerSec);
        }
        triggerSec = document.getRootElement().addElement("triggers");

        // populate section with current triggers
        for (TriggerConfig trigger : (List<TriggerConfig>) getTriggers()) {
            trigger.save(triggerSec);
        }
    }

    /**
     * Count managed triggers. If enabledOnly == true, disabled triggers are not
     * included into count; otherwise they are.
     */
    public int countActive(boolean enabledOnly) {
        if (!initialized) {
            return 0;
        }

        int count = 0;
        for (TriggerPerspective t : (Collection<TriggerPerspective>) triggers.values()) {
            // A disabled trigger adds 0 only when enabledOnly is set.
            count += (enabledOnly && !t.getTrigger().isEnabled() ? 0 : 1);
        }

        return count;
    }

    /**
     * Initialize default configuration for a new trigger and register it.
     * 
     */
    public TriggerConfig createDefaultTrigger() {
        // Returns null before initialize(). Otherwise the trigger emails the server account about
        // events at WARN or above that carry a throwable.
        if (!initialized) {
            return null;
        }

        TriggerConfig config = new TriggerConfig();

        // by default send to local account and with layout
        DestinationEmail email = new DestinationEmail();
        email.setRecipients(ServerConfig.getInstance().getEmailAccount());
        email.setLayout("%-5p | %d{dd-MMM-yyyy HH:mm:ss} | %-10X{hostname} "
                + "| %-15X{application} | %-30C{1} | %m%n");

        config.putAction(email);
        CriteriaFilter criteria = new JexlCriteria();
        criteria.addRule()
                .addCondition(EventAttribute.loggerLevel, Operation.emore, LfsLevel.WARN.toString())
                .addCondition(EventAttribute.thrown, Operation.is, Boolean.TRUE);
        config.setCriteria(criteria);
        config.setFired(true);
        // Added as a new perspective unless a managed trigger already has this creation time.
        updateTrigger(config);

        return config;
    }

    /**
     * Enable a copy of a managed trigger and update it.
     * 
     */
    public TriggerConfig enableTrigger(long creationTime) {
        if (!initialized) {
            return null;
        }

        TriggerPerspective tp = (TriggerPerspective) triggers.get(creationTime);
        // The copy goes through reconfigure and replaces the stored config, which resets the
        // engine's captured events.
        TriggerConfig trigger = tp != null ? tp.getTrigger().copy() : null;
        if (trigger != null) {
            trigger.setFired(true);
            updateTrigger(trigger);
        }

        return trigger;
    }

    /**
     * Return trigger currently defined by given ID or null if not found.
     * 
     */
    public TriggerConfig getTriggerById(String id) {
        try {
            // An id that is not numeric gives null instead of an exception.
            return getTrigger(Long.parseLong(id));
        }
        catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Return trigger currently defined by given ID or null if not found.
     * 
     */
    public TriggerConfig getTrigger(long cid) {
        if (!initialized) {
            return null;
        }

        TriggerPerspective tp = (TriggerPerspective) triggers.get(cid);
        return tp == null ? null : tp.getTrigger();
    }

    /**
     * Update given trigger definition, or add the trigger if it isn't managed yet.
     * 
     */
    public void updateTrigger(TriggerConfig trigger) {
        if (!initialized) {
            return;
        }

        TriggerPerspective tp = (TriggerPerspective) triggers.get(trigger.getCreationTime());
        if (tp != null) {
            // Reconfigured in place: the perspective and subscription are kept, but a new engine
            // is created.
            tp.reconfigure(trigger);
        }
        else {
            addTrigger(trigger);
        }
    }

    /**
     * Return a list of TriggerConfig objects managed by this object. List may be
     * empty but not null.
     * 
     */
    public List getTriggers() {
        // New list in ascending creation time order; the configs in it are the live ones, not
        // copies.
        List list = Lists.newArrayList();
        if (!initialized) {
            return list;
        }

        for (TriggerPerspective tp : (Collection<TriggerPerspective>) triggers.values()) {
            list.add(tp.getTrigger());
        }

        return list;
    }

    /**
     * Remove trigger among those managed and dispose it.
     * 
     */
    public void removeTrigger(long cid) {
        if (!initialized) {
            return;
        }

        // Taken out of the map before disposal, so a later saveToConfig omits it.
        TriggerPerspective tp = (TriggerPerspective) triggers.remove(cid);
        if (tp != null) {
            tp.dispose();
        }
    }

    /**
     * Return a flag if the manager has been initialized.
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Return true if any of the managed triggers has a reference to a plugin
     * destination with given pid.
     * 
     */
    public boolean hasPlugin(int pid) {
        // Unlike most methods here, this one has no initialization check.
        for (TriggerPerspective tp : (Collection<TriggerPerspective>) this.triggers.values()) {
            DestinationPlugin plugin = (DestinationPlugin) tp.getTrigger()
                    .getAction(ActionType.plugin);
            if (plugin != null && plugin.getPid() == pid) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if an alert is active for a given trigger.
     * 
     */
    public boolean isTriggerActive(long creationTime) {
        // Delegates to AlertManager, with no initialization check.
        return AlertManager.getInstance().hasAlert(creationTime);
    }

    /**
     * Create a new TriggerPerspective object from configuration.
     * 
     */
    private void addTrigger(TriggerConfig trigger) {
        // The constructor starts the subscription and registers on the bus. An existing entry with
        // the same key is replaced in the map.
        TriggerPerspective tp = new TriggerPerspective(trigger);
        this.triggers.put(trigger.getCreationTime(), tp);
    }
}
