/*
 * Keeps shared workspace XML files in the workspaces directory, which the constructor creates,
 * behind a single instance created lazily on first use. saveWorkspace copies a stream into a named
 * file and refuses to replace an existing file unless overwrite is set; openWorkspace returns a
 * stream over it, and listWorkspaces returns the file names. Every name passes through
 * workspaceFile, which rejects names that resolve to the directory itself or outside it.
 */
package com.braterio.logfaces.server;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.util.FileLister;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WorkspaceStore {
	private Logger log = LogManager.getLogger(getClass());
	private static WorkspaceStore instance;
	private String workspaceDirectory;

	private WorkspaceStore() {
		workspaceDirectory = EnvironmentPaths.getWorkspacesDir();
		new File(workspaceDirectory).mkdirs();
	}

	public static WorkspaceStore getInstance() {
		if (instance == null)
			instance = new WorkspaceStore();
		return instance;
	}

	public List listWorkspaces() {
		try {
			return new FileLister().listNames(workspaceDirectory);
		}
		catch (Exception e) {
			// the lister may throw IOException without declaring it
			if (e instanceof IOException)
				return Lists.newArrayList();
			// The try block declares no checked exception, so this rethrow of any non-IOException
			// compiles without a throws clause.
			throw e;
		}
	}

	/**
	 * Save a workspace file.
	 * @param name workspace name
	 * @param xmlStream workspace xml content
	 * @param overwrite replace an existing workspace file
	 */
	public void saveWorkspace(String name, InputStream xmlStream, boolean overwrite) {
		try {
			File f = workspaceFile(name);
			if (f.exists() && !overwrite)
				throw new IOException("workspace file already exists, inforce overwrite to replace it");
			try (FileWriter out = new FileWriter(f);
				BufferedReader in = new BufferedReader(new InputStreamReader(xmlStream))) {
				String line = null;
				String lineSep = System.getProperty("line.separator");

				// readLine strips line terminators and each line is written back with the platform
				// separator, so "a\r\nb" is saved as "a", separator, "b", separator.
				while ((line = in.readLine()) != null)
					out.write(line + lineSep);
				out.flush();
			}
			log.trace("saved shared workspace: {}", f);
		}
		catch (Throwable t) {throw rethrow(t);}
	}

	public InputStream openWorkspace(String name) {
		try {
			File f = workspaceFile(name);
			if (!f.exists())
				throw new Exception(String.format("there is no such workspace %s", name));
			return new FileInputStream(f);
		}
		catch (Throwable t) {throw rethrow(t);}
	}

	private File workspaceFile(String name) throws IOException {
		File base = new File(workspaceDirectory).getCanonicalFile();
		File f = new File(String.format("%s%s%s", workspaceDirectory, File.separator, name));
		File canonical = f.getCanonicalFile();
		// Canonical paths resolve ".." and links: "team.xml" resolves inside the base and passes,
		// "../x" resolves outside it, and "." resolves to the base itself, so both are rejected.
		// The non-canonical file is what gets returned.
		if (canonical.equals(base) || !canonical.toPath().startsWith(base.toPath()))
			throw new IOException(String.format("invalid workspace name %s", name));
		return f;
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
