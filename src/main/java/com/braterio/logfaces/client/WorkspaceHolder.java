/*
 * Keeps the registry of workspaces found in the platform configuration directory and tracks which
 * one is current. The lazily created singleton scans for workspace files, creating a default one
 * when none exist, and prepares support files and an emptied temp directory. initialize() then
 * switches to the workspace named in preferences. switchTo saves the outgoing workspace and
 * schedules a job that loads the incoming one. Workspace names map to files through getFileName,
 * and getNames reverses that mapping by walking the directory.
 */
package com.braterio.logfaces.client;

import com.google.common.collect.Sets;
import com.braterio.logfaces.client.jobs.LoadWorkspaceJob;
import com.braterio.logfaces.client.types.LfcEvent;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.util.LfsEventBus;
import com.braterio.logfaces.server.receivers.Patterns;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class WorkspaceHolder {

	private static WorkspaceHolder instance;
	private Workspace currentWorkspace;
	private IEclipsePreferences prefs;
	private String root;
	private File tempDir; 
	private String DEFAULT_WORKSPACE_FILE_NAME = "workspace.xml";
	private String DEFAULT_WORKSPACE_RESOURCE = "default-workspace.xml";	
	private String WORKSPACE_PREFIX = "workspace-";
	/**
	 * Keyed by workspace name; filled from getNames() at construction and by createNew,
	 * addWorkspace and importNew.
	 */
	private Map<String, Workspace> workspaces;
	/**
	 * Set by initialize(); until then switchTo never saves the outgoing workspace.
	 */
	private boolean initialized;

	private static final Logger log = LogManager.getLogger(WorkspaceHolder.class);

	private WorkspaceHolder() {
		
		// root is the configuration directory path; workspace files, support files and the temp
		// directory all sit directly under it.
		this.root = Platform.getConfigurationLocation().getURL().getPath();
		this.prefs = Application.getPrefs();
		
		this.workspaces = new HashMap<>();
		try {
			for (String name : getNames()) {
				this.workspaces.put(name, new Workspace(name, getFileName(name)));
			}
			
			// With no workspace files at all, a default one is created from the bundled resource.
			if (this.workspaces.size() == 0)
				createNew("My workspace", "localhost", 8050, "", "", false, false);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		try {
			// The bundled patterns file is copied out only when absent, so edits to the copy
			// survive later starts.
			File pfile = new File(String.format("%s%spatterns.properties", this.root, File.separator));
			if (!pfile.exists()) {
				FileUtils.copyInputStreamToFile(getClass().getResourceAsStream("patterns.properties"), pfile);
			}
			Patterns.makeInstance(pfile.getPath());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		try {
			File pfile = new File(String.format("%s%sdialogs.xml", this.root, File.separator));
			if (!pfile.exists()) {
				FileUtils.copyInputStreamToFile(getClass().getResourceAsStream("dialogs.xml"), pfile);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}	
		
		try {
			// The temp directory is created if needed and emptied each time the holder is
			// constructed.
			tempDir = new File(this.root + File.separator + "temp");
			tempDir.mkdir();
			FileUtils.cleanDirectory(tempDir);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		
	}

	public static WorkspaceHolder getInstance() {
		if (instance == null) {
			instance = new WorkspaceHolder();
		}
		return instance;
	}
	
	public void initialize() throws Exception {
		// switchTo runs before initialized is set, so this first switch never saves over a
		// workspace file.
		String current = this.prefs.get("lfs_workspace_name", "My workspace");
		switchTo(current);
		this.initialized = true;
	}	
	

	public Workspace addWorkspace(File file) throws Exception {
		// The file name, extension included, is only a fallback. The constructor replaces it with
		// a non-blank name attribute from the file, and the map key is read afterwards.
		Workspace ws = new Workspace(file.getName() , file.getCanonicalPath());
		workspaces.put(ws.getName(), ws);
		return ws;
	}

	public Workspace getCurrentWorkspace() {
		return currentWorkspace;
	}

	public void setCurrentWorkspace(Workspace ws) {
		this.currentWorkspace = ws;
		// Recording the name lets initialize() select this workspace on the next start.
		this.prefs.put("lfs_workspace_name", currentWorkspace.getName());
	}

	public Workspace getWorkspace(String name) {
		return this.workspaces.get(name);
	}
	
	public String getTempDirectoryName() {
		return tempDir.getPath();
	}
	
	public void save() throws Exception {
		if (currentWorkspace != null)
			this.currentWorkspace.save(true);
	}
	
	
	public void saveAs(String name) throws Exception {
		if (this.currentWorkspace != null)
			this.currentWorkspace.saveAs(name, getFileName(name), true);
	}

	/**
	 * A duplicate starts as an export of the current workspace without credentials; otherwise the
	 * file is copied from the bundled default. The new server and login values are then set on the
	 * loaded object, and only a duplicate writes them back to the file, this time with
	 * credentials.
	 */
	public void createNew(String name, String host, int port, 
			String user, String password, boolean ssl, boolean duplicate) throws Exception {
		
		String fileName = getFileName(name);
		File file = new File(fileName);

		if (duplicate && this.currentWorkspace != null) {
			this.currentWorkspace.export(file, false);
		} else {
			FileUtils.copyInputStreamToFile(getClass().getResourceAsStream(DEFAULT_WORKSPACE_RESOURCE), file);
		}
		Workspace workspace = new Workspace(name, file.getCanonicalPath());
		workspace.setName(name);
		workspace.setServerHost(host);
		workspace.setServerPort(port);
		workspace.setSsl(ssl);
		workspace.setUserName(user);
		workspace.setPassword(password);
		
		if (duplicate)
			workspace.export(file, true);
			
		this.workspaces.put(name, workspace);
		
	}
	
	public void importNew(String name, String infile) throws Exception {
		importNew(name, new FileInputStream(new File(infile)));
	}

	/**
	 * Copies the stream line by line, ending each line with Utils.LINE_SEPARATOR, and closes both
	 * ends even on failure. It then registers the workspace and makes it current.
	 */
	public void importNew(String name, InputStream is) throws Exception {
		
		String wsfile = getFileName(name);
		
		BufferedReader reader = null;
		Writer writer = null;
		try {
			reader = new BufferedReader(new InputStreamReader(is));
			writer = new FileWriter(new File(wsfile));
			String line = null;
			while ((line = reader.readLine()) != null) {
				writer.write(line);
				writer.write(Utils.LINE_SEPARATOR);
			}
			writer.flush();
		} catch (Exception e) {
			throw e;
		} finally {
			IOUtils.closeQuietly(reader);
			IOUtils.closeQuietly(writer);
		}
		
		workspaces.put(name, new Workspace(name, wsfile));
		switchTo(name);
	}

	public void export(File file) throws Exception {
		this.currentWorkspace.export(file, true);
	}

	public void switchTo(String name) throws Exception {
		
		// The outgoing workspace is saved only after initialize() and only when switching to a
		// different name.
		if (this.currentWorkspace != null && this.initialized && 
				!this.currentWorkspace.getName().equals(name))
			this.currentWorkspace.save(true);
		
		// An unknown name leaves currentWorkspace null, and the load job receives that null.
		this.currentWorkspace = workspaces.get(name);
		
		LoadWorkspaceJob job = new LoadWorkspaceJob(currentWorkspace);
		job.setUser(true);
		job.schedule();	
	}	
	

	/**
	 * Deletes the file quietly, forgets the entry and announces the removal on the event bus;
	 * currentWorkspace is left as it is.
	 */
	public void remove(String name) {
		String fileName = getFileName(name);
		FileUtils.deleteQuietly(new File(fileName));
		this.workspaces.remove(name);
		
		LfsEventBus.getInstance().post(LfcEvent.workspaceRemoved(name));
	}

	/**
	 * For example, "Prod" maps to root/workspace-Prod.xml, while "My workspace" and null both map
	 * to root/workspace.xml.
	 */
	private String getFileName(String workspaceName) {
		
		if (workspaceName != null) {
			if (workspaceName.equals("My workspace")) {
				return this.root + File.separator + this.DEFAULT_WORKSPACE_FILE_NAME;
			} else {
				return this.root + File.separator + this.WORKSPACE_PREFIX + workspaceName + ".xml";
			}
		}
		
		return this.root + File.separator + this.DEFAULT_WORKSPACE_FILE_NAME;
	}


	public Collection<String> getNames() {
		// The default workspace.xml has no workspace- prefix, so the filter skips it and list()
		// adds it explicitly. The tree set sorts the names and drops duplicates.
		IOFileFilter filter1 = FileFilterUtils.prefixFileFilter(this.WORKSPACE_PREFIX);
		IOFileFilter filter2 = FileFilterUtils.suffixFileFilter(".xml");
		WorkspaceWalker walker = new WorkspaceWalker(new AndFileFilter(filter1, filter2));
		return Sets.newTreeSet(walker.list());
	}


	class WorkspaceWalker extends DirectoryWalker {

		WorkspaceWalker(IOFileFilter filter) {
			// A depth limit of 1 keeps the walk to the top level of the configuration directory.
			super(filter, 1);
		}

		public List<String> list() {
			List<String> names = new ArrayList<>();
			
			if (new File(getFileName("My workspace")).exists())
				names.add("My workspace");
			
			try {
				walk(new File(root), names);

			} catch (IOException e) {
				e.printStackTrace();
			}
			return names;
		}

		@Override
		protected void handleFile(File file, int depth, Collection results) {
			String name = file.getName();
			
			// strip the prefix and the ".xml" suffix
			int from = WORKSPACE_PREFIX.length();
			// For example, with workspace-Prod.xml, from is 10 and to is 18 - 4 = 14, giving Prod.
			int to = name.length() - 4;
			name = name.substring(from, to);
			
			results.add(name);
		}
	}
}
