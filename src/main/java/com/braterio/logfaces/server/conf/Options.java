/*
 * Holds the server's settings as key/value pairs on top of commons-configuration's
 * PropertiesConfiguration, with comma splitting turned off so each value stays one string. The
 * class also gathers shared constants: directory and file names that Environment joins under
 * lfs.home or its conf directory, default values, and keys for SSL, LDAP, MongoDB, monitoring, URL
 * and server settings. fromXML and toXML move the pairs to and from property child elements of a
 * dom4j element. equals and clone look only at those pairs, not at any file or base path of the
 * configuration.
 */
package com.braterio.logfaces.server.conf;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.dom4j.Element;

public class Options extends PropertiesConfiguration implements Cloneable, Serializable {

  //
  // Constants
  //

  public final static String COPYRIGHT = "Copyright 2009-2013 Acme Corp. All Rights Reserved."; //$NON-NLS-1$
  /**
   * Name of the OS environment variable that Environment.load reads when it is given no home
   * directory.
   */
  public final static String ENV_LFS_HOME = "LFS_HOME"; //$NON-NLS-1$
  /**
   * System property key for the home directory; Environment.load sets it, and every home-based
   * path in Environment starts from it.
   */
  public final static String LFS_HOME = "lfs.home"; //$NON-NLS-1$
  /**
   * System property key for the installation directory, the base of Environment.getAdminDirectory.
   */
  public final static String LFS_INST = "lfs.inst"; //$NON-NLS-1$
  public final static String INTERNAL_DOMAIN = "lfs"; //$NON-NLS-1$
  public final static String SYSLOG_DOMAIN = "appliances"; //$NON-NLS-1$
  public final static String UNKNOWN = "unknown"; //$NON-NLS-1$

  public final static String EMBEDDED_DB_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

  /**
   * Environment joins these directory names to lfs.home, except DIR_ADMIN, which it joins to
   * lfs.inst.
   */
  public final static String DIR_ADMIN = "admin"; //$NON-NLS-1$
  public final static String DIR_DB = "db"; //$NON-NLS-1$
  public final static String DIR_CONF = "conf"; //$NON-NLS-1$
  public final static String DIR_LOG = "log"; //$NON-NLS-1$
  public final static String DIR_OVERFLOW = "overflow"; //$NON-NLS-1$
  public final static String DIR_TEMP = "temp"; //$NON-NLS-1$
  public final static String DIR_WORKSPACES = "workspaces"; //$NON-NLS-1$
  public final static String DIR_DROPZONE = "dropzone"; //$NON-NLS-1$
  
  /**
   * Environment resolves these names inside the conf directory, e.g. FILE_SERVER as home, then
   * conf, then lfs.xml.
   */
  public final static String FILE_ENVIRONMENT = "environment.properties"; //$NON-NLS-1$
  public final static String FILE_SERVER = "lfs.xml"; //$NON-NLS-1$
  public final static String FILE_LOG4J_PROPS = "log4j.properties"; //$NON-NLS-1$
  public final static String FILE_CACHE_CONFIG = "lfs-cache.xml"; //$NON-NLS-1$
  public final static String FILE_MONGO_CONFIG = "mongodb.properties"; //$NON-NLS-1$
  public final static String FILE_HUB_CONFIG = "hub.properties"; //$NON-NLS-1$
  public final static String FILE_SSL_STORE = "lfs-ssl-store"; //$NON-NLS-1$
  public final static String FILE_SEQ = "sequence"; //$NON-NLS-1$
  public final static String FILE_REALM_PROPS = "realm.properties"; //$NON-NLS-1$
  public final static String FILE_PATTERNS = "patterns.properties"; //$NON-NLS-1$
  public final static String FILE_LIC = "lfs.lic"; //$NON-NLS-1$

  /**
   * Environment.getInternalLogFileName places this file under the log directory rather than conf.
   */
  public final static String FILE_LOG = "lfs_server.log"; //$NON-NLS-1$

  public final static String ANYADDR = "any-address"; //$NON-NLS-1$
  public final static String LOCALHOST = "localhost"; //$NON-NLS-1$

  public final static int DEFAULT_REMOTING_PORT = 8050;
  public final static long DEFAULT_LFS_SESSION_TIMEOUT = 2;
  public final static int DEFAULT_DATABASE_CAPACITY = 7;
  public final static int DEFAULT_DATABASE_COMMIT_BUFFER = 50;
  public final static int DEFAULT_DATABASE_MAX_FAILURES = 3;
  public final static int DEFAULT_DATABASE_RECOVERY_RATE = 1;
  public final static int DEFAULT_DATABASE_NOF_RECOVERY_ATTEMPTS = 3;

  /**
   * Default mail settings; this class only declares them and does not apply them itself.
   */
  public final static String DEFAULT_EMAIL_SERVER = "smtp.gmail.com";
  public final static String DEFAULT_EMAIL_ACC = "myaccount@gmail.com";
  public final static String DEFAULT_EMAIL_FROM = "no-reply@me.com";
  public final static String DEFAULT_EMAIL_SECURITY = "tls";
  public final static int DEFAULT_EMAIL_PORT = 587;

  /**
   * log4j layout: level left-aligned in 5 columns, day-month-year and 24-hour time, the MDC values
   * hostname and application padded to 10 and 15 columns, the last part of the caller's class name
   * in 30 columns, then the message and a line separator.
   */
  public final static String DEFAULT_LAYOUT = "%-5p | %d{dd-MMM-yyyy HH:mm:ss} | %-10X{hostname} | %-15X{application} | %-30C{1} | %m%n";

  /**
   * PROP_DOMAIN and PROP_HOST are the same MDC names that DEFAULT_LAYOUT prints through
   * %X{application} and %X{hostname}.
   */
  public final static String PROP_DOMAIN = "application"; //$NON-NLS-1$
  public final static String PROP_DOMAIN_DNET = "log4japp"; //$NON-NLS-1$
  public final static String PROP_HOST = "hostname"; //$NON-NLS-1$
  public final static String PROP_HOST_DNET = "log4jmachinename"; //$NON-NLS-1$
  public final static String PROP_SOURCE = "log4j.remoteSourceInfo"; //$NON-NLS-1$
  public final static String PROP_SSL_KEYSTORE = "com.braterio.logfaces.security.keyStore"; //$NON-NLS-1$
  public final static String PROP_SSL_TRUSTSTORE = "com.braterio.logfaces.security.trustStore"; //$NON-NLS-1$
  public final static String PROP_SSL_KEYPASS = "com.braterio.logfaces.security.keyPass"; //$NON-NLS-1$
  public final static String PROP_SSL_TRUSTPASS = "com.braterio.logfaces.security.trustPass"; //$NON-NLS-1$

  public final static String PROP_MONGO_DATES = "com.logfaces.mongo.dates"; //$NON-NLS-1$
  public final static String PROP_CRC_SIZE = "com.braterio.logfaces.dzone.crcCacheSize"; //$NON-NLS-1$
  public final static String PROP_DZ_POLLING = "com.braterio.logfaces.dzone.pollingRate"; //$NON-NLS-1$
  public final static String PROP_TEST = "com.logfaces.test"; //$NON-NLS-1$

  public final static String DB_LFS_TABLE_NAME = "lfs_log";
  public final static String DB_LFS_TABLE_REPO = "lfs_repo";
  public final static String DB_LFS_ACCOUNT_NAME = "lfsdb";

  /**
   * Hibernate dialect class names; DIALECT_MONGO is a plain marker string, not a class.
   */
  public final static String DIALECT_POSTGREE = "org.hibernate.dialect.PostgreSQLDialect";
  public final static String DIALECT_DERBY = "org.hibernate.dialect.DerbyDialect";
  public final static String DIALECT_HSQLDB = "org.hibernate.dialect.HSQLDialect";
  public final static String DIALECT_ORACLE = "org.hibernate.dialect.OracleDialect";
  public final static String DIALECT_MYSQL = "org.hibernate.dialect.MySQLDialect";
  public final static String DIALECT_SQLSERVER = "org.hibernate.dialect.SQLServerDialect";
  public final static String DIALECT_DB2 = "org.hibernate.dialect.DB2Dialect";

  public final static String DIALECT_MONGO = "mongodb";

  /**
   * Resource keys; RC_EVENT_DEFAULT and RC_REPO_DEFAULT point at .hbm.xml mapping files on the
   * classpath.
   */
  public final static String RC_EVENT = "com.braterio.logfaces.resources.eventMapping";
  public final static String RC_REPO = "com.braterio.logfaces.resources.repoMapping";
  public final static String RC_MONGO_OIDG = "com.braterio.logfaces.resources.mongoIdGenerator";

  public final static String RC_EVENT_DEFAULT = "classpath:/com/braterio/logfaces/server/database/Event.hbm.xml";
  public final static String RC_REPO_DEFAULT = "classpath:/com/braterio/logfaces/server/database/Repository.hbm.xml";

  /**
   * Shared static formatters: dtf writes day-month-year with 24-hour time and tf the time alone. A
   * setTimeZone or setLenient call made by one caller is seen by all of them.
   */
  public static SimpleDateFormat dtf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
  public static SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss");

  public final static String MDC_SID = "sid";

  public final static String JOB_GROUP_LFS = "lfs";
  public final static String JOB_GROUP_REPORTS = "reports";
  public final static String JOB_NAME_DBMAINT = "DatabaseMaintenance";
  public final static String JOB_NAME_MEM_MON = "MemoryMonitor";
  public final static String JOB_NAME_SES_MON = "SessionMonitor";
  public final static String JOB_NAME_DB_COMMIT = "DatabaseCommit";
  public final static String JOB_NAME_DB_RECOVERY = "DatabaseRecovery";
  public final static String JOB_NAME_DELETE_FILE = "DeleteFile";
  public final static String JOB_NAME_NOTIFICATION_MAIL = "NotificationMail";

  /**
   * Dotted keys for LDAP connection, manager credentials and user and group search settings.
   */
  public final static String LDAP_SERVER_HOST = "com.logfaces.ldap.serverHost";
  public final static String LDAP_ENCRYPTION = "com.logfaces.ldap.encryption";
  public final static String LDAP_PROTOCOL = "com.logfaces.ldap.protocol";
  public final static String LDAP_SERVER_PORT = "com.logfaces.ldap.serverPort";
  public final static String LDAP_SERVER_MANAGERDN = "com.logfaces.ldap.managerDn";
  public final static String LDAP_SERVER_MANAGERPW = "com.logfaces.ldap.managerPw";
  public final static String LDAP_USER_SEARCH_BASE = "com.logfaces.ldap.userSearchBase";
  public final static String LDAP_USER_SEARCH_FILTER = "com.logfaces.ldap.userSearchFilter";
  public final static String LDAP_GROUP_SEARCH_BASE = "com.logfaces.ldap.groupSearchBase";
  public final static String LDAP_GROUP_SEARCH_FILTER = "com.logfaces.ldap.groupSearchFilter";
  public final static String LDAP_GROUP_ROLE_ATTR = "com.logfaces.ldap.groupRoleAttribute";

  /**
   * Dotted keys for MongoDB connection, index and repair maintenance, write and read preferences,
   * capped and TTL collections, and credentials.
   */
  public final static String MONGO_DO = "com.braterio.logfaces.config.mongodb";
  public final static String MONGO_CONNECTION = "com.braterio.logfaces.config.mongodb.connection";
  public final static String MONGO_HOST = "com.braterio.logfaces.config.mongodb.host";
  public final static String MONGO_PORT = "com.braterio.logfaces.config.mongodb.port";
  public final static String MONGO_NAME = "com.braterio.logfaces.config.mongodb.dbname";
  public final static String MONGO_INDEXES = "com.braterio.logfaces.config.mongodb.indexes";
  public final static String MONGO_MAINT_INDEXES = "com.braterio.logfaces.config.mongodb.maint.indexes";
  public final static String MONGO_MAINT_REPAIR = "com.braterio.logfaces.config.mongodb.maint.repair";
  public final static String MONGO_WRITE_CONCERN = "com.braterio.logfaces.config.mongodb.writeConcern";
  public final static String MONGO_READ_PREF = "com.braterio.logfaces.config.mongodb.readPref";
  public final static String MONGO_LAST_ERROR_RATE = "com.braterio.logfaces.config.mongodb.getLastErrorRate";
  public final static String MONGO_SLAVE_OK = "com.braterio.logfaces.config.mongodb.slaveOK";
  public final static String MONGO_CAPPED = "com.braterio.logfaces.config.mongodb.capped";
  public final static String MONGO_CAPPED_SIZE = "com.braterio.logfaces.config.mongodb.cappedSize";
  public final static String MONGO_TTL = "com.braterio.logfaces.config.mongodb.ttl";
  public final static String MONGO_TTL_DAYS = "com.braterio.logfaces.config.mongodb.ttlDays";
  public final static String MONGO_USER = "com.braterio.logfaces.config.mongodb.user";
  public final static String MONGO_PWD = "com.braterio.logfaces.config.mongodb.password";
  public final static String MONGO_MANAGE_INDEXES = "com.braterio.logfaces.config.mongodb.manageIndexes";
  public final static String MONGO_FORCE_SORTIGN = "com.braterio.logfaces.config.mongodb.forceSorting";
  
  /**
   * Dotted keys for monitoring thresholds on memory, threads, overload and overflow size.
   */
  public final static String MON_LOWMEM = "com.braterio.logfaces.monitoring.lowMemoryThreshold";
  public final static String MON_LOWMEM_COUNT = "com.braterio.logfaces.monitoring.lowMemoryCount";
  public final static String MON_THREADS = "com.braterio.logfaces.monitoring.highThreadCount";
  public final static String MON_OVERLOAD = "com.braterio.logfaces.monitoring.overloadThreshold";
  public final static String MON_MAX_OVERFLOW = "com.braterio.logfaces.monitoring.overflowSize";

  public final static String URL_REVISION = "com.braterio.logfaces.url.revision";
  public final static String URL_DOWNLOADS = "com.braterio.logfaces.url.downloads";
  public final static String URL_UPDATES = "com.braterio.logfaces.url.updates";
  public final static String URL_NOTES = "com.braterio.logfaces.url.notes";
  public final static String URL_SUPPORT = "com.braterio.logfaces.url.support";

  /**
   * Short setting names without a package prefix; Options stores them like any other key.
   */
  public final static String REMOTING_PORT = "remotingPort";
  public final static String BINDING_EXT = "externalBinding";
  public final static String BINDING_SSL = "externalSsl";
  public final static String SESSION_TIMEOUT = "lfsSessionTimeout";
  public final static String DB_CAPACITY = "dbCapacity";
  public final static String DB_BUFFER = "dbCommitBuffer";
  public final static String DB_MAX_FAILURES = "dbMaxNofFailures";
  public final static String DB_RECOVERY_RATE = "dbRecoveryRate";
  public final static String DB_RECOVERY_ATTEMPTS = "dbNofRecoveryAttempts";
  public final static String DB_MCRON = "dbMaintCron";
  public final static String DB_MANAGE_SCHEMA = "dbSchemaManaged";
  public final static String HIDE_INTERNAL_DOMAIN = "hideInternalDomain";
  public final static String EMAIL_SERVER = "emailServer";
  public final static String EMAIL_ACC = "emailAccount";
  public final static String EMAIL_FROM = "emailFrom";
  public final static String EMAIL_PWD = "emailPassword";
  public final static String EMAIL_SECURITY = "emailSecurity";
  public final static String EMAIL_PORT = "emailPort";

  /**
   * LDAP_PROPS and the three keys after it are separate names from the dotted LDAP_* keys above.
   */
  public final static String LDAP_PROPS = "ldapSettings";
  public final static String LDAP_AUTHENTICATION = "authentication";
  public final static String LDAP_AUTHORIZATION = "authorization";
  public final static String LDAP_ADMIN = "adminDelegate";

  /**
   * Generic attribute names, shared by more than one kind of configured element.
   */
  public final static String CLASS = "class";
  public final static String ENABLED = "enabled";
  public final static String LOCATION = "location";
  public final static String DESCRIPTION = "description";
  public final static String HOST = "host";
  public final static String PORT = "port";
  public final static String PROTOCOL = "protocol";
  public final static String SSL = "ssl";
  public final static String TYPE = "type";
  public final static String FILE = "file";
  public final static String FORMAT = "format";
  public final static String PATTERN = "pattern";
  public final static String TIME = "time";
  public final static String XPATTERN = "xpattern";
  public final static String DTF = "dtf";
  public final static String DEBUG = "debug";
  public final static String CRCLEN = "crcLen";

  //
  // Members
  //

  public Options() {
    // Values are kept whole: a comma in a value does not split it into a list.
    setDelimiterParsingDisabled(true);
  }

  /**
   * Two passes make the check symmetric: each key must exist in both with equal values. For {a=1}
   * against {a=1,b=2} the first pass succeeds, but the second reaches b, where "2".equals(null) is
   * false, so the result is false.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Options)) {
      return false;
    }
    Options other = (Options) o;
    Iterator<?> it = getKeys();
    while (it.hasNext()) {
      String key = it.next().toString();
      if (!getProperty(key).equals(other.getProperty(key))) {
        return false;
      }
    }
    it = other.getKeys();
    while (it.hasNext()) {
      String key = it.next().toString();
      if (!other.getProperty(key).equals(getProperty(key))) {
        return false;
      }
    }
    return true;
  }

  @Override
  public Options clone() {
    // A fresh Options keeps comma splitting off, and only the key/value pairs are carried over
    // into it.
    Options clone = new Options();
    Iterator<?> it = getKeys();
    while (it.hasNext()) {
      String key = it.next().toString();
      clone.setProperty(key, getProperty(key));
    }
    return clone;
  }

  /**
   * Reads the property child elements directly under from, taking name and value attributes; a
   * later element with the same name replaces the earlier value through setProperty. For example,
   * a property element with name port and value 8050 gives port=8050.
   */
  public static Options fromXML(Element from) {
    Options options = new Options();
    Iterator<?> it = from.selectNodes("property").iterator(); //$NON-NLS-1$
    while (it.hasNext()) {
      Element element = (Element) it.next();
      options.setProperty(element.attributeValue("name"), element.attributeValue("value")); //$NON-NLS-1$ //$NON-NLS-2$
    }
    return options;
  }

  /**
   * Writes one property element per key under parent, with the value's toString as text. fromXML
   * reads this same shape back, so a round trip keeps string values.
   */
  public void toXML(Element parent) {
    Iterator<?> it = getKeys();
    while (it.hasNext()) {
      String key = it.next().toString();
      String value = getProperty(key).toString();
      parent.addElement("property").addAttribute("name", key).addAttribute("value", value); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
  }

}
