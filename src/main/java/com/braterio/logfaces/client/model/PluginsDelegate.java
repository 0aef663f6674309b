/*
 * Lazily created singleton that keeps the workspace's plugin list, a name-keyed map of PluginVO,
 * in step with PluginManager and with a per-workspace plugin directory under the Eclipse
 * configuration location. load rebuilds the map from the "plugins" memento child and then calls
 * init, which restarts the manager on the current workspace's directory and reconciles the two
 * lists. importPlugins, addPlugin and remove change the manager and the map together. The instance
 * listens on LfsEventBus and deletes a workspace's plugin directory when that workspace is
 * removed.
 */
package com.braterio.logfaces.client.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.client.Persistent;
import com.braterio.logfaces.client.WorkspaceHolder;
import com.braterio.logfaces.client.jobs.SyncPluginsJob;
import com.braterio.logfaces.client.types.LfcEvent;
import com.braterio.logfaces.server.core.LogFacesPlugin;
import com.braterio.logfaces.server.pivot.PluginInstance;
import com.braterio.logfaces.server.pivot.PluginManager;
import com.braterio.logfaces.server.util.LfsEventBus;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IMemento;

public class PluginsDelegate extends ContextElement implements Persistent {

	private static PluginsDelegate instance;
	private PluginManager pm;
	private Map<String, PluginVO> plugins;
	private String ROOT_DIR = "com.braterio.logfaces.plugins";
	private static Logger log = LogManager.getLogger(PluginsDelegate.class);

	public static PluginsDelegate getInstance() {
		if(instance == null) {
			instance = new PluginsDelegate();
		}
		return instance;
	}
	
	private PluginsDelegate() {
		LfsEventBus.getInstance().register(this);
		// A TreeMap keeps the names sorted, so getWorkspacePlugins, getWorkspacePluginNames and
		// save all list plugins in name order.
		plugins = Maps.newTreeMap();
		pm = PluginManager.getInstance();
	}
	
	@Override
	public void load(IMemento memento) {
		plugins = Maps.newTreeMap();
		IMemento root = memento.getChild("plugins");
		if(root != null) {
			for(IMemento m : root.getChildren("plugin")) {
				// Each PluginVO looks up its plugin before init restarts the manager.
				// PluginVO.getPlugin repeats the lookup when asked.
				store(new PluginVO(m));
			}
		}
		init();
	}

	@Override
	public void save(IMemento memento) {
		IMemento root =  memento.createChild("plugins");
		for(PluginVO plugin : plugins.values()) {
			plugin.save(root);
		}
	}

	@Override
	public String getName() {
		return "";
	}

	@Override
	public ContextElement getParent() {
		return null;
	}

	@Override
	protected void fireContextChanged() {
	}
	
	@Subscribe
	public void handleLfcEvent(LfcEvent event) {
		switch (event.getType()) {
		case WORKSPACE_REMOVED:
			// The event context's string form is taken as the workspace name. deleteQuietly
			// reports no failure.
			String name = event.getContext().toString();
			File dir = getHome(name);
			FileUtils.deleteQuietly(dir);
			break;
		default:
			break;
		}
	}
	
	public List<PluginVO> getWorkspacePlugins() {
		return Lists.newArrayList(plugins.values());
	}

	public List<String> getWorkspacePluginNames() {
		List<String> list = Lists.newArrayList();
		for(PluginVO pvo : plugins.values()) {
			list.add(pvo.getName());
		}
		return list;
	}
	
	public int importPlugins(File archive) throws Exception {
		// After the archive is unpacked into the current workspace's directory, the map is rebuilt
		// from the manager's plugins. Earlier entries and their saved argument values are dropped,
		// and each argument restarts as an empty string.
		int imported = pm.importArchive(archive, getHome());
		plugins.clear();
		for(PluginInstance holder : pm.getPlugins()) {
			store(new PluginVO(holder));
		}
		return imported;
	}

	public LogFacesPlugin addPlugin(List<File> files) throws Exception{
		LogFacesPlugin plugin = pm.installFiles(files);
		// Stores the installed plugin under its name, replacing any entry of that name along with
		// its argument values.
		store(new PluginVO(pm.findByName(plugin.getName())));
		return plugin;
	}
	
	public List<PluginInstance> getPlugins() {
		return pm.getPlugins();
	}
	
	public boolean hasPlugin(String name) {
		if(pm.findByName(name) != null) {
			return true;
		}
		return false;
	}
	
	public LogFacesPlugin getPlugin(String name) {
		PluginInstance holder = pm.findByName(name); 
		return (holder != null ? holder.getPlugin() : null);
	}
	
	public void store(PluginVO plugin) {
		plugins.put(plugin.getName(), plugin);
	}
	
	public void remove(PluginVO plugin) {
		// The entry leaves the map even when the manager no longer knows the name.
		plugins.remove(plugin.getName());
		PluginInstance holder = pm.findByName(plugin.getName());
		if(holder != null) {
			pm.remove(holder.getId());
		}
	}

	private File getHome() {
		return getHome(WorkspaceHolder.getInstance().getCurrentWorkspace().getName());
	}
	
	private File getHome(String wsName) {
		// For example, a configuration path of /cfg and a workspace named ws1 on a system using
		// "/" give /cfg/com.braterio.logfaces.plugins/ws1.
		String home = String.format("%s%s%s%s%s",
			Platform.getConfigurationLocation().getURL().getPath(),
			File.separator,
			ROOT_DIR,
			File.separator,
			wsName);
		return new File(home); 
	}

	private void init() {
		try {
			// A running manager is terminated first so it can be initialized on the current
			// workspace's directory. Any exception is only logged, and the map stays as loaded.
			if(pm.isInitialized()) {
				pm.terminate();
			}
			File home = getHome();
			pm.initialize(home.getCanonicalPath());
			synchronize();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	private void synchronize() {
		boolean reload = false;
		// Nothing changes when both lists have the same size and every mapped name is found in the
		// manager. Otherwise, for example with two saved names but one installed plugin, the
		// manager is emptied and the saved names are handed to a SyncPluginsJob. The map is
		// cleared before the job runs.
		if(plugins.size() == pm.getPlugins().size()) {
			for(PluginVO pvo : plugins.values()) {
				if(pm.findByName(pvo.getName()) == null) {
					reload = true;
					break;
				}
			}
			if(!reload) {
				return;
			}
		}
		pm.removeAll();
		SyncPluginsJob job = new SyncPluginsJob(Lists.newArrayList(plugins.keySet()));
		plugins.clear();
		job.setUser(false);
		job.schedule();
	}
}
