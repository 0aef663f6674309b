/*
 * Builds a class path for one plugin directory and finds its entry point: the directory itself
 * plus every jar and zip under it go to a GroovyScriptEngine, then each .groovy file is loaded and
 * instantiated in turn. The first instance that implements LogFacesPlugin is returned, and the
 * engine stays on the owner for later closing. If none does, the engine's class loader is closed
 * and an IllegalStateException is thrown.
 */
package com.braterio.logfaces.server.pivot;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.core.LogFacesPlugin;

import groovy.lang.GroovyObject;
import groovy.util.GroovyScriptEngine;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;

class PluginLoader {

    List<File> files;
    List<URL> classpath;
    final PluginInstance owner;

    PluginLoader(PluginInstance plugin) {
        this.owner = plugin;
        files = Lists.newArrayList();
        classpath = Lists.newArrayList();
    }

    @SneakyThrows
    public LogFacesPlugin load() {
        buildClasspath();

        owner.scriptEngine = new GroovyScriptEngine(classpath.toArray(new URL[classpath.size()]));

        for (File canditate : files) {
            if (canditate.getName().endsWith(".groovy")) {
                owner.log.info(String.format("trying to load %s", canditate.getCanonicalPath()));
                // Every .groovy candidate is constructed with its no-argument constructor before
                // the type check, so a script that is not a plugin is still instantiated once.
                GroovyObject logic = (GroovyObject) owner.scriptEngine
                        .loadScriptByName(canditate.getName())
                        .getDeclaredConstructor()
                        .newInstance();
                if (logic instanceof LogFacesPlugin) {
                    return (LogFacesPlugin) logic;
                }
            }
        }

        owner.scriptEngine.getGroovyClassLoader().close();
        owner.scriptEngine = null;
        throw new IllegalStateException("plugin modules must implement LogFacesPlugin interface, none found");
    }

    @SneakyThrows
    protected void buildClasspath() {
        // The plugin directory comes first on the class path so scripts there are found by file
        // name alone.
        classpath.add(owner.directory.toURI().toURL());

        Files.walkFileTree(Paths.get(owner.directory.getCanonicalPath()), new ClasspathCollector(this));

        owner.log.info(String.format("plugin %s classpath: %s", owner.id, StringUtils.join(classpath, ",")));
    }
}
