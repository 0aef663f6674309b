/*
 * Wraps one plugin that lives in a folder named by its numeric id, and delegates the plugin calls
 * to the instance that PluginLoader builds from that folder. initialize loads the plugin, runs its
 * own initialize if it has one, and caches its name. terminate releases the instance, closes the
 * Groovy class loader and can delete the folder. While nothing is loaded, the delegating methods
 * return fallbacks instead of failing, and validate loads the plugin just for the duration of the
 * check.
 */
package com.braterio.logfaces.server.plugins;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.core.InitializablePlugin;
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

/**
 * plugin instance loaded from specific folder
 *
 *
 */
public class PluginHolder implements LogFacesPlugin {

    Logger log = LogManager.getLogger(getClass());

    /**
     * terminate closes this engine's class loader and then clears the field.
     */
    GroovyScriptEngine scriptEngine;

    /**
     * Null before initialize and after terminate, and several methods return a fallback in that
     * case.
     */
    private LogFacesPlugin plugin;

    File directory;

    int id;

    private String name;

    public PluginHolder(File directory) {
        // The folder name must be an integer or construction fails with NumberFormatException;
        // folder "7" gives id 7.
        id = Integer.parseInt(directory.getName());
        this.directory = directory;
    }

    public void initialize() {
        plugin = new PluginLoader(this).load();
        if (plugin instanceof InitializablePlugin) {
            log.info("plugin {} is being initialized", id);
            ((InitializablePlugin) plugin).initialize();
        }
        // The name is cached so that getName can still answer after terminate has cleared the
        // instance.
        name = plugin.getName();
        log.info("plugin {} is initialized", id);
    }

    /**
     * disable plugin and clean up files
     *
     * @param cleanup true to delete files
     */
    public void terminate(boolean cleanup) {
        try {
            if (plugin != null && plugin instanceof InitializablePlugin) {
                log.info("plugin {} is being terminated", id);
                ((InitializablePlugin) plugin).terminate();
            }
        } catch (Exception e) {
            log.warn("problem terminating plugin {}: {}", id, e.getMessage());
        }
        // This runs even when the plugin's own terminate threw, so the instance and its class
        // loader are always released.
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
        // Only with cleanup set is the plugin folder deleted from disk, recursively.
        if (cleanup) {
            try {
                if (directory.exists())
                    FileUtils.forceDelete(directory);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                ErrorReporter.getInstance().report(e);
            }
            log.info(String.format("removed plugin %s", id));
        }
    }

    /**
     * When nothing is loaded, the plugin is loaded just for this check and unloaded afterwards,
     * and a load failure returns false instead of throwing.
     */
    @Override
    public Object validate(Map objects) {
        if (plugin != null)
            return plugin.validate(objects);
        try {
            initialize();
        } catch (Exception e) {
            return false;
        }
        Object valid = plugin.validate(objects);
        terminate(false);
        return valid;
    }

    /**
     * The plugin is terminated before its folder is copied and reloaded from the copy, with the id
     * re-read from the new folder name. The old folder is copied rather than moved, so it is left
     * in place.
     */
    @SneakyThrows
    public void relocate(File newFolder) {
        terminate(false);
        FileUtils.copyDirectory(directory, newFolder);
        directory = newFolder;
        id = Integer.parseInt(directory.getName());
        initialize();
    }

    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return plugin != null ? plugin.getName() : name;
    }

    @Override
    public List getArgs() {
        // Returns an empty list when no plugin is loaded or when the plugin reports null.
        if (plugin == null)
            return Lists.newArrayList();
        List args = plugin.getArgs();
        return args != null ? args : Lists.newArrayList();
    }

    @Override
    public Object handleEvents(List events, Map parms) {
        // Returns false when no plugin is loaded.
        return plugin != null ? plugin.handleEvents(events, parms)
            : false;
    }

    public File getDirectory() {
        return directory;
    }

    public LogFacesPlugin getPlugin() {
        return plugin;
    }
}
