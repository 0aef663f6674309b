package com.braterio.logfaces.server.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Resolves the LFS server environment: home directory, environment
 * properties and paths of configuration and log files.
 * 
 * 
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class LfsEnvironment {

	/**
	 * Load LFS environment
	 * 
	 * @param configDir
	 *            LFS home directory; when null, the LFS_HOME environment
	 *            variable is used
	 */
	public static void loadEnvironment(String configDir) {
		try {
			// check LFS_HOME
			if (configDir == null) {
				// Falls back to asking cmd.exe; if no value comes back, the exception below is
				// thrown.
				configDir = readWindowsEnvVar(LfsConstants.HOME_ENV_VAR);
				if (configDir == null)
					throw new Exception(LfsConstants.HOME_ENV_VAR + " is not set");
			}
			// Set before the file is read so values in environment.properties can use ${lfs.home},
			// and so getTempDir resolves when clearTempDir runs below.
			System.setProperty(LfsConstants.HOME_PROPERTY, configDir);
			Properties props = new Properties();
			InputStream envIn = new FileInputStream(new File(configDir + LfsConstants.CONF_DIR + File.separator
					+ LfsConstants.ENVIRONMENT_FILE_NAME));
			try {
				props.load(envIn);
			} finally {
				envIn.close();
			}
			// Properties enumerates keys in hash order, so a placeholder naming another key of
			// this same file may not be set yet on the first pass; the second pass redoes only the
			// values still holding a placeholder, so one naming its own key is not expanded twice.
			for (int pass = 0; pass < 2; pass++) {
				Enumeration keys = props.keys();
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					if (pass == 0 || System.getProperty(key).indexOf("${") >= 0)
						System.setProperty(key, expandPlaceholders(props.getProperty(key)));
				}
			}
			clearTempDir();
		} catch (Throwable t) {
			// Checked exceptions, including the unset home variable, pass through without a throws
			// clause.
			throw rethrow(t);
		}
	}

	/**
	 * Read windows environment variable
	 * 
	 * @return String value of an environment variable
	 */
	public static String readWindowsEnvVar(String var) {
		try {
			BufferedReader br = null;
			// When the variable is unset, cmd echoes the text "%VAR%" unchanged, which is matched
			// below and mapped to null. Only the first output line is read.
			Process p = Runtime.getRuntime().exec("cmd.exe /c echo %" + var + "%");
			br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String lfs_home = br.readLine();
			br.close();
			if (lfs_home == null || lfs_home.equals("%" + var + "%"))
				return null;
			else
				return lfs_home;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Resolve placeholders in config properties.
	 * 
	 * @param expression
	 *            With placeholders
	 * @return Expanded value
	 */
	public static String expandPlaceholders(String expression) {
		// determine position of placeholder start
		int startPos = expression.indexOf("${");
		// Only the first ${...} is replaced, e.g. "${home}/db" with home=/opt/lfs gives
		// "/opt/lfs/db". Text with no "${", or with no closing brace after it, comes back
		// unchanged.
		if (startPos == -1)
			return expression;
		// Skip past "${" so startPos points at the name and startPos - 2 at the marker.
		startPos += 2;
		// determine position of placeholder end
		int endPos = expression.indexOf('}', startPos);
		if (endPos == -1)
			return expression;
		// extract name of the placeholder
		String var = expression.substring(startPos, endPos);
		String value = System.getProperty(var);
		if (value == null)
			return expression;
		return expression.substring(0, startPos - 2) + value + expression.substring(endPos + 1);
	}

	/**
	 * Create logger for LFS server
	 */
	public static Logger createLogger(String loggerName, String logFileName) {
		try {
			String logDir = getLogDir();
			String log4jFile = getLog4jFilePath();
			// The directory must exist before log4j opens the file appender; mkdir creates only
			// the last level and leaves an existing directory alone.
			new File(logDir).mkdir();
			Properties props = new Properties();
			InputStream in = new FileInputStream(log4jFile);
			props.load(in);
			in.close();
			// Overrides the File of the appender named LOG_FILE in log4j.properties so output goes
			// into the log directory; configure then applies to log4j as a whole.
			props.setProperty("log4j.appender.LOG_FILE.File", logDir + File.separator + logFileName);
			PropertyConfigurator.configure(props);
			return Logger.getLogger(loggerName);
		} catch (Exception e) {
			throw rethrow(e);
		}
	}

	/**
	 * @return Path to the temp directory.
	 */
	public static String getTempDir() {
		String dir = getHomeDir() + File.separator + LfsConstants.TEMP_DIR;
		new File(dir).mkdir();
		return dir;
	}

	/**
	 * Clear temp directory.
	 */
	public static void clearTempDir() {
		try {
			// Errors are ignored so startup continues when the directory cannot be emptied.
			FileUtils.cleanDirectory(new File(getTempDir()));
		} catch (Exception ignored) {
		}
	}

	/**
	 * @return Path to the database directory.
	 */
	public static String getDbDir() {
		return System.getProperty(LfsConstants.HOME_PROPERTY) + File.separator + LfsConstants.DB_DIR;
	}

	/**
	 * @return Directory path where all configuration files are stored.
	 */
	public static String getConfDir() {
		return System.getProperty(LfsConstants.HOME_PROPERTY) + File.separator + LfsConstants.CONF_DIR;
	}

	/**
	 * @return home directory of LFS server
	 */
	public static String getHomeDir() {
		return System.getProperty(LfsConstants.HOME_PROPERTY);
	}

	/**
	 * @return Repository directory path.
	 */
	public static String getRepositoryDir() {
		// CONF_DIR already begins with a separator, so none is added before it.
		return System.getProperty(LfsConstants.HOME_PROPERTY) + LfsConstants.CONF_DIR + File.separator
				+ LfsConstants.REPOSITORY_DIR_NAME;
	}

	/**
	 * @return Path to the cache file.
	 */
	public static String getCacheFilePath() {
		return System.getProperty(LfsConstants.HOME_PROPERTY) + LfsConstants.CONF_DIR + File.separator
				+ LfsConstants.CACHE_FILE_NAME;
	}

	/**
	 * @return Path to the license file
	 */
	public static String getLicenseFilePath() {
		return System.getProperty(LfsConstants.HOME_PROPERTY) + File.separator + LfsConstants.CONF_DIR + File.separator
				+ "lfs.lic";
	}

	/**
	 * @return Path to the lfs XML configuration file.
	 */
	public static String getLfsXmlFilePath() {
		return System.getProperty(LfsConstants.HOME_PROPERTY) + LfsConstants.CONF_DIR + File.separator
				+ LfsConstants.LFS_XML_FILE_NAME;
	}

	/**
	 * @return Path to the server log file.
	 */
	public static String getServerLogFilePath() {
		return System.getProperty(LfsConstants.HOME_PROPERTY) + LfsConstants.LOG_DIR + File.separator
				+ LfsConstants.SERVER_LOG_FILE_NAME;
	}

	/**
	 * @return Path to log directory
	 */
	public static String getLogDir() {
		return System.getProperty(LfsConstants.HOME_PROPERTY) + LfsConstants.LOG_DIR;
	}

	/**
	 * @return Path to log file appender configuration
	 */
	public static String getLog4jFilePath() {
		return System.getProperty(LfsConstants.HOME_PROPERTY) + LfsConstants.CONF_DIR + File.separator
				+ LfsConstants.LOG4J_FILE_NAME;
	}

	/**
	 * Rethrows the given throwable unchanged, checked or not.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call, letting checked throwables pass
		// undeclared; the RuntimeException return type lets callers write "throw rethrow(t)".
		throw (T) thrown;
	}

}
