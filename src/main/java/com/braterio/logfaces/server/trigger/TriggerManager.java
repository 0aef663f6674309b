/*
 * Keeps the single registry of configured triggers, each wrapped in a TriggerPerspective and keyed
 * by its createdAt value. start reads the triggers element of the shared configuration document,
 * registers the manager on the event bus and applies each trigger's enabled state. saveTriggers
 * writes the current set back into that document. Most query and update methods return null, an
 * empty result or nothing until start has run. Bus notices that a plugin or an AI prompt was
 * removed are handled by editing the affected configs in place.
 */
package com.braterio.logfaces.server.trigger;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.DestinationEmail;
import com.braterio.logfaces.server.conf.DestinationPlugin;
import com.braterio.logfaces.server.core.Destination;
import com.braterio.logfaces.server.core.DestinationType;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LfsEventType;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.util.EventBus;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class TriggerManager {
    private final Logger log = LogManager.getLogger(getClass().getName());
    private boolean started;
    private static TriggerManager instance;
    /**
     * Sorted map from createdAt (as Long) to perspective, so iteration, and therefore getTriggers
     * and saveTriggers, follows ascending createdAt.
     */
    private Map triggers = Maps.newTreeMap();

    private TriggerManager() {}

    /**
     * Creates the instance lazily on the first call and returns the same one afterwards.
     */
    public static TriggerManager getInstance() {
        if(instance == null) {
            instance = new TriggerManager();
        }

        return instance;
    }

    public void start() {
        if(started) {
            return;
        }
        // Rebuilds the map from the document, so a start that follows a stop creates fresh
        // perspectives.
        this.loadTriggers();
        EventBus.getInstance().register(this);
        Iterator it = this.triggers.values().iterator();

        while(it.hasNext()) {
            TriggerPerspective trigger = (TriggerPerspective)it.next();
            // Each perspective already applied its state when it was built. This pass applies it
            // again and logs whether it resumed or paused.
            trigger.updateState();
        }

        this.started = true;
        this.log.info("initialized with [" + this.triggers.size() + "] triggeres");
    }

    public void stop() {
        if(!this.started) {
            return;
        }
        // Stopping a perspective stops its subscription and removes it from the bus. The map
        // itself is kept.
        Iterator it = this.triggers.values().iterator();

        while(it.hasNext()) {
            TriggerPerspective trigger = (TriggerPerspective)it.next();
            trigger.stop();
        }

        EventBus.getInstance().unregister(this);
        this.started = false;
        this.log.info("trigger manager terminated");
    }

    @Subscribe
    public void onEvent(LfsEvent event) {
        // For a removed plugin, each trigger sending to that plugin id loses its plugin action. A
        // trigger left with no actions at all is disabled.
        if(event.getType() == LfsEventType.PLUGIN_REMOVED) {
            int pluginId = event.getInt();
            Iterator it = this.triggers.values().iterator();

            while(it.hasNext()) {
                TriggerPerspective trigger = (TriggerPerspective)it.next();
                TriggerConfig config = trigger.getConfig();
                Destination action = config.getAction(DestinationType.plugin);
                if(action != null && ((DestinationPlugin)action).getPid() == pluginId) {
                    config.removeAction(DestinationType.plugin);
                    if(config.getActions().isEmpty()) {
                        config.setEnabled(false);
                    }
                }
            }
        } else if(event.getType() == LfsEventType.PROMPT_REMOVED) {
            Iterator it = this.triggers.values().iterator();

            while(it.hasNext()) {
                TriggerPerspective trigger = (TriggerPerspective)it.next();
                TriggerConfig config = trigger.getConfig();
                // A zero value clears the trigger's reference to the removed prompt.
                if(config.getAiPrompt() == event.getInt()) {
                    config.setAiPrompt(0L);
                    this.log.info("trigger \'{}\' ai prompt was removed", config.getName());
                }
            }
        }

    }

    /**
     * Builds one TriggerConfig per trigger element. An element whose createdAt repeats an earlier
     * one replaces it in the map.
     */
    public void loadTriggers() {
        this.triggers = Maps.newTreeMap();
        Element rootNode = (Element)ConfigManager.getInstance().getDocument().getRootElement().selectSingleNode("triggers");
        if(rootNode != null) {
            Iterator it = rootNode.selectNodes("trigger").iterator();

            while(it.hasNext()) {
                Object node = it.next();
                Element element = (Element)node;
                TriggerConfig trigger = new TriggerConfig();
                trigger.fromXml(element);
                this.registerTrigger(trigger);
            }
        }

    }

    public void saveTriggers() {
        // Nothing is written before start or while the configuration is read-only.
        if(!this.started || ConfigManager.isReadOnly()) {
            return;
        }
        Document doc = ConfigManager.getInstance().getDocument();
        Element rootNode = (Element)doc.getRootElement().selectSingleNode("triggers");
        if(rootNode != null) {
            // The old triggers element is removed and a new one added, so the document holds
            // exactly the current set, with no leftovers from deleted triggers.
            doc.getRootElement().remove(rootNode);
        }

        rootNode = doc.getRootElement().addElement("triggers");

        TriggerConfig trigger;
        // The loop's update clause serializes the config that the body has just cast, once per
        // trigger.
        for(Iterator it = this.getTriggers().iterator(); it.hasNext(); trigger.toXml(rootNode)) {
            Object o = it.next();
            trigger = (TriggerConfig)o;
        }

    }

    /**
     * Example: with three triggers, one of them disabled, the count is 3 when onlyEnabled is false
     * and 2 when it is true. Before start it is 0.
     */
    public int countActive(boolean onlyEnabled) {
        if(!this.started) {
            return 0;
        } else {
            int count = 0;

            TriggerPerspective trigger;
            for(Iterator it = this.triggers.values().iterator(); it.hasNext(); count += onlyEnabled && !trigger.getConfig().isEnabled()?0:1) {
                trigger = (TriggerPerspective)it.next();
            }

            return count;
        }
    }

    public TriggerConfig createEmailTrigger() {
        if(!this.started) {
            return null;
        } else {
            TriggerConfig trigger = new TriggerConfig();
            DestinationEmail email = new DestinationEmail();
            email.setRecipients(ConfigManager.getInstance().getEmailAccount());
            // Sends each event as one formatted line.
            email.setLayout("%-5p | %d{dd-MMM-yyyy HH:mm:ss} | %-10X{hostname} | %-15X{application} | %-30C{1} | %m%n");
            trigger.addAction(email);
            CriteriaFilter rule = new JexlCriteria();
            // The default rule has one entry with two conditions: logger level compared against
            // WARN with the emore operation, and thrown equal to true.
            rule.addRule().addCondition(EventAttribute.loggerLevel, Operation.emore, LfsLevel.WARN.toString()).addCondition(EventAttribute.thrown, Operation.is, Boolean.valueOf(true));
            trigger.setCriteria(rule);
            trigger.setFlagged(true);
            // Registered as a new trigger unless a trigger with the same createdAt key already
            // exists. In that case it replaces that trigger's config.
            this.updateTrigger(trigger);
            return trigger;
        }
    }

    public TriggerConfig enableTrigger(long triggerId) {
        if(!this.started) {
            return null;
        } else {
            TriggerPerspective trigger = (TriggerPerspective)this.triggers.get(Long.valueOf(triggerId));
            // Works on a copy, so the running perspective keeps its current config until
            // updateTrigger swaps the copy in. The copy is what is returned.
            TriggerConfig config = trigger != null?trigger.getConfig().copy():null;
            if(config != null) {
                config.setFlagged(true);
                this.updateTrigger(config);
            }

            return config;
        }
    }

    public TriggerConfig findTrigger(String tid) {
        try {
            // A non-numeric id such as "abc" gives null instead of an exception.
            return this.getTrigger(Long.parseLong(tid));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    public TriggerConfig getTrigger(long triggerId) {
        if(!this.started) {
            return null;
        } else {
            TriggerPerspective trigger = (TriggerPerspective)this.triggers.get(Long.valueOf(triggerId));
            return trigger == null?null:trigger.getConfig();
        }
    }

    public void updateTrigger(TriggerConfig config) {
        if(!this.started) {
            return;
        }
        TriggerPerspective trigger = (TriggerPerspective)this.triggers.get(Long.valueOf(config.getCreatedAt()));
        if(trigger != null) {
            // Replacing the config builds a new engine, so events buffered by the old engine are
            // dropped.
            trigger.setConfig(config);
        } else {
            this.registerTrigger(config);
        }

    }

    public List<TriggerConfig> getTriggers() {
        // A new list is returned on each call, and callers receive the live config objects.
        List triggers = Lists.newArrayList();
        if(!this.started) {
            return triggers;
        } else {
            Iterator it = this.triggers.values().iterator();

            while(it.hasNext()) {
                TriggerPerspective trigger = (TriggerPerspective)it.next();
                triggers.add(trigger.getConfig());
            }


            return triggers;
        }
    }

    public void removeTrigger(long triggerId) {
        if(!this.started) {
            return;
        }
        // Stopping the removed perspective ends its subscription, so it no longer receives events.
        TriggerPerspective trigger = (TriggerPerspective)this.triggers.remove(Long.valueOf(triggerId));
        if(trigger != null) {
            trigger.stop();
        }

    }

    public boolean isStarted() {
        return this.started;
    }

    /**
     * Unlike most methods here, this one answers even before start.
     */
    public boolean hasPlugin(int pluginId) {
        Iterator it = this.triggers.values().iterator();

        while(it.hasNext()) {
            TriggerPerspective trigger = (TriggerPerspective)it.next();
            TriggerConfig config = trigger.getConfig();
            Destination destination = config.getAction(DestinationType.plugin);
            if(destination != null && ((DestinationPlugin)destination).getPid() == pluginId) {
                return true;
            }
        }

        return false;
    }

    public boolean isActive(long triggerId) {
        // Answers from the alert registry, not from this manager's map.
        return AlertManager.getInstance().hasAlert(triggerId);
    }

    private void registerTrigger(TriggerConfig config) {
        // Building the perspective subscribes it to events and registers it on the bus.
        TriggerPerspective trigger = new TriggerPerspective(config);
        this.triggers.put(Long.valueOf(config.getCreatedAt()), trigger);
    }

}
