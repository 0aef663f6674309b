/*
 * Resolves the server's home directory, prepares the conf directory and loads environment
 * overrides into system properties, then derives the server's paths from those properties. load
 * must run first: it sets lfs.home, which all home-based getters read. It also unpacks the bundled
 * conf.template zip into conf when lfs.xml is absent, and copies each entry of
 * environment.properties into system properties after expanding its first ${name}. The temp
 * directory under home is cleared at start and again after unpacking, and is recreated whenever
 * getTempDirectory is called. makeLoger points log4j's LOG_FILE appender at a file in the log
 * directory before configuring log4j.
 */
package com.braterio.logfaces.server.conf;

import com.braterio.logfaces.server.util.Password;

import de.schlichtherle.util.ObfuscatedString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.zeroturnaround.zip.ZipUtil;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.springframework.core.io.DefaultResourceLoader;

public class Environment {

  /**
   * With no argument the home comes from the LFS_HOME environment variable; if that is also unset,
   * an exception is thrown before any property is set.
   */
  public static void load(String home) throws Exception {
    if (home == null) {
      home = getEnvironmentVariable(Options.ENV_LFS_HOME);
      if (home == null)
        throw new Exception("LFS_HOME is not set");
    }
    // define LFS system properties
    System.setProperty(Options.LFS_HOME, home);
    // clean temp directory
    cleanTempDirectory();
    // On first run, when conf/lfs.xml is missing, the classpath template is written to a temp file
    // and unpacked as a zip into conf, so conf gets the template's files before the overrides are
    // read.
    if (!new File(getConfigFileName()).exists()) {
      File confDir = new File(getConfDirectory());
      confDir.mkdirs();
      File tempFile = new File(getTempDirectory() + File.separator + "conf.template");
      InputStream is = new DefaultResourceLoader().getResource("classpath:com/braterio/logfaces/server/conf/conf.template").getInputStream();
      if (is == null)
        throw new Exception("conf.template doesn't exists, can't deploy");
      FileUtils.copyInputStreamToFile(is, tempFile);
      ZipUtil.unpack(tempFile, confDir);
      // Removes the copied template file from temp again.
      cleanTempDirectory();
    }
    // load overrides
    Properties env = new Properties();
    // Each override can refer to system properties set earlier, including lfs.home. Properties
    // enumerate in hash order, not file order, so an override that refers to another override may
    // not see it set yet; the second loop redoes the values still holding a placeholder.
    InputStream envStream = new FileInputStream(new File(getEnvFileName()));
    try {
      env.load(envStream);
    } finally {
      envStream.close();
    }
    Enumeration<?> keys = env.keys();
    while (keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      String value = env.getProperty(key);
      value = evaluateValue(value);
      System.setProperty(key, value);
    }
    keys = env.keys();
    while (keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      // Re-evaluates from the raw file value, so a value with two placeholders still has only its
      // first one expanded; getProperty is non-null here because the first loop set every key.
      if (System.getProperty(key).contains("${"))
        System.setProperty(key, evaluateValue(env.getProperty(key)));
    }
  }

  /**
   * Runs cmd.exe to echo %name% and reads the first line of output. cmd prints an undefined
   * variable reference unchanged, so output equal to "%name%" means unset and gives null, as do no
   * output and an IOException.
   */
  public static String getEnvironmentVariable(String name) {
    try {
      String line = null;
      Process process = Runtime.getRuntime().exec("cmd.exe /c echo %" + name + "%");
      BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
      try {
        line = br.readLine();
      } finally {
        // Streams are closed and the process destroyed even when readLine throws.
        try {
          br.close();
          process.getOutputStream().close();
          process.getErrorStream().close();
        } finally {
          process.destroy();
        }
      }
      if (line == null || line.equals("%" + name + "%"))
        return null;
      return line;
    } catch (IOException ex) {
      return null;
    }
  }

  /**
   * Expands only the first ${name}. For example, "${lfs.home}/x" with lfs.home=C:\lfs gives
   * "C:\lfs/x". An unclosed "${", or one naming an unset property, is returned unchanged.
   */
  public static String evaluateValue(String value) {
    int start = value.indexOf("${");
    if (start == -1)
      return value;
    // start now indexes the first character of the name; start - 2 below is where "${" began.
    start += 2;
    int end = value.indexOf('}', start);
    if (end == -1)
      return value;
    String propName = value.substring(start, end);
    String propValue = System.getProperty(propName, "${" + propName + "}");
    return value.substring(0, start - 2) + propValue + value.substring(end + 1);
  }

  /**
   * Creates the log directory (one level, via mkdir) and reads conf/log4j.properties. It sets the
   * LOG_FILE appender's File to the log directory plus file, configures log4j from the result and
   * returns the logger for catName. A read failure reaches the caller.
   */
  public static Logger makeLoger(String catName, String file) throws Exception {
    try {
      String dir = getInternalLogDirectoryName();
      String prop = getLog4jPropertiesFileName();
      new File(dir).mkdir();
      Properties props = new Properties();
      InputStream is = new FileInputStream(prop);
      try {
        props.load(is);
      } finally {
        is.close();
      }
      props.setProperty("log4j.appender.LOG_FILE.File", dir + File.separator + file);
      PropertyConfigurator.configure(props);
      return Logger.getLogger(catName);
    } catch (Exception ex) {
      throw ex;
    }
  }

  /**
   * Creates temp under home on every call if it is missing; mkdir makes only one level and its
   * result is ignored.
   */
  public static String getTempDirectory() {
    String tempdir = String.format("%s%s%s", getHomeDirectory(), File.separator, Options.DIR_TEMP);
    File file = new File(tempdir);
    file.mkdir();
    return tempdir;
  }

  /**
   * Names the file by the current time in milliseconds and marks it for deletion when the JVM
   * exits; the file itself is not created here.
   */
  public static File makeTempFile() {
    File file = new File(String.format("%s%s%d", getTempDirectory(), File.separator, System.currentTimeMillis()));
    file.deleteOnExit();
    return file;
  }

  /**
   * Failures while cleaning are swallowed, so load goes on even if some temp files cannot be
   * removed.
   */
  public static void cleanTempDirectory() {
    try {
      FileUtils.cleanDirectory(new File(getTempDirectory()));
    } catch (Exception e) {
    }
  }

  /**
   * Null until lfs.home is set; String.format then writes "null" at the start of every home-based
   * path.
   */
  public static String getHomeDirectory() {
    return System.getProperty(Options.LFS_HOME);
  }

  /**
   * Reads lfs.inst, which load does not set; in this class only getAdminDirectory builds on it.
   */
  public static String getInstallationDirectory() {
    return System.getProperty(Options.LFS_INST);
  }

  public static String getAdminDirectory() {
    return String.format("%s%s%s", getInstallationDirectory(), File.separator, Options.DIR_ADMIN);
  }

  public static String getDatabaseDirectory() {
    return String.format("%s%s%s", getHomeDirectory(), File.separator, Options.DIR_DB);
  }

  public static String getConfDirectory() {
    return String.format("%s%s%s", getHomeDirectory(), File.separator, Options.DIR_CONF);
  }

  public static String getEnvFileName() {
    return String.format("%s%s%s", getConfDirectory(), File.separator, Options.FILE_ENVIRONMENT);
  }

  public static String getCacheConfigFileName() {
    return String.format("%s%s%s", getConfDirectory(), File.separator, Options.FILE_CACHE_CONFIG);
  }

  public static String getOverflowDirectory() {
    return String.format("%s%s%s", getHomeDirectory(), File.separator, Options.DIR_OVERFLOW);
  }

  public static String getLicenseFileName() {
    return String.format("%s%s%s", getConfDirectory(), File.separator, Options.FILE_LIC);
  }

  /**
   * With lfs.home set to /opt/lfs on a system whose separator is '/', this gives
   * /opt/lfs/conf/lfs.xml.
   */
  public static String getConfigFileName() {
    return String.format("%s%s%s", getConfDirectory(), File.separator, Options.FILE_SERVER);
  }

  public static String getInternalLogFileName() {
    return String.format("%s%s%s", getInternalLogDirectoryName(), File.separator, Options.FILE_LOG);
  }

  /**
   * makeLoger creates this directory and points its log file into it.
   */
  public static String getInternalLogDirectoryName() {
    return String.format("%s%s%s", getHomeDirectory(), File.separator, Options.DIR_LOG);
  }

  public static String getLog4jPropertiesFileName() {
    return String.format("%s%s%s", getConfDirectory(), File.separator, Options.FILE_LOG4J_PROPS);
  }

  public static String getMongoFileName() {
    return String.format("%s%s%s", getConfDirectory(), File.separator, Options.FILE_MONGO_CONFIG);
  }

  public static String getHubConfigFileName() {
    return String.format("%s%s%s", getConfDirectory(), File.separator, Options.FILE_HUB_CONFIG);
  }

  public static String getDropzoneLocation() {
    return String.format("%s%s%s", getHomeDirectory(), File.separator, Options.DIR_DROPZONE);
  }

  public static String getPatternsFileName() {
    return String.format("%s%s%s", getConfDirectory(), File.separator, Options.FILE_PATTERNS);
  }

  public static String getSharedWorpsacesLocation() {
    return String.format("%s%s%s", getHomeDirectory(), File.separator, Options.DIR_WORKSPACES);
  }

  public static String getDefaultSslStore() {
    return String.format("%s%s%s", getConfDirectory(), File.separator, Options.FILE_SSL_STORE);
  }
  
  public static String getDefaultSslStorePass() {
    String pass = new ObfuscatedString(new long[] { -6653274223534961400L, 5483328730619330762L }).toString();
    return Password.obfuscate(pass);
  }
  
  public static String getSequenceFile() {
    return String.format("%s%s%s", getConfDirectory(), File.separator, Options.FILE_SEQ);
  }

}
