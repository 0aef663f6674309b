/*
 * Keeps one shared workspace that stores log perspectives and queries as an XML memento. It reads
 * them into the shared LogPerspectivesModel and QueryModel and writes them back out. initialize
 * has to run first: it sets the configuration file inside the platform configuration location,
 * loads that file if it exists, and recreates the temp directory. save and getTempDirectory rely
 * on the fields that initialize sets. createMemento writes the same "logperspectives" and
 * "queries" children that loadFromFile reads, so the two have to change together.
 */
package com.braterio.logfaces.client;

import com.braterio.logfaces.client.model.ContextElement;
import com.braterio.logfaces.client.model.LogPerspectivesModel;
import com.braterio.logfaces.client.model.PerspectiveVO;
import com.braterio.logfaces.client.model.QueryModel;
import com.braterio.logfaces.client.model.QueryVO;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;

/**
 * Workspace configuration logic.
 */
public class Workspace {
	/**
	 * The single shared instance, created on the first getInstance call.
	 */
	private static Workspace instance;
	/**
	 * Stays null until initialize runs.
	 */
	private File confFile;
	private File tempDir;

	private Workspace() {
		
	}

	public static Workspace getInstance() {
		if (instance == null) {
			instance = new Workspace();
		}
		return instance;
	}
	
	public void initialize() {
		// load workspace
		try {
			// Any exception in this block is printed and swallowed, so a missing or unreadable
			// workspace file leaves both models as they were and the temp-directory step still
			// runs.
			confFile = new File(Platform.getConfigurationLocation().getURL().getPath() + "/workspace.xml");
			System.out.println("Config file: " + confFile.getPath());
			if (confFile.exists()) {
				loadFromFile(confFile);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// temp directory
		try {
			tempDir = new File(Platform.getConfigurationLocation().getURL().getPath() + "/temp");
			// Deleting before creating removes whatever an earlier run left behind, so the temp
			// directory starts out empty.
			deleteDirectory(tempDir.getPath());
			tempDir.mkdir();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getTempDirectory() {
		return tempDir.getPath();
	}
	
	public void save() throws Exception {
		// The memento is built before FileWriter opens and truncates the file, so an exception
		// while building it leaves the existing file untouched.
		XMLMemento mem = createMemento();
		FileWriter fw = new FileWriter(confFile);
		try {
			confFile.createNewFile();
			mem.save(fw);
		} finally {
			fw.close();
		}
	}

	public void saveAs(File file) throws Exception {
		XMLMemento mem = createMemento();
		FileWriter fw = new FileWriter(file);
		try {
			confFile.createNewFile();
			mem.save(fw);
		} finally {
			fw.close();
		}
	}

	public void loadFromFile(File file) throws Exception {
		FileReader reader = new FileReader(file);
		XMLMemento mem;
		try {
			// The reader is closed before either model is touched, so a parse failure throws while
			// both models still hold their old entries.
			mem = XMLMemento.createReadRoot(reader);
		} finally {
			reader.close();
		}
		
		// Both models are cleared and refilled from the file's children in document order, so the
		// loaded file replaces the old entries rather than merging with them.
		LogPerspectivesModel.getInstance().removeAll();
		IMemento[] logChilds = mem.getChild("logperspectives").getChildren("logperspective");
		for (int i = 0; i < logChilds.length; i++) {
			PerspectiveVO lp = new PerspectiveVO(logChilds[i]);
			LogPerspectivesModel.getInstance().addPerspective(lp);
		}
		
		QueryModel.getInstance().removeAll();
		IMemento[] queryChilds = mem.getChild("queries").getChildren("query");
		for (int i = 0; i < queryChilds.length; i++) {
			QueryVO q = new QueryVO(queryChilds[i]);
			QueryModel.getInstance().addQuery(q);
		}
	}
	
	private XMLMemento createMemento() {
		XMLMemento mem = XMLMemento.createWriteRoot("lfs-workspace");
		
		IMemento logperspectives = mem.createChild("logperspectives");
		ContextElement[] logs = LogPerspectivesModel.getInstance().getEntries();
		for (int i = 0; i < logs.length; i++) {
			// The cast requires every model entry to be a PerspectiveVO; any other ContextElement
			// throws ClassCastException.
			PerspectiveVO lp = (PerspectiveVO)logs[i];
			lp.saveState(logperspectives.createChild("logperspective"));
		}

		IMemento queries = mem.createChild("queries");
		ContextElement[] queryEntries = QueryModel.getInstance().getEntries();
		for (int i = 0; i < queryEntries.length; i++) {
			QueryVO q = (QueryVO)queryEntries[i];
			q.saveState(queries.createChild("query"));
		}

		return mem;
	}
	
	/**
	 * Deletes children depth-first and then the directory itself. It returns quietly for a path
	 * that does not exist or is not a directory, and it ignores the boolean results of
	 * File.delete.
	 */
	public static void deleteDirectory(String path) throws Exception {
		File dir = new File(path);
		if(!dir.exists()) {
			return;
		}
		if (!dir.isDirectory()) {
			return;
		}
		String[] files = dir.list();
		for (int i = 0; i < files.length; i++) {
			File f = new File(dir.getPath() + "\\" + files[i]);
			if (f.isDirectory()) {
				deleteDirectory(f.getPath());
			} else {
				f.delete();
			}
		}
		dir.delete();
	}
}
