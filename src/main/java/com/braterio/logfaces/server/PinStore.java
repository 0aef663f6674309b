/*
 * Keeps pin queries as files in the pins directory, one per pin id, behind a single instance
 * created lazily on first use. savePin writes the XML for an id, listPins returns the text of
 * every file read as UTF-8, and deletePin removes one pin file or, for a null id, the whole
 * directory.
 */
package com.braterio.logfaces.server;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.util.FileLister;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PinStore {
	private Logger log = LogManager.getLogger(getClass());
	private static PinStore instance;
	private String pinDirectory;

	public static PinStore getInstance() {
		if (instance == null)
			instance = new PinStore();
		return instance;
	}

	private PinStore() {
		pinDirectory = EnvironmentPaths.getPinsDir();
	}

	public List listPins() {
		try {
			List l = Lists.newArrayList();
			for (File f : (List<File>) new FileLister().listFiles(pinDirectory))
				l.add(FileUtils.readFileToString(f, StandardCharsets.UTF_8));
			return l;
		}
		catch (Throwable t) {throw rethrow(t);}
	}

	public void savePin(String pid, String xml) {
		// Creating the directory first lets the first save work even when no pin has existed yet.
		new File(pinDirectory).mkdirs();
		Writer out = null;
		try {
			out = new FileWriter(EnvironmentPaths.getPinFile(pid));
			IOUtils.write(xml, out);
			out.flush();
			out.close();
			log.trace("added or updated pin query {}", pid);
		}
		catch (Throwable t) {throw rethrow(t);}
		finally {IOUtils.closeQuietly(out);}
	}

	public void deletePin(String id) {
		try {
			log.trace("removing '{}'", id == null ? "all pins" : id);
			// forceDelete also removes a whole directory; an IOException is only logged as a
			// warning, so callers carry on as if the delete had worked.
			FileUtils.forceDelete(new File(id == null ? pinDirectory : EnvironmentPaths.getPinFile(id)));
		}
		catch (IOException e) {
			log.warn("unable to remove pin file, {}", e.getMessage());
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
