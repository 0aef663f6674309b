/*
 * Builds two zip archives in the output directory: a server dump (lfs.dump.zip) and a
 * configuration dump (lfs.conf.zip). Both methods stage files in a fresh temporary directory, pack
 * it, and delete it in a finally block, so only the zip remains. The server dump logs a failure at
 * any gathering step and moves on, and fails only if packing fails. The configuration dump aborts
 * if its copies fail. Passwords and XML sections are removed from the staged copies, not from the
 * live files.
 */
package com.braterio.logfaces.server.conf;

import com.braterio.logfaces.server.database.DatabaseManager2;
import com.braterio.logfaces.server.features.LicenseService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.charset.Charset;

import lombok.SneakyThrows;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.zeroturnaround.zip.ZipUtil;

public class ServerDumper {
	private Logger logger = LogManager.getLogger(getClass());

	@SneakyThrows
	public File createServerDump() {
		File env = PathConfig.newTempDir();
		File f = new File(String.format("%s%slfs.dump.zip", PathConfig.getOutputDir(), File.separator));
		env.mkdir();
		try {
			FileUtils.copyDirectory(new File(PathConfig.getDumpSourceDir()), env);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		try {
			FileUtils.write(new File(String.format("%s%slicense.txt", env, File.separator)), LicenseService.getInstance().getLicenseContent(),
					Charset.defaultCharset());
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		// env
		try {
			String envFn = PathConfig.getEnvironmentFile();
			PropertiesConfiguration pc = new PropertiesConfiguration();
			try (FileReader reader = new FileReader(envFn)) {
				pc.read(reader);
			}
			// The copy written to the dump gets these two password keys set empty; setProperty
			// adds them even if the source file lacked them.
			pc.setProperty("com.braterio.logfaces.security.trustPass", "");
			pc.setProperty("com.braterio.logfaces.security.keyPass", "");
			// Unlike the two keys above, this one is blanked only when present, so it is not added
			// to a file that never had it.
			if (pc.containsKey("javax.net.ssl.trustStorePassword")) {
				pc.setProperty("javax.net.ssl.trustStorePassword", "");
			}
			String fn = String.format("%s%s%s", env, File.separator, "environment.properties");
			try (FileWriter writer = new FileWriter(new File(fn))) {
				pc.write(writer);
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		try {
			ServerConfig.getInstance().exportConfig(env, false);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		try {
			DatabaseManager2.getInstance().getStorage().exportConfig(env, false);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
		// others
		copyToDirectory(new File(PathConfig.getFirstDumpFile()), env);
		copyToDirectory(new File(PathConfig.getSecondDumpFile()), env);
		copyToDirectory(new File(PathConfig.getThirdDumpFile()), env);
		copyToDirectory(new File(PathConfig.getFourthDumpFile()), env);
		copyToDirectory(new File(PathConfig.getFifthDumpFile()), env);
		try {
			ZipUtil.pack(env, f);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			// Only a packing failure stops the dump; the original cause goes to the log, and the
			// finally block still removes the staging directory.
			throw new Exception("Server dump faild, see internal log for more details");
		} finally {
			FileUtils.deleteQuietly(env);
		}
		return f;
	}

	@SneakyThrows
	public File createConfigDump() {
		File base = PathConfig.newTempDir();
		File f = new File(String.format("%s%slfs.conf.zip", PathConfig.getOutputDir(), File.separator));
		base.mkdir();
		File env = new File(String.format("%s%s%s", base.getCanonicalPath(), File.separator, "conf"));
		env.mkdirs();
		try {
			// main folder
			FileUtils.copyDirectory(new File(PathConfig.getConfDir()), env);
			// plugin folder
			File env2 = new File(String.format("%s%s%s", base.getCanonicalPath(), File.separator, "plugins"));
			env2.mkdirs();
			FileUtils.copyDirectory(new File(PathConfig.getPluginsDir()), env2);
		} catch (Exception ex) {
			// A failed copy leaves nothing behind: the staging base is removed and the original
			// exception is rethrown, before the XML filter runs.
			FileUtils.deleteQuietly(base);
			throw ex;
		}
		// filter Xml
		try {
			String fn = String.format("%s%slfs.xml", env.getCanonicalPath(), File.separator);
			SAXReader saxReader = new SAXReader();
			// do not resolve external entities
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document document = saxReader.read(new FileInputStream(fn));
			Element e = document.getRootElement();
			// Removes the first child named pairs, then triggers, then reports, from the staged
			// lfs.xml only; a missing element is skipped.
			Element n = (Element) e.selectSingleNode("pairs");
			if (n != null) {
				e.remove(n);
			}
			n = (Element) e.selectSingleNode("triggers");
			if (n != null) {
				e.remove(n);
			}
			n = (Element) e.selectSingleNode("reports");
			if (n != null) {
				e.remove(n);
			}
			// Overwrites the staged lfs.xml in pretty-printed form, so the zip holds the filtered
			// copy.
			XMLWriter xmlWriter = new XMLWriter(new FileWriter(fn), OutputFormat.createPrettyPrint());
			xmlWriter.write(document);
			xmlWriter.flush();
			xmlWriter.close();
			// pack output
			ZipUtil.pack(base, f);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new Exception("Server dump faild, see internal log for more details");
		} finally {
			// delete basic
			FileUtils.deleteQuietly(base);
		}
		return f;
	}

	/**
	 * Logs and swallows any copy failure, so a missing dump file leaves the server dump without
	 * that file rather than failing it.
	 */
	public void copyToDirectory(File f, File env) {
		try {
			FileUtils.copyFileToDirectory(f, env);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}

}
