/*
 * Keeps one registry of installed plugins, keyed by numeric id in a sorted map, each stored in a
 * subdirectory of the plugin root named by its id. initialize scans the root and loads every id
 * directory; terminate unloads all of them but keeps their files. Installing unpacks a zip or
 * copies files into a new id directory, loads and validates the plugin, then registers it,
 * replacing any plugin with the same name; a failed load deletes the new directory. Import and
 * export move plugin directories in and out as zip archives. getPlugin, findByName and findById
 * answer null while uninitialized, while installFiles, remove and reload throw.
 */
package com.braterio.logfaces.server.pivot;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.braterio.logfaces.server.core.LogFacesPlugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zeroturnaround.zip.ZipUtil;

public class PluginManager {

    Logger log = LogManager.getLogger(getClass());

    private String pluginDir =  "";
    private boolean initialized;
    private Map<Integer, PluginInstance> plugins = Maps.newTreeMap();

    private static PluginManager instance;

    private PluginManager() {
    }

    public static PluginManager getInstance() {
        if (instance == null) {
            instance = new PluginManager();
        }
        return instance;
    }

    @SneakyThrows
    public void initialize(String dir) {

        // The same directory again is a no-op; a different one unloads the current plugins first.
        if (initialized && pluginDir.equals(dir)) {
            return;
        } else if (initialized && !pluginDir.equals(dir)) {
            terminate();
        }

        pluginDir = dir;
        FileUtils.forceMkdir(new File(dir));

        plugins = Maps.newTreeMap();

        // A plugin that fails to load is logged and skipped; loadDirectory registers it only after
        // initialize succeeds.
        for (File f : listPluginDirectories()) {
            try {
                loadDirectory(f);
            } catch (Exception e) {
                log.error(String.format("failed to init plugin '%s', error: %s", f.getName(), e.getMessage()));
            }
        }

        initialized = true;

        log.info(String.format("initialized with %d plugins", plugins.size()));
    }

    public void terminate() {
        if (!initialized)
            return;

        for (PluginInstance instance : plugins.values()) {
            instance.terminate(false);
        }
        log.info(String.format("terminated %d plugins", plugins.size()));
        plugins.clear();
        initialized = false;
    }

    @SneakyThrows
    public int importArchive(File archive, File globalDir) {

        List<File> similarDirList = Lists.newArrayList();
        for (PluginInstance instance : plugins.values()) {
            // Plugins whose id directory appears as an entry in the archive have that directory
            // deleted before unpacking, so old and new files do not mix. Example: an entry named 3
            // removes directory 3.
            if (ZipUtil.containsEntry(archive, instance.getDirectory().getName())) {
                similarDirList.add(instance.getDirectory());
            }
        }

        // Every plugin is terminated first so its class loader is closed before any directory is
        // deleted; initialize then reloads everything from globalDir.
        terminate();

        for (File dir : similarDirList) {
            FileUtils.deleteDirectory(dir);
        }

        ZipUtil.unpack(archive, globalDir);

        initialize(globalDir.getCanonicalPath());

        return plugins.size();
    }

    @SneakyThrows
    public File exportPlugins(List<String> selection) {

        File exportArchive = null;

        File temp = FileUtils.getTempDirectory();
        if (!temp.exists()) {
            throw new FileNotFoundException("no temp directory on this host");
        }

        List<File> subset = Lists.newArrayList();
        for (String name : selection) {
            PluginInstance instance = findByName(name);
            if (instance != null) {
                subset.add(instance.getDirectory());
            }
        }

        // build temporary subdirectory containing
        // only selected plugins
        File exportDir = null;
        try {
            // A timestamp-named folder in the temp directory receives copies of only the selected
            // plugin directories; names that match no plugin are skipped.
            exportDir = new File(String.format("%s%s%s", temp.getCanonicalPath(), File.separator, System.currentTimeMillis()));
            FileUtils.forceMkdir(exportDir);
            FileUtils.copyDirectory(new File(pluginDir), exportDir, new PluginDirectoryFilter(this, subset));


            exportArchive = File.createTempFile("lfs-", "-plugins");
            exportArchive.deleteOnExit();

            // An empty selection still yields a valid archive, with no entries written directly.
            if (FileUtils.isEmptyDirectory(exportDir)) {
                ZipOutputStream empty = new ZipOutputStream(new FileOutputStream(exportArchive));
                empty.close();
            } else {
                ZipUtil.pack(exportDir, exportArchive);
            }
            FileUtils.deleteQuietly(exportDir);

        } catch (Exception e) {
            FileUtils.deleteQuietly(exportDir);
            throw e;
        }

        return exportArchive;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public LogFacesPlugin install(File file) {
        // The zip branch calls loadZip without the initialized check that installFiles makes.
        if (file.getName().endsWith(".zip")) {
            return loadZip(nextId(), file);
        } else {
            return installFiles(Lists.newArrayList(file));
        }
    }

    public LogFacesPlugin installFiles(List<File> files) {
        if (!initialized) {
            throw new IllegalStateException("not initialized");
        }

        int id = nextId();

        // A single zip is unpacked into the new directory; any other list of files is copied as
        // is.
        if (files.size() == 1 && files.get(0).getName().endsWith(".zip")) {
            return loadZip(id, files.get(0));
        } else {
            return loadFiles(id, files);
        }
    }

    public LogFacesPlugin replace(int id, List<File> files) {
        PluginInstance old = remove(id);
        if (old == null)
            throw new IllegalStateException("no plugin to replace");
        old.terminate(true);
        // The new files go into a directory recreated under the old id, since remove already
        // deleted the old one.
        return loadFiles(old.getId(), files);
    }

    public PluginInstance remove(int id) {

        if (!initialized) {
            throw new IllegalStateException("not initialized");
        }

        PluginInstance victim = plugins.remove(id);
        if (victim != null) {
            victim.terminate(true);
        }
        return victim;
    }

    public PluginInstance reload(int id) {
        if (!initialized) {
            throw new IllegalStateException("not initialized");
        }
        PluginInstance old = plugins.remove(id);
        // A registered plugin is reloaded from its own directory without deleting files; an
        // unregistered id is loaded from root/id.
        if (old != null) {
            old.terminate(false);
            return loadDirectory(old.getDirectory());
        } else {
            return loadDirectory(new File(String.format("%s%s%d", pluginDir, File.separator, id)));
        }
    }

    public LogFacesPlugin getPlugin(int id) {

        if (!initialized)
            return null;

        PluginInstance instance = plugins.get(id);
        return instance != null ? instance.getPlugin() : null;
    }

    public PluginInstance findByName(String name) {

        if (!initialized)
            return null;

        // The first match in ascending id order wins.
        for (PluginInstance plugin : plugins.values()) {
            if (name.equals(plugin.getName())) {
                return plugin;
            }
        }

        return null;
    }

    public PluginInstance findById(int id) {
        return initialized ? plugins.get(id) : null;
    }

    public List<PluginInstance> getPlugins() {
        return Lists.newArrayList(plugins.values());
    }

    public void removeAll() {
        for (PluginInstance plugin : plugins.values()) {
            plugin.terminate(true);
        }
        plugins.clear();
    }

    @SneakyThrows
    private LogFacesPlugin loadZip(int id, File archive) {
        File newPluginDir = new File(String.format("%s%s%d", pluginDir, File.separator, id));

        PluginInstance newPlugin = null;
        try {
            FileUtils.forceMkdir(newPluginDir);
            ZipUtil.unpack(archive, newPluginDir);

            newPlugin = new PluginInstance(newPluginDir);
            newPlugin.initialize();
            // Validation runs with no config; an exception from it aborts the install.
            newPlugin.validate(null);

            register(newPlugin);

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // terminate(true) deletes the half-installed directory before the error is rethrown.
            if (newPlugin != null) {
                newPlugin.terminate(true);
            }
            throw e;
        }
        return newPlugin.getPlugin();
    }

    @SneakyThrows
    private LogFacesPlugin loadFiles(int id, List<File> files) {

        File newPluginDir = new File(String.format("%s%s%d", pluginDir, File.separator, id));

        PluginInstance newPlugin = null;
        try {
            FileUtils.forceMkdir(newPluginDir);
            for (File f : files) {
                FileUtils.copyFileToDirectory(f, newPluginDir, false);
            }
            newPlugin = new PluginInstance(newPluginDir);

            newPlugin.initialize();
            newPlugin.validate(null);

            register(newPlugin);

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            if (newPlugin != null) {
                newPlugin.terminate(true);
            }
            throw e;
        }

        return newPlugin.getPlugin();
    }

    private void register(PluginInstance plugin) {

        // A plugin with the same name takes the old one's place: the old one is removed (directory
        // deleted), and the new files are copied into that directory under the old id. Example:
        // new plugin 7 named like plugin 3 ends up registered as 3, and directory 7 is deleted.
        PluginInstance same = findByName(plugin.getName());
        if (same != null) {
            File newDir = plugin.getDirectory();
            // The old plugin is removed first, which deletes its directory, so relocate copies the
            // new files into an empty path under the old id.
            remove(same.getId());
            plugin.relocate(same.getDirectory());
            FileUtils.deleteQuietly(newDir);
        }

        plugins.put(plugin.getId(), plugin);
    }

    private int nextId() {
        // Ids start at 1 and the next is the highest plus one, so gaps are not reused. Example:
        // ids 1, 2 and 5 give 6.
        if (plugins.isEmpty()) {
            return 1;
        }
        List<Integer> keys = Lists.newArrayList(plugins.keySet());

        return keys.get(keys.size() -1) + 1;
    }

    public List<File> listPluginDirectories() {

        List<File> directories = Lists.newArrayList();

        try {
            Path rootPluginDir = Paths.get(pluginDir);

            // Errors while walking are logged and the directories found so far are returned.
            Files.walkFileTree(rootPluginDir, new PluginDirectoryVisitor(this, rootPluginDir, directories));

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return directories;
    }

    /**
     * initialize runs before the put, so a plugin that fails to load is never registered; a loaded
     * one replaces any entry with the same id.
     */
    private PluginInstance loadDirectory(File directory) {

        PluginInstance instance = new PluginInstance(directory);

        instance.initialize();

        plugins.put(instance.getId(), instance);

        return instance;
    }
}
