/*
 * Wraps one plugin kept in a directory named by its numeric id, loading its Groovy code through
 * PluginLoader and forwarding LogFacesPlugin calls to the loaded object. initialize loads it, runs
 * init for a Lifecycle plugin and caches its name; terminate runs destroy, closes the script
 * engine's class loader and can delete the directory. While nothing is loaded, getName returns the
 * cached name, getArgs an empty list and handleEvents false, and validate loads the plugin only
 * for the duration of the check.
 */
package com.braterio.logfaces.server.pivot;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.core.Lifecycle;
import com.braterio.logfaces.server.core.LogFacesPlugin;
import com.braterio.logfaces.server.util.ErrorReporter;

import groovy.util.GroovyScriptEngine;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PluginInstance implements LogFacesPlugin {

    Logger log = LogManager.getLogger(getClass());

    /**
     * Set by PluginLoader.load; terminate closes its class loader so the plugin's jar files can be
     * deleted or replaced.
     */
    GroovyScriptEngine scriptEngine;
    private LogFacesPlugin plugin;
    File directory;
    int id;

    private String pluginName;

    public PluginInstance(File dir) {
        // The directory name must be an integer, otherwise NumberFormatException is thrown.
        this.id = Integer.parseInt(dir.getName());
        this.directory = dir;
    }

    public void initialize() {
        plugin = new PluginLoader(this).load();

        if (plugin instanceof Lifecycle) {
            log.info("plugin {} is being initialized", id);
            ((Lifecycle) plugin).init();
        }

        // Cached so getName still answers after terminate has dropped the plugin.
        pluginName = plugin.getName();
        log.info("plugin {} is initialized", id);
    }

    public void terminate(boolean deleteDir) {

        try {
            if (plugin != null && plugin instanceof Lifecycle) {
                log.info("plugin {} is being terminated", id);
                ((Lifecycle) plugin).destroy();
            }
        } catch (Exception e) {
            log.warn("problem terminating plugin {}: {}", id, e.getMessage());
        }

        //release all plugin resources for deleting its files, even if termination failed
        try {
            plugin = null;
            if (scriptEngine != null) {
                scriptEngine.getGroovyClassLoader().close();
                scriptEngine = null;
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            ErrorReporter.getInstance().report(e);
        }

        if (deleteDir) {
            try {
                if (directory.exists()) {
                    FileUtils.forceDelete(directory);
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                ErrorReporter.getInstance().report(e);
            }
            log.info(String.format("removed plugin %s", id));
        }
    }

    @Override
    public Object validate(Map config) {
        if (plugin != null) {
            return plugin.validate(config);
        }

        // A plugin not loaded is loaded, validated and terminated again, so it ends up unloaded as
        // before; if loading fails the answer is false.
        try {
            initialize();
        } catch (Exception e) {
            terminate(false);
            return false;
        }

        try {
            return plugin.validate(config);
        } finally {
            terminate(false);
        }
    }

    @SneakyThrows
    public void relocate(File newDirectory) {
        // The directory is copied, not moved, so the old one stays; the id is then taken from the
        // new directory's name before reloading.
        terminate(false);

        FileUtils.copyDirectory(directory, newDirectory);
        directory = newDirectory;
        id = Integer.parseInt(directory.getName());

        initialize();
    }

    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return plugin != null ? plugin.getName() : pluginName;
    }

    @Override
    public List getArgs() {
        if (plugin == null) {
            return Lists.newArrayList();
        }
        List args = plugin.getArgs();
        return args != null ? args : Lists.newArrayList();
    }


    @Override
    public Object handleEvents(List events, Map config) {
        return plugin != null ? plugin.handleEvents(events, config) : false;
    }

    public File getDirectory() {
        return directory;
    }

    public LogFacesPlugin getPlugin() {
        return plugin;
    }
}
