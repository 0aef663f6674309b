/*
 * Sets up the server's directory layout and environment from a home directory. init stores the
 * home in the lfs.home system property and empties the temp dir. If conf/lfs.xml is missing, it
 * unpacks a classpath template into conf. It then copies every entry of
 * conf/environment.properties into system properties, expanding ${name} references and OBF: values
 * through resolveValue. Every path getter rebuilds its string on each call from the lfs.home or
 * lfs.inst system property, so results change as soon as those properties change. Getters based on
 * lfs.home are only meaningful after init.
 */
package com.braterio.logfaces.server.conf;

import com.braterio.logfaces.server.util.Password;

import de.schlichtherle.util.ObfuscatedString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import lombok.Lombok;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.springframework.core.io.DefaultResourceLoader;
import org.zeroturnaround.zip.ZipUtil;

/**
 * 
 * LogFaces environment paths
 * 
 */
public class EnvironmentPaths {
	/**
	 * Public entry point; unlike reload it empties the temp dir before doing anything else.
	 */
	public static void init(String home) {
		init(home, true);
	}

	private static void init(String home, boolean cleanTemp) {
		try {
			// A null or empty home falls back to "..", which resolves against the process working
			// directory.
			if (home == null || home.length() == 0) {
				home = "..";
			}

			// Must be set before any getter below is called, since getConfDir and the others read
			// lfs.home.
			System.setProperty("lfs.home", home);

			if (cleanTemp) {
				cleanTempDir();
			}

			// lfs.xml serves as the marker that conf has been deployed; only when it is absent is
			// the template unpacked into the conf dir.
			if (!new File(EnvironmentPaths.getLfsXmlFile()).exists()) {
				File confDir = new File(EnvironmentPaths.getConfDir());
				confDir.mkdirs();

				// The template is first written to a real file because ZipUtil.unpack takes a
				// File; the temp dir comes from lfs.inst, not lfs.home.
				File tempFile = new File(getTempDir() + File.separator + "conf.template");

				InputStream templateIs = new DefaultResourceLoader()
						.getResource("classpath:com/braterio/logfaces/server/conf/conf.template").getInputStream();

				if (templateIs == null) {
					throw new Exception("conf.template doesn't exists, can't deploy");
				}

				try (InputStream in = templateIs; FileOutputStream out = new FileOutputStream(tempFile.getPath())) {
					IOUtils.copy(in, out);
				}

				ZipUtil.unpack(tempFile, confDir);

				// Deletes the copied template again once it has been unpacked.
				cleanTempDir();
			}

			Properties properties = new Properties();
			// A missing environment.properties throws FileNotFoundException here, which reaches
			// the caller through the catch below.
			try (FileInputStream envIs = new FileInputStream(new File(getEnvironmentFile()))) {
				properties.load(envIs);
			}
			// Properties key order is unspecified, so an entry that refers to another key from the
			// same file may not find it set yet; the second loop redoes the values still holding one.
			for (Enumeration e = properties.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				String value = properties.getProperty(key);
				System.setProperty(key, resolveValue(value));
			}
			// Example: with a=${b}/x and b=/opt, if a is visited first it is stored as "${b}/x";
			// this pass sees "${" and resolves it to "/opt/x". Only two passes run, so a chain of
			// three references can stay unresolved.
			for (Enumeration e = properties.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				if (System.getProperty(key).contains("${"))
					System.setProperty(key, resolveValue(properties.getProperty(key)));
			}
		} catch (Throwable e) {
			// sneakyThrow rethrows the original Throwable unwrapped, checked or not; the
			// RuntimeException line after it is never reached.
			Lombok.sneakyThrow(e);
			throw new RuntimeException();
		}
	}

	/**
	 * Runs init again, template deployment included, but without emptying the temp dir first, so
	 * the files the tools wrote there stay. Keys removed from environment.properties keep their
	 * earlier system property values.
	 */
	public static void reload() {
		try {
			// Depends on lfs.home having been set by an earlier init call.
			String home = System.getProperty("lfs.home");
			if (home != null) {
				EnvironmentPaths.init(home, false);
			} else {
				throw new Exception("home is not set, can't reload");
			}
		} catch (Throwable e) {
			Lombok.sneakyThrow(e);
			throw new RuntimeException();
		}
	}

	public static String resolveValue(String v) {
		if (v == null) {
			return "";
		}

		if (v.startsWith("OBF:")) {
			return Password.deobfuscate(v);
		}

		int idx = v.indexOf("${");
		if (idx == -1) {
			return v;
		}

		// idx now points just past "${", so idx - 2 below recovers the start of the placeholder.
		idx += 2;
		int eIdx = v.indexOf('}', idx);
		if (eIdx == -1) {
			return v;
		}

		String varName = v.substring(idx, eIdx);
		// Falls back to the literal placeholder, which lets the second loop in init detect and
		// retry it.
		String varValue = System.getProperty(varName, "${" + varName + "}");

		return v.substring(0, idx - 2) + varValue + v.substring(eIdx + 1);
	}

	public static Logger getLogger(String loggerName, String configName) {
		// Configures log4j2 from conf/log4j2.xml under the context name "environment" before
		// handing out the named logger.
		Configurator.initialize("environment", EnvironmentPaths.class.getClassLoader(),
				new File(getLog4j2XmlFile()).toURI());
		return LogManager.getLogger(loggerName);
	}

	public static String getHome() {
		return System.getProperty("lfs.home");
	}

	public static String getTempDir() {
		// The temp dir sits under the install dir (lfs.inst); mkdir creates only the last level
		// and is repeated on every call.
		String dir = String.format("%s%s%s", getInstallDir(), File.separatorChar, "temp");
		(new File(dir)).mkdir();
		return dir;
	}

	public static File createTempFile() {
		// The name is the current time in milliseconds, so it is unique only per millisecond. The
		// file itself is not created, only registered for deletion on exit.
		File file = new File(
				String.format("%s%s%d", getTempDir(), File.separatorChar, System.currentTimeMillis()));
		file.deleteOnExit();
		return file;
	}

	public static void cleanTempDir() {
		try {
			// Any failure, such as the directory not existing, is silently ignored.
			FileUtils.cleanDirectory(new File(getTempDir()));
		} catch (Exception e) {
			;
		}
	}

	public static String getUpdateDir() {
		return String.format("%s%s%s", getInstallDir(), File.separatorChar, "update");
	}

	/**
	 * An explicit name becomes temp/name. Otherwise os.name decides: containing "win" or "Win"
	 * gives the Windows zip, "nux" gives the Linux tar.gz. Anything else, e.g. "Mac OS X", also
	 * gets the Windows zip.
	 */
	public static String getUpdateFile(String fileName) {
		if (fileName != null) {
			return String.format("%s%s%s", getTempDir(), File.separatorChar, fileName);
		}

		String os = System.getProperty("os.name");
		if (os.indexOf("win") >= 0 || os.indexOf("Win") >= 0) {
			return String.format("%s%s%s", getTempDir(), File.separatorChar, "lfs-update-windows.zip");
		} else if (os.indexOf("nux") >= 0) {
			return String.format("%s%s%s", getTempDir(), File.separatorChar, "lfs-update-linux.tar.gz");
		} else {
			return String.format("%s%s%s", getTempDir(), File.separatorChar, "lfs-update-windows.zip");
		}
	}

	public static String getInstallDir() {
		return System.getProperty("lfs.inst");
	}

	public static String getAdminDir() {
		return String.format("%s%s%s", getInstallDir(), File.separatorChar, "admin");
	}

	public static String getRealmFile() {
		return String.format("%s%s%s", getConfDir(), File.separatorChar, "realm.properties");
	}

	public static String getTempSubdir() {
		// A forward-slash subpath that getAdminTempDir appends directly, with no separator
		// character in between.
		return "/temp";
	}

	public static String getAdminTempDir() {
		return String.format("%s%s", getAdminDir(), getTempSubdir());
	}

	public static String getDbDir() {
		return String.format("%s%s%s", getHome(), File.separatorChar, "db");
	}

	public static String getBinDir() {
		return String.format("%s%s%s", getHome(), File.separatorChar, "bin");
	}

	public static String getLibDir() {
		return String.format("%s%s%s", getHome(), File.separatorChar, "lib");
	}

	public static String getDocDir() {
		return String.format("%s%s%s", getHome(), File.separatorChar, "doc");
	}

	public static String getJreDir() {
		return String.format("%s%s%s", getHome(), File.separatorChar, "jre");
	}

	public static String getPluginsDir() {
		return String.format("%s%s%s", getHome(), File.separatorChar, "plugins");
	}

	public static String getAiPromptsDir() {
		// The "/" inside "ai/prompts" is literal and does not follow File.separatorChar.
		return String.format("%s%s%s", getHome(), File.separatorChar, "ai/prompts");
	}

	public static String getAiCacheDir() {
		return String.format("%s%s%s", getHome(), File.separatorChar, "ai/cache");
	}

	public static String getConfDir() {
		return String.format("%s%s%s", getHome(), File.separatorChar, "conf");
	}

	public static String getLogDir() {
		return String.format("%s%s%s", getHome(), File.separatorChar, "log");
	}

	public static String getEnvironmentFile() {
		return String.format("%s%s%s", getConfDir(), File.separatorChar, "environment.properties");
	}

	public static String getLfsCacheFile() {
		return String.format("%s%s%s", getConfDir(), File.separatorChar, "lfs-cache.xml");
	}

	public static String getBqPropertiesFile() {
		return String.format("%s%s%s", getConfDir(), File.separatorChar, "bq.properties");
	}

	public static String getBqCredentialsFile() {
		return String.format("%s%s%s", getConfDir(), File.separatorChar, "bq.credentials.json");
	}

	public static boolean isVmMode() {
		// Any non-empty value of the property turns VM mode on.
		return !System.getProperty("com.braterio.logfaces.vm", "").isEmpty();
	}

	public static String getOverflowDir() {
		// In VM mode the overflow dir moves from the home dir to the install dir.
		if (isVmMode()) {
			return String.format("%s%s%s", getInstallDir(), File.separatorChar, "overflow");
		} else {
			return String.format("%s%s%s", getHome(), File.separatorChar, "overflow");
		}
	}

	public static String getLicenseFile() {
		return String.format("%s%s%s", getConfDir(), File.separatorChar, "lfs.lic");
	}

	public static String getHibernateFile() {
		return String.format("%s%s%s", getConfDir(), File.separatorChar, "hibernate.properties");
	}

	public static String getLfsSqlFile() {
		return String.format("%s%s%s", getConfDir(), File.separatorChar, "lfs.sql");
	}

	public static String getMaintenanceSqlFile() {
		return String.format("%s%s%s", getConfDir(), File.separatorChar, "maintenance.sql");
	}

	public static String getDropSqlFile() {
		return String.format("%s%s%s", getConfDir(), File.separatorChar, "lfs-drop.sql");
	}

	public static String getLfsXmlFile() {
		return String.format("%s%s%s", getConfDir(), File.separatorChar, "lfs.xml");
	}

	public static String getServerLogFile() {
		return String.format("%s%s%s", getLogHomeDir(), File.separatorChar, "lfs_server.log");
	}

	public static String getLogHomeDir() {
		// Builds the same path as getLogDir.
		return String.format("%s%s%s", getHome(), File.separatorChar, "log");
	}

	public static String getLog4jPropertiesFile() {
		return String.format("%s%s%s", getConfDir(), File.separatorChar, "log4j.properties");
	}

	public static String getLog4j2XmlFile() {
		return String.format("%s%s%s", getConfDir(), File.separatorChar, "log4j2.xml");
	}

	public static String getMongoPropsFile() {
		// A system property naming the file takes precedence over the default under conf.
		String path = System.getProperty("com.braterio.logfaces.config.mongoprops", null);
		return path != null ? path
				: String.format("%s%s%s", getConfDir(), File.separatorChar, "mongodb.properties");
	}

	public static String getHubPropertiesFile() {
		return String.format("%s%s%s", getConfDir(), File.separatorChar, "hub.properties");
	}

	public static String getJobsFile() {
		// Same override rule as getMongoPropsFile, using its own property.
		String path = System.getProperty("com.braterio.logfaces.config.jobs", null);
		return path != null ? path : String.format("%s%s%s", getConfDir(), File.separatorChar, "jobs.xml");
	}

	public static String getDropzoneDir() {
		return String.format("%s%s%s", getHome(), File.separatorChar, "dropzone");
	}

	public static String getPatternsFile() {
		return String.format("%s%s%s", getConfDir(), File.separatorChar, "patterns.properties");
	}

	public static String getHostsFile() {
		return String.format("%s%s%s", getConfDir(), File.separatorChar, "hosts.properties");
	}

	public static String getWorkspacesDir() {
		return String.format("%s%s%s", getHome(), File.separatorChar, "workspaces");
	}

	public static String getPinsDir() {
		return String.format("%s%s%s", getHome(), File.separatorChar, "pins");
	}

	public static String getPinFile(String name) {
		// The name is appended as given, with no check for separators.
		return String.format("%s%s%s", getPinsDir(), File.separatorChar, name);
	}

	public static String getKeyStoreFile() {
		return String.format("%s%s%s", getConfDir(), File.separatorChar, "lfs-key-store");
	}

	public static String getTrustStoreFile() {
		return String.format("%s%s%s", getConfDir(), File.separatorChar, "lfs-trust-store");
	}

	public static String getObfuscatedSetting() {
		long obfuscatedSettings[] = { -6653274223534961400L, 5483328730619330762L };
		return (new ObfuscatedString(obfuscatedSettings)).toString();
	}

	public static String getSequenceFile() {
		return String.format("%s%s%s", getConfDir(), File.separatorChar, "sequence");
	}

	public static int getIntProperty(String propName, int defVal) {
		try {
			// A missing property parses the default itself; a non-numeric value such as "abc" also
			// yields defVal.
			return Integer.parseInt(System.getProperty(propName, "" + defVal));
		} catch (NumberFormatException e) {
			return defVal;
		}
	}

}
