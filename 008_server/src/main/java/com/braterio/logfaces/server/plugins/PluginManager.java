/*
 * Keeps the process-wide set of loaded plugins in a map ordered by integer id, where each plugin
 * is backed by a numbered subfolder of the base directory. init scans that directory with
 * PluginDirVisitor and loads every numbered folder, and shutdown terminates them all without
 * deleting files. Installing copies or unpacks files into the next free numbered folder, then
 * loads, validates and registers the plugin. Registering replaces any loaded plugin that has the
 * same name. Most changing calls throw IllegalStateException before init, while lookups return
 * null instead. Import and export move whole plugin folders through zip archives.
 */
package com.braterio.logfaces.server.plugins;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.braterio.logfaces.server.core.LogFacesPlugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zeroturnaround.zip.ZipUtil;

/**
 * manages plugin life cycle including loading correct plugin and instantiating
 * the desired implementation.
 *
 *
 */
public class PluginManager {

    Logger log = LogManager.getLogger(getClass());

    /**
     * The base plugin directory, which stays empty until init sets it.
     */
    private String directory = "";

    private boolean initialized;

    /**
     * A sorted map keyed by plugin id, which nextId relies on to find the highest id.
     */
    private Map plugins = Maps.newTreeMap();

    private static PluginManager instance;

    /**
     * singleton
     *
     * @return
     */
    public static PluginManager getInstance() {
        // Created lazily on the first call.
        if (instance == null)
            instance = new PluginManager();
        return instance;
    }

    private PluginManager() {

    }

    /**
     * reads directory and loads all plugins found in it.
     *
     * @param directory to read plugins from.
     * @throws IOException
     */
    @SneakyThrows
    public void init(String directory) {
        // Calling init again with the same directory does nothing. With a different directory, the
        // current plugins are terminated first so that they are released before the map is
        // replaced.
        if (initialized && this.directory.equals(directory))
            return;
        if (initialized && !this.directory.equals(directory))
            shutdown();
        this.directory = directory;
        // make sure it exists.
        FileUtils.forceMkdir(new File(directory));
        plugins = Maps.newTreeMap();

        // A folder that fails to load is logged and left out of the map, and the remaining folders
        // still load.
        final List dirs = scanDirectories();
        for (Object dir : dirs) {
            try {
                loadDirectory((File) dir);
            } catch (Exception e) {
                log.error(String.format("failed to init plugin '%s', error: %s",
                    dir, e.getMessage()));
            }
        }
        initialized = true;
        log.info(String.format("initialized with %d plugins", plugins.size()));
    }

    /**
     * stops all plugins
     */
    public void shutdown() {
        if (!initialized)
            return;
        // Folders stay on disk, so a later init can load them again.
        for (PluginHolder plugin : (Collection<PluginHolder>) plugins.values())
            plugin.terminate(false);
        log.info(String.format("terminated %d plugins", plugins.size()));
        plugins.clear();
        initialized = false;
    }

    /**
     * imports zipped plugin structures
     *
     * @param inputZip
     * @throws IOException
     */
    @SneakyThrows
    public int importArchive(File inputZip, File directory) {
        // Collects each loaded plugin folder whose name appears as an entry name in the archive.
        // Those folders are deleted after shutdown so that the unpacked content replaces them
        // instead of merging with them. init then rescans the target directory, and the count
        // returned covers every plugin loaded, not just the imported ones.
        List toDelete = Lists.newArrayList();

        for (final Iterator<PluginHolder> it = plugins.values().iterator(); it
            .hasNext();) {
            PluginHolder stub = it.next();
            if (ZipUtil.containsEntry(inputZip, stub.getDirectory().getName()))
                toDelete.add(stub.getDirectory());
        }

        // stop and unload all plugins, to be repopulated
        shutdown();

        for (Object dir : toDelete)
            FileUtils.deleteDirectory((File) dir);
        ZipUtil.unpack(inputZip, directory);
        // repopulate
        init(directory.getCanonicalPath());
        return plugins.size();
    }

    /**
     * exports zipped plugin structures
     *
     * @param names
     * @return File with archive of plugin configurations
     * @throws IOException
     */
    @SneakyThrows
    public File exportPlugins(List names) {
        // Names that match no loaded plugin are skipped. The base directory is copied through
        // PluginDirFilter into a temp folder named after the current time, and that folder is
        // zipped into a temp file marked for deletion on exit. The temp folder is removed in every
        // case, while the zip file is returned.
        File tmpDir = null;
        final File temp = FileUtils.getTempDirectory();
        if (!temp.exists())
            throw new FileNotFoundException("no temp directory on this host");
        List dirs = Lists.newArrayList();
        for (String name : (List<String>) names) {
            PluginHolder holder = findByName(name);
            if (holder != null)
                dirs.add(holder.getDirectory());
        }

        try {
            tmpDir =
                new File(String.format("%s%s%s", temp.getCanonicalPath(),
                    File.separator,
                    System.currentTimeMillis()));
            FileUtils.forceMkdir(tmpDir);
            FileUtils.copyDirectory(new File(directory), tmpDir,
                new PluginDirFilter(this, dirs));

            File tmpZip = File.createTempFile("lfs-", "-plugins");
            tmpZip.deleteOnExit();

            // When nothing was copied, an empty archive is written directly instead of being
            // packed from the folder.
            if (FileUtils.isEmptyDirectory(tmpDir)) {
                ZipOutputStream zos =
                    new ZipOutputStream(new FileOutputStream(tmpZip));
                zos.close();
            } else
                ZipUtil.pack(tmpDir, tmpZip);
            return tmpZip;
        } catch (Exception e) {
            FileUtils.deleteQuietly(tmpDir);
            throw e;
        } finally {
            FileUtils.deleteQuietly(tmpDir);
        }
    }

    /**
     * @return true after {@link #init(String)}
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * installs plugin from a file which is expected to be a jar or zip
     * archive.
     *
     * @param file
     * @return plugin instance or null
     */
    public LogFacesPlugin install(File file) {
        // A .zip file is unpacked into a new numbered folder, and any other file goes through
        // installFiles as a one-element list.
        if (file.getName().endsWith(".zip"))
            return unpackAndLoad(nextId(), file);
        return installFiles(Lists.newArrayList(file));
    }

    /**
     * installs plugins from the list which is expected to be jars or zip
     * archive.
     *
     * @param files
     * @return plugin instance or null
     */
    public LogFacesPlugin installFiles(List files) {
        if (!initialized)
            throw new IllegalStateException("not initialized");
        // The id is taken before any files are copied, so the new folder is named after it.
        int id = nextId();
        if (files.size() == 1 && ((File) files.get(0)).getName().endsWith(".zip"))
            return unpackAndLoad(id, (File) files.get(0));

        return loadFiles(id, files);
    }

    /**
     * removePlugin terminates the old plugin and deletes its folder, and then the new files are
     * loaded into a folder with the same id.
     */
    public LogFacesPlugin replace(int pluginId, List files) {
        PluginHolder holder = removePlugin(pluginId);
        if (holder == null)
            throw new IllegalStateException("no plugin to replace");
        holder.terminate(true);
        return loadFiles(holder.getId(), files);
    }

    /**
     * return plugin by id and remove it
     *
     * @param id
     * @return
     */
    public PluginHolder removePlugin(int id) {
        if (!initialized)
            throw new IllegalStateException("not initialized");
        // The int id is boxed to Integer, matching the keys that put stores. A plugin found here
        // is unloaded and has its folder deleted.
        PluginHolder stub = (PluginHolder) plugins.remove(id);
        if (stub != null)
            stub.terminate(true);
        return stub;
    }

    /**
     * reloads plugin from its directory.
     *
     * @param id
     * @return plugin definition
     */
    public PluginHolder reload(int id) {
        if (!initialized)
            throw new IllegalStateException("not initialized");

        // A loaded plugin is unloaded without deleting its files and is then read back from its
        // folder. An unknown id is loaded from base/id, which throws if that folder is not a valid
        // plugin.
        PluginHolder stub = (PluginHolder) plugins.remove(id);
        if (stub != null) {
            stub.terminate(false);
            return loadDirectory(stub.getDirectory());
        }
        return loadDirectory(new File(String.format("%s%s%d", directory, File.separator, id)));
    }

    /**
     * returns loaded plugin by id
     *
     * @param id
     * @return plugin instance
     */
    public LogFacesPlugin getPlugin(int id) {
        // Returns the inner plugin instance, not its holder, or null if the id is unknown or init
        // has not run.
        if (!initialized)
            return null;
        PluginHolder stub = (PluginHolder) plugins.get(id);
        return stub != null ? stub.getPlugin() : null;
    }

    /**
     * Returns the first match in ascending id order. The name must be non-null, since it is the
     * receiver of equals.
     */
    public PluginHolder findByName(String name) {
        if (!initialized)
            return null;
        for (PluginHolder stub : (Collection<PluginHolder>) plugins.values())
            if (name.equals(stub.getName()))
                return stub;
        return null;
    }

    public PluginHolder getEntry(int id) {
        return initialized ? (PluginHolder) plugins.get(id) : null;
    }

    public List getPlugins() {
        // Returns a copy, so callers can't change the map through it.
        return Lists.newArrayList(plugins.values());
    }

    /**
     * Deletes every plugin folder and empties the map, but leaves the manager marked as
     * initialized.
     */
    public void removeAll() {
        for (PluginHolder stub : (Collection<PluginHolder>) plugins.values())
            stub.terminate(true);
        plugins.clear();
    }

    /**
     * Steps run in order: create the folder, unpack, load, validate, register. Once the holder
     * exists, any failure deletes its folder, and the exception is rethrown. The result of
     * validate is not inspected, so only an exception from it stops the install.
     */
    @SneakyThrows
    private LogFacesPlugin unpackAndLoad(int id, File file) {
        File pluginDir =
            new File(String.format("%s%s%d", directory, File.separator, id));
        PluginHolder holder = null;
        try {
            FileUtils.forceMkdir(pluginDir);
            ZipUtil.unpack(file, pluginDir);
            holder = new PluginHolder(pluginDir);
            holder.initialize();

            // make sure it's a valid plugin
            holder.validate(null);

            // last step
            register(holder);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            if (holder != null)
                holder.terminate(true);
            throw e;
        }
        return holder.getPlugin();
    }

    /**
     * Each given file is copied flat into the new numbered folder, without keeping file dates, and
     * then loaded the same way as an unpacked archive.
     */
    @SneakyThrows
    private LogFacesPlugin loadFiles(int id, List files) {
        File pluginDir =
            new File(String.format("%s%s%d", directory, File.separator, id));
        PluginHolder holder = null;
        try {
            FileUtils.forceMkdir(pluginDir);
            for (Object f : files) {
                File file = (File) f;
                FileUtils.copyFileToDirectory(file, pluginDir, false);
            }
            holder = new PluginHolder(pluginDir);
            holder.initialize();

            // make sure it's a valid plugin
            holder.validate(null);

            // last step
            register(holder);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            if (holder != null)
                holder.terminate(true);
            throw e;
        }
        return holder.getPlugin();
    }

    /**
     * If a plugin with the same name is loaded, the old one is removed and its folder deleted, the
     * new plugin is moved into the old folder and takes over the old id, and its own new folder is
     * deleted. For example, when "alerts" is loaded as id 2 and installed again as id 5, it ends
     * up in folder 2 as id 2, and folder 5 is removed.
     */
    private void register(PluginHolder holder) {
        PluginHolder stub = findByName(holder.getName());
        if (stub != null) {
            File newDir = holder.getDirectory();
            removePlugin(stub.getId());
            holder.relocate(stub.getDirectory());
            FileUtils.deleteQuietly(newDir);
        }
        plugins.put(holder.getId(), holder);
    }

    /**
     * The next id is the highest key plus one, so gaps are never reused: keys 1, 3, 7 give 8, and
     * an empty map gives 1.
     */
    private int nextId() {
        if (plugins.isEmpty())
            return 1;

        List ids = Lists.newArrayList(plugins.keySet());
        return (int) ids.get(ids.size() - 1) + 1;
    }

    /**
     * A holder whose id is already in the map replaces the existing entry.
     */
    private PluginHolder loadDirectory(File dir) {
        final PluginHolder stub = new PluginHolder(dir);
        stub.initialize();
        plugins.put(stub.getId(), stub);
        return stub;
    }

    /**
     * Errors during the walk are logged, and whatever was collected up to that point is returned.
     */
    public List scanDirectories() {
        ArrayList out = Lists.newArrayList();
        try {
            Path base = Paths.get(directory);
            Files.walkFileTree(base, new PluginDirVisitor(this, base, out));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return out;
    }
}
