/*
 * Hands a batch of log events and a map of string arguments to a plugin looked up by numeric id in
 * PluginManager. The id and the arguments are read from and saved to a destination XML element. On
 * load, only the argument names that the plugin instance declares are read, so that instance must
 * be known to PluginManager when load runs. A plugin missing at send time is logged and skipped
 * instead of failing.
 */
package com.braterio.logfaces.server.conf;

import com.google.common.collect.Lists;

import com.google.common.collect.Maps;
import com.braterio.logfaces.server.core.Destination;
import com.braterio.logfaces.server.core.DestinationType;
import com.braterio.logfaces.server.core.LogFacesPlugin;
import com.braterio.logfaces.server.pivot.PluginInstance;
import com.braterio.logfaces.server.pivot.PluginManager;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Element;

/**
 * Destination to plugin.
 */
public class DestinationPlugin implements Destination {

    private static Logger log = LogManager.getLogger(DestinationSlack.class.getName());
    private int pid = 0;
    /**
     * Argument values by name in a TreeMap, so save writes them sorted by name after the pid
     * property.
     */
    private Map args = Maps.newTreeMap();

    @Override
    public DestinationType getType() {
        return DestinationType.plugin;
    }

    @Override
    public Destination clone() {
        DestinationPlugin x = new DestinationPlugin();
        x.pid = this.pid;
        x.args = Maps.newTreeMap();
        // Copies the entries into a new map so changes to the clone's arguments do not reach this
        // instance.
        for (String k : (Set<String>) args.keySet()) {
            x.args.put(k, (String) args.get(k));
        }
        return x;
    }

    @Override
    public void attach(File logFile, String fileName) {
    }

    @Override
    public void send(String content, String subject, List eventsList, Object obj) {
        LogFacesPlugin plugin = PluginManager.getInstance().getPlugin(pid);
        if (plugin == null) {
            log.warn(String.format("plugin %d is not available, destination is ignored", pid));
            return;
        }

        // A null event list is replaced by an empty one so that both the plugin and the size in
        // the log message get a list.
        if (eventsList == null) {
            eventsList = Lists.newArrayList();
        }

        // The plugin's result is only logged, never returned or checked.
        Object object = plugin.handleEvents(eventsList, args);
        log.info(String
                .format("log events (%d) are handed to plugin '%d', result: %s", eventsList.size(), pid, object));
    }

    @Override
    public void load(Element xml) {
        // Arguments are reset before reading, so arguments saved earlier but no longer declared by
        // the plugin are dropped.
        args = Maps.newTreeMap();

        Element d0 = (Element) xml.selectSingleNode("property[@name='pid']");
        if (d0 != null) {
            // A non-numeric pid makes Integer.parseInt throw NumberFormatException out of load.
            pid = Integer.parseInt(d0.attributeValue("value"));
        }

        PluginInstance instance = PluginManager.getInstance().findById(pid);
        // If the plugin instance is unknown, the pid is kept but no arguments are loaded.
        if (instance == null) {
            return;
        }

        for (String k : (List<String>) instance.getArgs()) {
            Element d1 = (Element) xml.selectSingleNode(String.format("property[@name='%s']", k));
            if (d1 != null) {
                String v = d1.attributeValue("value");
                args.put(k, v);
            }
        }
    }

    @Override
    public void save(Element xml) {
        Element x = xml.addElement("destination").addAttribute("type", getType().name());
        x.addElement("property").addAttribute("name", "pid").addAttribute("value", Integer.toString(pid));
        for (String k: (Set<String>) args.keySet()) {
            x.addElement("property").addAttribute("name", k).addAttribute("value", (String) args.get(k));
        }
    }

    @Override
    public boolean isValid() {
        // Valid only while PluginManager can supply the plugin for this id.
        return PluginManager.getInstance().getPlugin(pid) != null;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public Map getArgs() {
        return args;
    }

    public void setArgs(Map args) {
        // Stores the given map itself, not a copy; clone and save cast its keys and values to
        // String.
        this.args = args;
    }

    public String getName() {
        LogFacesPlugin plugin = PluginManager.getInstance().getPlugin(pid);
        // An unavailable plugin is shown by its id, e.g. pid 7 gives "plugin #7".
        return plugin != null ? plugin.getName() : String.format("plugin #%d", pid);
    }

    public void setName(String name) {
        // noop
    }

}
