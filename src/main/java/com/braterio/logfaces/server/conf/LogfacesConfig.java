/*
 * Holds the server's MongoDB connection and storage settings in a properties file and turns them
 * into driver client settings. The constructor reads the file at the given path and calls load.
 * load migrates legacy keys, rebuilds the file from a bundled template unless ConfigManager
 * reports read-only mode, resolves ${...} placeholders and parses the connection string into
 * server addresses. Getters read typed values with fallbacks, setters change only the in-memory
 * configuration, and save persists it with the raw placeholder text restored; the capped, TTL and
 * partitioned setters keep those modes mutually exclusive.
 */
package com.braterio.logfaces.server.conf;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.ReadConcern;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;
import com.mongodb.WriteConcern;
import com.braterio.logfaces.server.core.CollectionType;
import com.braterio.logfaces.server.util.Password;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.zeroturnaround.zip.ZipUtil;

public class LogfacesConfig implements Cloneable, DatabaseConfig {
  /**
   * In-memory properties behind every getter and setter; load replaces this object outright.
   */
  private PropertiesConfiguration config;
  /**
   * ServerAddress list built from the connection string by setConnectionString; it is not rebuilt
   * when the connection property is changed by any other route.
   */
  private List serverAddresses = Lists.newArrayList();
  /**
   * Maps each key whose file value was a ${...} placeholder to that raw text, so save can write
   * the placeholder back instead of the resolved value.
   */
  private Map placeholders = Maps.newHashMap();

  private String path;
  private Logger logger = LogManager.getLogger(getClass());
  /**
   * Also used by setPartitioned as the database name it forces.
   */
  public static String appDirName = "lfsp";
  public static String repoDirName = "lfsrepo";
  public static String logDirName = "log";
  public static String repoName = "repo";

  public String toString() {
    // For an all-default file this gives "localhost:27017, non-auth, no-ssl, REGULAR".
    return String.format("%s, %s, %s, %s", getConnectionString(), (isAuthEnabled() ? "auth" : "non-auth"), (isSsl() ? "ssl" : "no-ssl"), getStorageType());
  }

  /**
   * Re-reads the file at path, then overlays every in-memory property, so unsaved edits win but
   * keys present only in the file remain. The address list and placeholder map go into new
   * collections. Returns null after logging if the file can't be read.
   */
  public LogfacesConfig copy() {
    try {
      LogfacesConfig logfacesConfig = new LogfacesConfig();
      logfacesConfig.path = path;
      logfacesConfig.config = new PropertiesConfiguration();
      try (FileReader reader = new FileReader(path)) {
        logfacesConfig.config.read(reader);
      }
      logfacesConfig.serverAddresses = Lists.newArrayList(serverAddresses);
      logfacesConfig.placeholders = Maps.newHashMap(placeholders);

      for (String key : Lists.newArrayList(config.getKeys())) {
        logfacesConfig.config.setProperty(key, config.getProperty(key));
      }

      return logfacesConfig;
    } catch (Exception ex) {
      logger.fatal(ex.getMessage(), ex);
      return null;
    }
  }

  /**
   * Read and load failures are logged, not thrown, so the object may hold a partly read or empty
   * configuration.
   */
  public LogfacesConfig(String path) {
    this.path = path;
    config = new PropertiesConfiguration();
    try {
      try (FileReader reader = new FileReader(path)) {
        config.read(reader);
      }
      load();
    } catch (Exception ex) {
      logger.error(ex.getMessage(), ex);
    }
  }

  /**
   * Leaves config and path unset; copy fills them in itself.
   */
  public LogfacesConfig() {
  }

  /**
   * Order matters: legacy keys are converted in memory before the template rewrite so it can carry
   * them over. The file is re-read before placeholders are resolved, so resolved values are never
   * written. The connection string is parsed last, after placeholders.
   */
  private void load() {
    try {
      { // converting slaveOK into a read preference
        // A present slaveOK flag becomes readPref: "true" gives secondaryPreferred, anything else
        // primary, and the old key is then removed.
        String s = config.getString("com.braterio.logfaces.config.mongodb.slaveOK", null);
        if (s != null) {
          try {
            setReadPreference(Boolean.valueOf(s) ? ReadPreference.secondaryPreferred().getName() : ReadPreference.primary().getName());
          } catch (Exception ex) {
            setReadPreference(ReadPreference.primary().getName());
          }
          config.clearProperty("com.braterio.logfaces.config.mongodb.slaveOK");
        }
      }
      { // normalizing write concern names
        String s = config.getString("com.braterio.logfaces.config.mongodb.writeConcern", "");
        // Maps old write concern names to current driver names, e.g. SAFE becomes ACKNOWLEDGED;
        // any other value stays as it is.
        if ("NORMAL".equals(s) || "NONE".equals(s)) {
          config.setProperty("com.braterio.logfaces.config.mongodb.writeConcern", "UNACKNOWLEDGED");
        } else if ("SAFE".equals(s)) {
          config.setProperty("com.braterio.logfaces.config.mongodb.writeConcern", "ACKNOWLEDGED");
        } else if ("REPLICAS_SAFE".equals(s)) {
          config.setProperty("com.braterio.logfaces.config.mongodb.writeConcern", "W2");
        } else if ("FSYNC_SAFE".equals(s)) {
          config.setProperty("com.braterio.logfaces.config.mongodb.writeConcern", "JOURNALED");
        }
      }
      if (!ConfigManager.isReadOnly()) {
        // rewriting the file from the template, keeping current values or defaults
        Resource tmpl = new DefaultResourceLoader().getResource("classpath:com/braterio/logfaces/server/conf/conf.template");

        try (InputStream in = tmpl.getInputStream()) {
          // Overwrites the configuration file with the template's mongodb.properties entry, so
          // after this step only keys listed in the template survive.
          ZipUtil.unpackEntry(in, "mongodb.properties", new File(path));
        }
        PropertiesConfiguration newProps = new PropertiesConfiguration();
        try (FileReader reader = new FileReader(path)) {
          newProps.read(reader);
        }
        // Each template key takes the current value if set, otherwise getDefault; e.g. a file
        // lacking ttlDays gets 7.
        for (String key : Lists.newArrayList(newProps.getKeys())) {
          Object val = config.getProperty(key);
          if (val == null) {
            val = getDefault(key);
          }
          newProps.setProperty(key, val);
        }
        // saving updated config
        try (FileWriter writer = new FileWriter(path)) {
          newProps.write(writer);
        }
      }

      // Reloads from disk so config matches exactly what the file now holds.
      config = new PropertiesConfiguration();
      try (FileReader reader = new FileReader(path)) {
        config.read(reader);
      }
      // resolving placeholders
      for (String key : Lists.newArrayList(config.getKeys())) {
        String v = config.getString(key);
        // Only values that both start with "${" and end with "}" count as placeholders; the
        // resolved value replaces them in memory only.
        if (v != null && v.startsWith("${") && v.endsWith("}")) {
          // value is placeholder
          placeholders.put(key, v);
          config.setProperty(key, EnvironmentPaths.resolveValue(v));
        }
      }

      String[] connectionStrings = config.getStringArray("com.braterio.logfaces.config.mongodb.connection");
      // Without a connection key, host and port are combined, e.g. missing both gives
      // "localhost:27017".
      if (connectionStrings == null || connectionStrings.length == 0) {
        connectionStrings = new String[]{String.format("%s:%d", config.getString("com.braterio.logfaces.config.mongodb.host", "localhost"), config.getInt("com.braterio.logfaces.config.mongodb.port", 27017))};
      }
      setConnectionString(StringUtils.join(connectionStrings, ","));
    } catch (Throwable e) {throw rethrow(e);
    }
  }

  /**
   * Writes nothing in read-only mode. When placeholders exist, a clone of config gets the raw
   * ${...} text restored before writing, so the live config keeps its resolved values.
   */
  public void save() {
    try {
      if (ConfigManager.isReadOnly()) {
        return;
      }
      if (placeholders.isEmpty()) {
        try (FileWriter writer = new FileWriter(path)) {
          config.write(writer);
        }
      } else {
        // deal with placeholders
        PropertiesConfiguration pc = (PropertiesConfiguration) config.clone();
        for (String key : (Set<String>) placeholders.keySet()) {
          pc.setProperty(key, placeholders.get(key));
        }
        try (FileWriter writer = new FileWriter(path)) {
          pc.write(writer);
        }
      }
    } catch (Throwable e) {throw rethrow(e);
    }
  }

  /**
   * Applies write concern, read concern, read preference, SSL flag and hosts. A credential is
   * added only when isAuthEnabled. With SSL on, it also sets an SSLContext built from
   * SSLContextBuilder defaults and the invalid-host setting. Checked failures escape unchecked
   * through rethrow.
   */
  public MongoClientSettings buildClientSettings() {
    try {
      MongoClientSettings.Builder builder = MongoClientSettings
          .builder()
          .writeConcern(getWriteConcern())
          .readConcern(getReadConcern())
          .readPreference(getReadPreference())
          .applyToSslSettings(builder1 -> builder1.enabled(isSsl()))
          .applyToClusterSettings(builder1 -> builder1.hosts(getServerAddresses()));

      if (isAuthEnabled()) {
        builder = builder.credential(getCredential());
      }

      if (isSsl()) {
        // sslContext
        SSLContext sslContext = new SSLContextBuilder()
            .build();

        builder.applyToSslSettings(builder1 -> builder1.context(sslContext))
            .applyToSslSettings(builder1 -> builder1.invalidHostNameAllowed(isInvalidHostAllowed()));
      }

      return builder.build();
    } catch (Throwable e) {throw rethrow(e);
    }
  }

  public String getDbName() {
    return config.getString("com.braterio.logfaces.config.mongodb.dbname", "logfaces");
  }

  @Override
  public String getDatabaseName() {
    return getDbName();
  }

  /**
   * Blank names fall back to "logfaces", the same default getDbName uses.
   */
  public void setDbName(String sDb) {
    config.setProperty("com.braterio.logfaces.config.mongodb.dbname", StringUtils.isBlank(sDb) ? "logfaces" : sDb);
  }

  /**
   * Joins the stored value or values with commas; reflects the property, not serverAddresses.
   */
  public String getConnectionString() {
    String[] csArr = config.getStringArray("com.braterio.logfaces.config.mongodb.connection");
    if (csArr == null) {
      return "";
    }
    return StringUtils.join(csArr, ",");
  }

  /**
   * Clears and rebuilds serverAddresses from comma-separated host:port items. An item without a
   * port or with a non-numeric port is logged and skipped, e.g. "a:27017,b" yields only a:27017.
   * The full string is stored unchanged either way.
   */
  public void setConnectionString(String connectionString) {
    serverAddresses.clear();
    String[] addresses = StringUtils.split(connectionString, ",");
    for (String address : addresses) {
      try {
        String[] hs = StringUtils.split(address, ":");
        serverAddresses.add(new ServerAddress(hs[0], Integer.parseInt(hs[1])));
      } catch (Exception ex) {
        logger.error(ex.getMessage(), ex);
      }
    }
    config.setProperty("com.braterio.logfaces.config.mongodb.connection", connectionString);
  }

  public String getUser() {
    return config.getString("com.braterio.logfaces.config.mongodb.user", "");
  }

  public String getUserDb() {
    return config.getString("com.braterio.logfaces.config.mongodb.userdb", "");
  }

  /**
   * The stored password is encrypted; a blank value and a decryption failure both yield "".
   */
  public String getPassword() {
    String e = config.getString("com.braterio.logfaces.config.mongodb.password", "");
    try {
      return StringUtils.isBlank(e) ? "" : Password.decrypt(e);
    } catch (Exception ex) {
      return "";
    }
  }

  /**
   * Null when any of user, user database or password is blank.
   */
  public MongoCredential getCredential() {
    return isAuthEnabled() ? MongoCredential.createCredential(getUser(), getUserDb(), getPassword().toCharArray()) : null;
  }

  /**
   * A missing key means UNACKNOWLEDGED, while an unrecognised name, whether valueOf returns null
   * or throws, falls back to ACKNOWLEDGED.
   */
  public WriteConcern getWriteConcern() {
    try {
      WriteConcern wc = WriteConcern.valueOf(config.getString("com.braterio.logfaces.config.mongodb.writeConcern", "UNACKNOWLEDGED"));
      return wc != null ? wc : WriteConcern.ACKNOWLEDGED;
    } catch (Exception ex) {
      return WriteConcern.ACKNOWLEDGED;
    }
  }

  public String getWriteConcernName() {
    return config.getString("com.braterio.logfaces.config.mongodb.writeConcern", "UNACKNOWLEDGED");
  }

  /**
   * Stores the given name only if valueOf accepts it; otherwise UNACKNOWLEDGED is stored.
   */
  public void setWriteConcern(String writeConcernName) {
    try {
      WriteConcern wc = WriteConcern.valueOf(writeConcernName);
      config.setProperty("com.braterio.logfaces.config.mongodb.writeConcern", wc != null ? writeConcernName : "UNACKNOWLEDGED");
    } catch (Exception ex) {
      config.setProperty("com.braterio.logfaces.config.mongodb.writeConcern", "UNACKNOWLEDGED");
    }
  }

  /**
   * Matches "local" and "majority" case-insensitively; any other value, including the "default"
   * fallback, gives ReadConcern.DEFAULT.
   */
  public ReadConcern getReadConcern() {
    try {
      String lvl = config.getString("com.braterio.logfaces.config.mongodb.readConcern", "default");
      if (lvl.equalsIgnoreCase("local")) {
        return ReadConcern.LOCAL;
      } else if (lvl.equalsIgnoreCase("majority")) {
        return ReadConcern.MAJORITY;
      }
      return ReadConcern.DEFAULT;
    } catch (Exception ex) {
      return ReadConcern.DEFAULT;
    }
  }

  /**
   * Reads the level field of the read concern's document and upper-cases it, e.g. MAJORITY. If the
   * lookup fails, as when the document has no level, it returns "DEFAULT".
   */
  public String getReadConcernLevel() {
    try {
      return getReadConcern().asDocument().get("level").asString().getValue().toUpperCase();
    } catch (Exception ex) {
      return "DEFAULT";
    }
  }

  /**
   * Stored without validation; getReadConcern maps unknown levels to DEFAULT.
   */
  public void setReadConcern(String level) {
    config.setProperty("com.braterio.logfaces.config.mongodb.readConcern", level);
  }

  /**
   * Missing or unparseable names fall back to primary.
   */
  public ReadPreference getReadPreference() {
    try {
      ReadPreference readPreference = ReadPreference.valueOf(config.getString("com.braterio.logfaces.config.mongodb.readPref", ReadPreference.primary().toString()));
      return readPreference != null ? readPreference : ReadPreference.primary();
    } catch (Exception ex) {
      return ReadPreference.primary();
    }
  }

  /**
   * Only names that ReadPreference.valueOf accepts are stored; anything else stores primary's
   * name.
   */
  public void setReadPreference(String readPref) {
    try {
      ReadPreference readPreference = ReadPreference.valueOf(readPref);
      config.setProperty("com.braterio.logfaces.config.mongodb.readPref", readPreference != null ? readPref : ReadPreference.primary().getName());
    } catch (Exception ex) {
      config.setProperty("com.braterio.logfaces.config.mongodb.readPref", ReadPreference.primary().getName());
    }
  }


  /**
   * Tests the raw stored values, so the encrypted password only has to be non-blank, not
   * decryptable.
   */
  public boolean isAuthEnabled() {
    String user = config.getString("com.braterio.logfaces.config.mongodb.user");
    String pass = config.getString("com.braterio.logfaces.config.mongodb.password");
    String db = config.getString("com.braterio.logfaces.config.mongodb.userdb");

    return !StringUtils.isBlank(user) && !StringUtils.isBlank(db) && !StringUtils.isBlank(pass);
  }


  /**
   * Blank arguments are stored as ""; the password is encrypted before storing, and getPassword
   * reverses that.
   */
  public void setCredentials(String user, String db, String pass) {
    config.setProperty("com.braterio.logfaces.config.mongodb.user", StringUtils.isBlank(user) ? "" : user);
    config.setProperty("com.braterio.logfaces.config.mongodb.userdb", StringUtils.isBlank(db) ? "" : db);
    config.setProperty("com.braterio.logfaces.config.mongodb.password", StringUtils.isBlank(pass) ? "" : Password.encrypt(pass));
  }

  public boolean isInvalidHostAllowed() {
    try {
      return config.getBoolean("com.braterio.logfaces.config.mongodb.invalidHostAllowed", false);
    } catch (Exception ex) {
      return false;
    }
  }

  public void setInvalidHostAllowed(boolean v) {
    config.setProperty("com.braterio.logfaces.config.mongodb.invalidHostAllowed", v);
  }

  public boolean isSsl() {
    try {
      return config.getBoolean("com.braterio.logfaces.config.mongodb.ssl", false);
    } catch (Exception ex) {
      return false;
    }
  }

  public void setSsl(boolean v) {
    config.setProperty("com.braterio.logfaces.config.mongodb.ssl", v);
  }

  public boolean isCapped() {
    try {
      return config.getBoolean("com.braterio.logfaces.config.mongodb.capped", false);
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Negative sizes are stored as 0. Enabling capped clears TTL and partitioning. Those calls pass
   * false, so they don't call back into this setter and the chain ends.
   */
  public void setCapped(boolean capped, long size) {
    config.setProperty("com.braterio.logfaces.config.mongodb.capped", capped);
    config.setProperty("com.braterio.logfaces.config.mongodb.cappedSize", (size > 0) ? size : 0L);

    if (capped) {
      setTtl(false, 0);
      setPartitioned(false, 0);
    }
  }

  public long getCappedSize() {
    try {
      // Read as an int, so a stored value outside int range fails conversion and 0 is returned.
      return config.getInt("com.braterio.logfaces.config.mongodb.cappedSize", 0);
    } catch (Exception ex) {
      return 0L;
    }
  }

  /**
   * True only when the flag is set and ttlDays is positive.
   */
  public boolean isTtl() {
    try {
      return config.getBoolean("com.braterio.logfaces.config.mongodb.ttl", false) && (getTtlDays() > 0L);
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * The flag is stored true only with a positive day count. setTtl(true, 0), for example, stores
   * ttl false and ttlDays 0 yet still clears capped and partitioned.
   */
  public void setTtl(boolean ttl, int ttlDays) {
    config.setProperty("com.braterio.logfaces.config.mongodb.ttl", ttl && (ttlDays > 0));
    config.setProperty("com.braterio.logfaces.config.mongodb.ttlDays", (ttlDays > 0) ? ttlDays : 0);
    if (ttl) {
      setCapped(false, 0);
      setPartitioned(false, 0);
    }
  }

  public long getTtlDays() {
    try {
      return config.getInt("com.braterio.logfaces.config.mongodb.ttlDays", 0);
    } catch (Exception ex) {
      return 0L;
    }
  }

  /**
   * Only capped and TTL are checked, so partitioned storage also counts as regular here.
   */
  public boolean isRegular() {
    return !isCapped() && !isTtl();
  }

  public boolean isPartitioned() {
    try {
      return config.getBoolean("com.braterio.logfaces.config.mongodb.partitioned", false) && (getPartitionDays() > 0);
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * As in setTtl, the flag needs a positive day count. Enabling it clears capped and TTL and sets
   * the database name to appDirName.
   */
  public void setPartitioned(boolean partitioned, int days) {
    config.setProperty("com.braterio.logfaces.config.mongodb.partitioned", partitioned && (days > 0));
    config.setProperty("com.braterio.logfaces.config.mongodb.pdays", (days > 0) ? days : 0);
    if (partitioned) {
      // disabling capped and ttl
      setCapped(false, 0);
      setTtl(false, 0);

      // forcing proper db collection names
      setDbName(appDirName);
    }
  }

  public int getPartitionDays() {
    try {
      return config.getInt("com.braterio.logfaces.config.mongodb.pdays", 0);
    } catch (Exception ex) {
      return 0;
    }
  }

  @Override
  public int getPartitionSize() {
    return getPartitionDays();
  }

  @Override
  public CollectionType getStorageMode() {
    return getStorageType();
  }

  /**
   * Flags are checked in the fixed order capped, TTL, partitioned, so if the file sets several,
   * the first one wins.
   */
  public CollectionType getStorageType() {
    return isCapped() ? CollectionType.CAPPED :
        (isTtl()) ? CollectionType.TTL :
            (isPartitioned()) ? CollectionType.PARTITIONED :
                CollectionType.REGULAR;
  }

  /**
   * limit means the capped size, TTL days or partition days, depending on type; any other type
   * disables all three.
   */
  public void setStorageType(CollectionType type, int limit) {
    switch (type) {
      case CAPPED:
        setCapped(true, limit);
        break;
      case TTL:
        setTtl(true, limit);
        break;
      case PARTITIONED:
        setPartitioned(true, limit);
        break;
      default:
        setCapped(false, 0);
        setTtl(false, 0);
        setPartitioned(false, 0);

    }
  }

  public boolean isForceSorting() {
    try {
      return config.getBoolean("com.braterio.logfaces.config.mongodb.forceSorting", true);
    } catch (Exception ex) {
      return true;
    }
  }

  public void setForceSorting(boolean b) {
    config.setProperty("com.braterio.logfaces.config.mongodb.forceSorting", b);
  }

  /**
   * Returns the live list, so callers see changes made by later setConnectionString calls.
   */
  public List getServerAddresses() {
    return serverAddresses;
  }

  /**
   * Supplies values during load for template keys missing from the current file; keys not listed
   * here default to "".
   */
  public Object getDefault(String key) {
    if ("com.braterio.logfaces.config.mongodb.invalidHostAllowed".equals(key)) {
      return false;
    }
    if ("com.braterio.logfaces.config.mongodb.ttl".equals(key)) {
      return false;
    }
    if ("com.braterio.logfaces.config.mongodb.ttlDays".equals(key)) {
      return 7;
    }
    if ("com.braterio.logfaces.config.mongodb.capped".equals(key)) {
      return false;
    }
    if ("com.braterio.logfaces.config.mongodb.cappedSize".equals(key)) {
      return 500;
    }
    if ("com.braterio.logfaces.config.mongodb.connection".equals(key)) {
      return "localhost:27017";
    }
    if ("com.braterio.logfaces.config.mongodb.host".equals(key)) {
      return "localhost";
    }
    if ("com.braterio.logfaces.config.mongodb.port".equals(key)) {
      return 27017;
    }
    if ("com.braterio.logfaces.config.mongodb.indexes".equals(key)) {
      return "loggerTimeStamp,loggerLevel,thrown,domainName,loggerName,hostName";
    }
    if ("com.braterio.logfaces.config.mongodb.maint.indexes".equals(key)) {
      return true;
    }
    if ("com.braterio.logfaces.config.mongodb.maint.repair".equals(key)) {
      return true;
    }
    if ("com.braterio.logfaces.config.mongodb.manageIndexes".equals(key)) {
      return false;
    }
    if ("com.braterio.logfaces.config.mongodb.dbname".equals(key)) {
      return "logfaces";
    }
    if ("com.braterio.logfaces.config.mongodb.user".equals(key)) {
      return "";
    }
    if ("com.braterio.logfaces.config.mongodb.password".equals(key)) {
      return "";
    }
    if ("com.braterio.logfaces.config.mongodb.slaveOK".equals(key)) {
      return false;
    }
    if ("com.braterio.logfaces.config.mongodb.writeConcern".equals(key)) {
      return "UNACKNOWLEDGED";
    }
    if ("com.braterio.logfaces.config.mongodb.readPref".equals(key)) {
      return "primary";
    }
    if ("com.braterio.logfaces.config.mongodb.getLastErrorRate".equals(key)) {
      return 20;
    }
    if ("com.braterio.logfaces.config.mongodb.forceSorting".equals(key)) {
      return true;
    }

    return "";
  }

  /**
   * Exports the file as saved on disk, not unsaved in-memory edits, into directory to under the
   * same file name. Without keepCredentials, user and password are blanked while userdb is kept.
   * Errors are logged, not thrown.
   */
  public void exportTo(File to, boolean keepCredentials) {
    try {
      File toFile = new File(path);
      PropertiesConfiguration c = new PropertiesConfiguration();
      try (FileReader reader = new FileReader(path)) {
        c.read(reader);
      }
      if (!keepCredentials) {
        c.setProperty("com.braterio.logfaces.config.mongodb.user", "");
        c.setProperty("com.braterio.logfaces.config.mongodb.password", "");
      }
      try (FileWriter writer = new FileWriter(String.format("%s%s%s", to.getCanonicalFile(), File.separator, toFile.getName()))) {
        c.write(writer);
      }
    } catch (Exception ex) {
      logger.error(ex.getMessage(), ex);
    }
  }

  /**
   * Delegates to copy, so it can return null.
   */
  @Override
  public Object clone() {
    return copy();
  }

  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
    // At each call site T is inferred as RuntimeException, so checked exceptions escape without a
    // throws clause; the return type lets callers write throw rethrow(e).
    throw (T) e;
  }
}
