/*
 * Resolves the server home directory, publishes it as the lfs.home system property along with each
 * entry of conf/environment.properties, and builds file and directory paths from lfs.home. load
 * must run first, because each lfs.home-based getter reads the property at call time and would
 * otherwise put the text "null" at the start of its path. makeLoger reconfigures log4j from the
 * conf file and points the LOG_FILE appender into the log directory. The temp directory is the
 * exception: it sits under the working directory and is emptied on every load.
 */
package com.braterio.logfaces.server.conf;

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

public class Environment {

    /**
     * A null homeDir falls back to the LFS_HOME environment variable, and the method fails if that
     * is unset too. A missing or unreadable conf/environment.properties makes FileInputStream
     * throw, which aborts the load before any entry is published.
     */
    public static void load(String homeDir) throws Exception {
        if (homeDir == null) {
            homeDir = getEnvironmentVariable("LFS_HOME");
            if (homeDir == null) {
                throw new Exception("LFS_HOME is not set");
            }
        }
        // Set before the properties are read so that entries such as ${lfs.home}/db can be
        // resolved by evaluateValue.
        System.setProperty("lfs.home", homeDir);
        Properties env = new Properties();
        InputStream in = new FileInputStream(new File(homeDir + "/conf" + "/" + "environment.properties"));
        try {
            env.load(in);
        } finally {
            in.close();
        }
        // Properties keeps hash order, so a value that refers to another key of the same file
        // resolves only if that key happened to be set earlier in this loop.
        Enumeration e = env.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String value = env.getProperty(key);
            value = evaluateValue(value);
            System.setProperty(key, value);
        }
        cleanTempDirectory();
    }

    /**
     * Expands the variable through cmd.exe, so it only works where that shell exists; elsewhere
     * exec throws IOException and the result is null. An undefined variable is echoed back
     * literally as %NAME%, which is treated as unset, as is empty output.
     */
    public static String getEnvironmentVariable(String varName) {
        try {
            String var = null;
            Process p = Runtime.getRuntime().exec("cmd.exe /c echo %" + varName + "%");
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            var = br.readLine();
            br.close();
            if (var == null || var.equals("%" + varName + "%")) {
                return null;
            }
            return var;
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Replaces only the first ${name} with the system property of that name. For example,
     * "${lfs.home}/db" with lfs.home=/opt/lfs gives "/opt/lfs/db", and in "${a}/${b}" only ${a} is
     * replaced. An unknown name inserts the text "null", and a value with no closing brace is
     * returned unchanged.
     */
    public static String evaluateValue(String value) {
        int start = value.indexOf("${");
        if (start == -1) {
            return value;
        }
        // Skips past "${" so that the search for the closing brace starts inside the name.
        start += 2;
        int end = value.indexOf('}', start);
        if (end == -1) {
            return value;
        }
        String propName = value.substring(start, end);
        String propValue = System.getProperty(propName);
        return value.substring(0, start - 2) + propValue + value.substring(end + 1);
    }

    /**
     * mkdir creates only the last directory level, so the home directory must already exist.
     * PropertyConfigurator.configure applies to the whole log4j repository, so every logger is
     * reconfigured and not only the one returned.
     */
    public static Logger makeLoger(String name, String fileName) throws Exception {
        try {
            String dirName = Environment.getInternalLogDirectoryName();
            String propertiesFileName = Environment.getLog4jPropertiesFileName();
            new File(dirName).mkdir();
            Properties props = new Properties();
            InputStream is = new FileInputStream(propertiesFileName);
            try {
                props.load(is);
            } finally {
                is.close();
            }
            // Overrides whatever File the conf file sets, joining the path with a backslash while
            // the other paths in this class use forward slashes.
            props.setProperty("log4j.appender.LOG_FILE.File", dirName + "\\" + fileName);
            PropertyConfigurator.configure(props);
            return Logger.getLogger(name);
        } catch (Exception ex) {
            throw ex;
        }
    }

    public static String getTempDirectory() {
        // Based on user.dir rather than lfs.home; mkdir is called on every request, and a
        // directory that already exists is left as it is.
        String tempdir = System.getProperty("user.dir") + "/" + "/temp";
        File file = new File(tempdir);
        file.mkdir();
        return tempdir;
    }

    /**
     * Any failure, such as a locked file, is swallowed so that load never fails because of
     * leftover temp files.
     */
    public static void cleanTempDirectory() {
        try {
            FileUtils.cleanDirectory(new File(getTempDirectory()));
        } catch (Exception e) {
        }
    }

    /**
     * This and the following getters only concatenate strings onto lfs.home; they neither check
     * nor create the paths.
     */
    public static String getDatabaseDirectory() {
        return System.getProperty("lfs.home") + "/" + "/db";
    }

    public static String getConfDirectory() {
        return System.getProperty("lfs.home") + "/" + "/conf";
    }

    public static String getHomeDirectory() {
        return System.getProperty("lfs.home");
    }

    public static String getRepositoryFileName() {
        return System.getProperty("lfs.home") + "/" + "conf" + "/" + "repository";
    }

    public static String getConfigFileName() {
        return System.getProperty("lfs.home") + "/" + "conf" + "/" + "lfs.xml";
    }

    public static String getInternalLogFileName() {
        return System.getProperty("lfs.home") + "/" + "log" + "/" + "lfs_server.log";
    }

    public static String getInternalLogDirectoryName() {
        return System.getProperty("lfs.home") + "/log";
    }

    public static String getLog4jPropertiesFileName() {
        return System.getProperty("lfs.home") + "/" + "conf" + "/" + "log4j.properties";
    }

}
