/*
 * Builds diagnostic zip archives of the server's state in a throwaway folder that is deleted at
 * the end. createServerDump gathers the log directory, license text, environment properties with
 * passwords blanked, an exported configuration, a database export and several settings files, then
 * packs them. Each gathering step logs its own failure and carries on, so a partial dump still
 * ships and only packing fails the call. createConfigDump copies the conf and plugins directories,
 * strips three sections from the copied lfs.xml and packs that. Each call writes its zip to a
 * fixed path in the temp directory.
 */
package com.braterio.logfaces.server.conf;

import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.license.LicenseManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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

	/**
	 * SneakyThrows lets the checked exceptions thrown here, including the final generic Exception,
	 * leave without a throws clause.
	 */
	@SneakyThrows
	public File createServerDump() {

		// The returned path becomes a directory through mkdir below; the zip goes beside it in the
		// temp directory, outside the folder that gets packed.
		File tempDir = EnvironmentPaths.createTempFile();
		File zipped = new File(String.format("%s%slfs.dump.zip", EnvironmentPaths.getTempDir(), File.separator));
		tempDir.mkdir();

		// copy log dir
		try {
			if (new File(EnvironmentPaths.getLogDir()).exists()) {
				// Copies the log directory's contents into the dump root, not into a subfolder; a
				// missing log directory is skipped without a warning.
				FileUtils.copyDirectory(new File(EnvironmentPaths.getLogDir()), tempDir);
			}
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}

		// write license
		try {
			FileUtils.write(new File(String.format("%s%slicense.txt", tempDir, File.separator)),
					LicenseManager.getInstance().getLicenseInfo(), Charset.defaultCharset());
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}

		// write environment.properties with passwords cleared
		try {
			String environmentFile = EnvironmentPaths.getEnvironmentFile();
			PropertiesConfiguration configuration = new PropertiesConfiguration();
			try (FileReader environmentReader = new FileReader(environmentFile)) {
				configuration.read(environmentReader);
			}

			// These two keys are set to empty whether or not the file had them, so the copy always
			// carries them blank; the trust store password below is only cleared when present.
			configuration.setProperty("com.braterio.logfaces.security.trustPass", "");
			configuration.setProperty("com.braterio.logfaces.security.keyPass", "");

			if (configuration.containsKey("javax.net.ssl.trustStorePassword")) {
				configuration.setProperty("javax.net.ssl.trustStorePassword", "");
			}

			String internalPath = String.format("%s%s%s", tempDir, File.separator, "environment.properties");
			// Only the copy in the dump folder is written; the live environment file is read but
			// never changed.
			try (FileWriter environmentWriter = new FileWriter(new File(internalPath))) {
				configuration.write(environmentWriter);
			}
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}

		// write configuration
		try {
			ConfigManager.getInstance().exportConfig(tempDir, false);
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}

		// export database
		try {
			// With no available store the dump simply has no database export and nothing is
			// logged.
			if (DatabaseManager.getInstance().isAvailable()) {
				DatabaseManager.getInstance().getStore().export(tempDir, false);
			}
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}

		// write patterns
		copyToDirectory(new File(EnvironmentPaths.getPatternsFile()), tempDir);

		// write hub
		copyToDirectory(new File(EnvironmentPaths.getHubPropertiesFile()), tempDir);

		// write log4j
		copyToDirectory(new File(EnvironmentPaths.getLog4j2XmlFile()), tempDir);

		// write jobs
		copyToDirectory(new File(EnvironmentPaths.getJobsFile()), tempDir);

		// write maintenance
		copyToDirectory(new File(EnvironmentPaths.getMaintenanceSqlFile()), tempDir);

		try {
			ZipUtil.pack(tempDir, zipped);
			return zipped;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// The cause goes only to the internal log; callers see the generic message.
			throw new Exception("Server dump faild, see internal log for more details");
		} finally {
			// Runs on success and failure alike; the zip survives because it lives outside the
			// deleted folder.
			FileUtils.deleteQuietly(tempDir);
		}
	}

	// conf and plugins dirs, with pairs, triggers and reports removed from lfs.xml
	@SneakyThrows
	public File createConfigDump() {

		File tempDir = EnvironmentPaths.createTempFile();
		File zipped = new File(String.format("%s%slfs.conf.zip", EnvironmentPaths.getTempDir(), File.separator));

		tempDir.mkdir();

		// copy conf dir
		File confDir;
		try {
			confDir = new File(String.format("%s%s%s", tempDir.getCanonicalPath(), File.separator, "conf"));
			confDir.mkdirs();
			FileUtils.copyDirectory(new File(EnvironmentPaths.getConfDir()), confDir);

			// copy plugins dir
			File pluginDir = new File(String.format("%s%s%s", tempDir.getCanonicalPath(), File.separator, "plugins"));
			pluginDir.mkdirs();
			FileUtils.copyDirectory(new File(EnvironmentPaths.getPluginsDir()), pluginDir);
		} catch (Exception e) {
			// Unlike the server dump, a failed copy here aborts the whole call after removing the
			// work folder.
			FileUtils.deleteQuietly(tempDir);
			throw e;
		}

		try {

			String lfsXmlPath = String.format("%s%slfs.xml", confDir.getCanonicalPath(), File.separator);
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document document = reader.read(new FileInputStream(lfsXmlPath));

			Element rootElement = document.getRootElement();

			// For each of the three names only the first matching direct child of the root is
			// removed.
			Element pairings = (Element) rootElement.selectSingleNode("pairs");
			if (pairings != null) {
				rootElement.remove(pairings);
			}

			Element triggers = (Element) rootElement.selectSingleNode("triggers");
			if (triggers != null) {
				rootElement.remove(triggers);
			}

			Element reports = (Element) rootElement.selectSingleNode("reports");
			if (reports != null) {
				rootElement.remove(reports);
			}

			// Overwrites the copied lfs.xml in the work folder, leaving the live conf file
			// untouched.
			XMLWriter writer = new XMLWriter(new FileOutputStream(lfsXmlPath), OutputFormat.createPrettyPrint());
			writer.write(document);
			writer.flush();
			writer.close();

			ZipUtil.pack(tempDir, zipped);
			return zipped;

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new Exception("Server dump faild, see internal log for more details");
		} finally {
			FileUtils.deleteQuietly(tempDir);
		}
	}

	/**
	 * Failures are logged and swallowed, so a missing settings file is just absent from the dump.
	 */
	public void copyToDirectory(File file, File targetDir) {
		try {
			FileUtils.copyFileToDirectory(file, targetDir);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
}
