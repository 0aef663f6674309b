/*
 * Shared names, file and directory names, database dialect class names, date formats and capacity
 * labels used across the server configuration; LfsEnvironment builds its paths from these, and
 * ServerConfig uses MDC_COUNT and the capacity labels.
 */
package com.braterio.logfaces.server.config;

import java.io.File;
import java.text.SimpleDateFormat;

/**
 * Constants used by LFS library and ecosystem.
 * 
 */
public interface LfsConstants {
    /**
     * LfsEnvironment reads LFS_HOME when no home directory is passed and stores the result in the
     * lfs.home system property, which every path getter reads.
     */
    final static String HOME_ENV_VAR = "LFS_HOME";
    final static String HOME_PROPERTY = "lfs.home";
    final static String APP_PREFIX = "LFS";
    final static String SERVER_LOG_FILE_NAME = "lfs_server.log";
    final static String DERBY_DRIVER_CLASS = "org.apache.derby.jdbc.EmbeddedDriver";
    /**
     * These directory names start with the file separator, so appending one to the home directory
     * yields the subdirectory path without adding another separator.
     */
    final static String DB_DIR = File.separator + "db";
    final static String CONF_DIR = File.separator + "conf";
    final static String LOG_DIR = File.separator + "log";
    final static String TEMP_DIR = File.separator + "temp";
    final static String ENVIRONMENT_FILE_NAME = "environment.properties";
    final static String LFS_XML_FILE_NAME = "lfs.xml";
    final static String REPOSITORY_DIR_NAME = "repository";
    final static String DBSTAT_DIR_NAME = "dbstat";
    final static String LOG4J_FILE_NAME = "log4j.properties";
    final static String CACHE_FILE_NAME = "lfs-cache.xml";
    final static String APPLICATION_NAME = "application";
    final static String DEFAULT_DOMAIN = "DEFAULT DOMAIN";
    final static String HOSTNAME_KEY = "hostname";
    final static String LOG_ENV_VAR = "LFS_LOG";
    final static String REPO_ENV_VAR = "LFS_REPO";
    final static String DB_NAME = "lfsdb";
    final static String POSTGRES_DIALECT = "org.hibernate.dialect.PostgreSQLDialect";
    final static String DERBY_DIALECT = "org.hibernate.dialect.DerbyDialect";
    final static String HSQL_DIALECT = "org.hibernate.dialect.HSQLDialect";
    final static String ORACLE_DIALECT = "org.hibernate.dialect.OracleDialect";
    final static String MYSQL_DIALECT = "org.hibernate.dialect.MySQLDialect";
    final static String SQLSERVER_DIALECT = "org.hibernate.dialect.SQLServerDialect";
    final static String DB2_DIALECT = "org.hibernate.dialect.DB2Dialect";
    /**
     * Day-month-year followed by 24-hour time with seconds; TIME_FORMAT is the time part alone.
     */
    final static SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    final static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
    /**
     * ServerConfig writes and returns exactly this many MDC names, keyed mdc1 upward.
     */
    final static int MDC_COUNT = 5;
    final static String APP_ID = "lfs";
    final static String REPORTS_DIR_NAME = "reports";
    final static String DATABASE_MAINTENANCE = "DatabaseMaintenance";
    final static String MEMORY_MONITOR = "MemoryMonitor";
    final static String SESSION_MONITOR = "SessionMonitor";
    final static String DATABASE_COMMIT = "DatabaseCommit";
    final static String DATABASE_RECOVERY = "DatabaseRecovery";
    final static String DELETE_FILE = "DeleteFile";
    final static String NOTIFICATION_MAIL = "NotificationMail";
    /**
     * Labels matched case-sensitively by ServerConfig.setDayCapacityByName; None maps to zero
     * capacity and Unlimited to -1, the others to multiples of a day, a week, a 31-day month or a
     * 365-day year in milliseconds.
     */
    final static String NONE_OPTION = "None";
    final static String ONE_DAY = "1 Day";
    final static String TWO_DAYS = "2 Days";
    final static String THREE_DAYS = "3 Days";
    final static String FOUR_DAYS = "4 Days";
    final static String FIVE_DAYS = "5 Days";
    final static String SIX_DAYS = "6 Days";
    final static String ONE_WEEK = "1 Week";
    final static String TWO_WEEKS = "2 Weeks";
    final static String THREE_WEEKS = "3 Weeks";
    final static String ONE_MONTH = "1 Month";
    final static String TWO_MONTHS = "2 Months";
    final static String THREE_MONTHS = "3 Months";
    final static String SIX_MONTHS = "6 Months";
    final static String ONE_YEAR = "1 Year";
    final static String UNLIMITED = "Unlimited";
}
