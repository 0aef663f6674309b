/*
 * Keeps the server's settings as one shared instance, backed by a dom4j XML document read from and
 * written back to a single file path. load parses the file and, unless the read-only system
 * property is set, runs migrations on it; it then copies attributes into an in-memory key/value
 * store that the getters and setters use. save goes the other way: it rebuilds sections of the
 * document from that store, asks several managers to save, and rewrites the file. start loads once
 * and stop saves, with a started flag guarding both. Failures in load, save and exportConfig are
 * rethrown unchecked, so callers see them without a throws clause.
 */
package com.braterio.logfaces.server.conf;

import com.google.common.collect.Maps;
import com.braterio.logfaces.server.access.AccessManager;
import com.braterio.logfaces.server.core.AuthType;
import com.braterio.logfaces.server.core.Lifecycle;
import com.braterio.logfaces.server.core.RetentionPeriod;
import com.braterio.logfaces.server.core.StorageType;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.database.DatabaseManager2;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.pairing.PairingManager;
import com.braterio.logfaces.server.receivers.ReceiverManager;
import com.braterio.logfaces.server.reports.ReportManager;
import com.braterio.logfaces.server.trigger.TriggerManager;
import com.braterio.logfaces.server.util.ConfigMigrator;
import com.braterio.logfaces.server.util.Password;
import com.braterio.logfaces.server.util.Priority;
import com.braterio.logfaces.server.util.TimeSpan;
import com.braterio.logfaces.server.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.MultiPartEmail;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.quartz.CronExpression;

/**
 * Singleton holding the server configuration loaded from the XML settings file.
 * 
 */
public class ServerConfig implements Lifecycle {

  /**
   * Lazily created by getInstance; the class has no other way to obtain a shared instance.
   */
  private static ServerConfig instance;

  /**
   * Makes start and stop idempotent: a second start does not reload, and stop without start does
   * not save.
   */
  private boolean started;
  private Logger logger = LogManager.getLogger(getClass());
  private String configPath;
  /**
   * The parsed settings tree. load sets it and save edits it in place before writing it out, so
   * getDocument, selectElement and the criteria readers see the state from the latest load or
   * save.
   */
  private Document document;
  private ComponentConfig settings = new ComponentConfig(); // current settings are all stored in here

  /**
   * The method is synchronized, so concurrent first calls create only one instance.
   */
  public static synchronized ServerConfig getInstance() {
    if(instance == null) {
      instance = new ServerConfig();
    }
    return instance;
  }
  
  @Override
  public void start() {
    if(started) {
      return;
    }
    // The path comes from PathConfig, and load stores it so that a later save writes back to the
    // same file.
    load(PathConfig.getConfigPath());
    started = true;
  }
  
  @Override
  public void stop() {
    if(!started) {
      return;
    }
    try{
      // A failed save is logged and the server still counts as stopped, so restart still reloads
      // from whatever is on disk.
      save();
    } catch(Exception ex) {
      logger.error(ex.getMessage(), ex);
    }
    started = false;
  }
  
  @Override
  public void restart() {
    stop();
    start();
  }
  
  @Override
  public boolean isActive() {
    return started;
  }
  
  /**
   * Must run before the getters that rely on loaded state, such as getLdapSettings,
   * getCommitCriteria and save. Sections are handled in a fixed order: parse, migrate,
   * deduplicate, generic settings, MDC names, custom levels, then LDAP/security. An invalid
   * remoting port, a missing database element or a bad authentication name aborts the whole load.
   * Most per-attribute parse errors only log a warning and leave the default in place.
   */
  @SuppressWarnings("all")
  public void load(String filePath) {
    try {
      configPath = filePath;
      InputStream stream = new FileInputStream(filePath);
      try {
        SAXReader reader = new SAXReader();
        // Turns off resolution of external general and parameter entities, so the parser never
        // fetches entity content referenced from the file.
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        document = reader.read(stream);
      } finally {
        stream.close();
      }
      Element rootElement = document.getRootElement();

      // Migration rewrites the tree and may touch other files, so it is skipped when the
      // configuration is read-only. The document is still parsed and read normally in that case.
      if(!isReadOnly()) {
        ConfigMigrator.convertStorageProperties();
        ConfigMigrator.convertPivot(rootElement);
        ConfigMigrator.convertHubReceivers(rootElement);
        ConfigMigrator.convertTriggers(rootElement);
        ConfigMigrator.convertReports(rootElement);
        // Whether roles are migrated with database storage in mind depends on the storage type
        // from the system property, not on anything in the file.
        ConfigMigrator.convertSecurityRoles(rootElement, usesDatabase());
        ConfigMigrator.extractPatternsLibrary();
        ConfigMigrator.convertAuthentication(rootElement);
      }
      // Runs after migration so that duplicates created by it are also dropped. Each section read
      // below, and later rewritten by save, then exists once.
      removeDuplicateNodes();

      { // generic settings
        Element element = (Element)rootElement.selectSingleNode("remoting");
        if(element != null) {
          String s = element.attributeValue("port");
          // setRemotingPort throws for values outside 1–65000, and that exception escapes the
          // surrounding catch-all and fails load.
          if(s != null) setRemotingPort(Integer.parseInt(s));
          s = element.attributeValue("host");
          if(s != null) {
            setExternalBinding(s);
          }
          s = element.attributeValue("ssl");
          // A missing ssl attribute turns SSL off explicitly, rather than keeping whatever value
          // was set before.
          setExternalSsl(s != null ? Boolean.parseBoolean(s) : false);
          s = element.attributeValue("sessionTimeout");
          if(s != null) {
            // The attribute is in minutes and is stored in milliseconds. For example, 30 becomes
            // 30*60*1000 = 1,800,000 ms; the long literal keeps the product in long arithmetic.
            setSessionTimeout(Integer.parseInt(s)*60L*1000);
          }
        }
        // The database element is required: unlike remoting and email, it has no null check, so
        // its absence makes attributeValue throw and fails load.
        element = (Element)rootElement.selectSingleNode("database");
        String value = element.attributeValue("dayCapacity");
        if(value != null) {
          try{
            // A non-numeric value falls back to RetentionPeriod.D1. A missing attribute leaves the
            // getter's NONE default.
            setDbCapacity(RetentionPeriod.fromDays(Integer.parseInt(value)));
          } catch(NumberFormatException ignore) {
            logger.warn("capacity must be whole numeric value, using default");
            setDbCapacity(RetentionPeriod.D1);
          }
        }
        value = element.attributeValue("schemaManaged");
        if(value != null) {
          try{
            setSchemaManaged(Boolean.parseBoolean(value));
          } catch(Exception ignore) {
            logger.warn("dbSchemaManaged is not boolean, using default");
          }
        }
        value = element.attributeValue("count");
        if(value != null) {
          try{
            setCountEnabled(Boolean.parseBoolean(value));
          } catch(Exception ignore) {
            logger.warn("count is not boolean, using default");
          }
        }
        value = element.attributeValue("commitBuffer");
        if(value != null) {
          try{
            int num = Integer.parseInt(value);
            // Zero or negative values are ignored, leaving the default of 50.
            if(num > 0) {
              setCommitBuffer(num);
            }
          } catch(NumberFormatException ignore) {
            logger.warn("commitBufferSize must be whole numeric value, using default");
          }
        }
        value = element.attributeValue("maxNofFailures");
        if(value != null) {
          try{
            int num = Integer.parseInt(value);
            if(num > 0) {
              setMaxNofFailures(num);
            }
          } catch(NumberFormatException ignore) {
            logger.warn("maxNofFailures must be whole numeric value, using default");
          }
        }
        value = element.attributeValue("recoveryRate");
        if(value != null) {
          try{
            int num = Integer.parseInt(value);
            if(num > 0) {
              // Minutes again become milliseconds; 5 becomes 300,000. Only positive values are
              // applied.
              setRecoveryRate(num*60L*1000);
            }
          } catch(NumberFormatException ignore) {
            logger.warn("recoveryRate must be whole numeric value, using default");
          }
        }
        value = element.attributeValue("nofRecoveryAttempts");
        if(value != null) {
          try{
            int num = Integer.parseInt(value);
            // Any parsed integer is passed on, and the setter turns non-positive values into 0.
            setNofRecoveryAttempts(num);
          } catch(NumberFormatException ignore) {
            logger.warn("nofRecoveryAttempts must be whole numeric value, using default");
          }
        }
        value = element.attributeValue("repoHosts");
        if(value != null) {
          try{
            setRepoHosts(Boolean.parseBoolean(value));
          } catch(NumberFormatException ignore) {
            logger.warn("repoCap must be whole numeric value, using default");
          }
        }
        value = element.attributeValue("repoCap");
        if(value != null) {
          try{
            setRepoCap(Integer.parseInt(value));
          } catch(NumberFormatException ignore) {
            logger.warn("repoCap must be whole numeric value, using default");
          }
        }
        value = element.attributeValue("msgCap");
        if(value != null) {
          try{
            setMessageCap(Integer.parseInt(value));
          } catch(NumberFormatException ignore) {
            logger.warn("msgCap must be whole numeric value, using default");
          }
        }
        try{
          // setMaintCron rethrows an invalid cron expression unchecked; catching it here keeps one
          // bad expression from failing the whole load. A missing attribute is blank and stores
          // the empty string.
          setMaintCron(element.attributeValue("maintCron"));
        } catch(Exception ignore) {
          logger.warn("maintCron is invalid, using default");
        }

        element = (Element)rootElement.selectSingleNode("email");
        if(element != null) {
          setEmailServer(element.attributeValue("emailServer"));
          setEmailAccount(element.attributeValue("emailAccount"));
          setEmailFrom(element.attributeValue("emailFrom"));
          String pw = element.attributeValue("emailPassword");
          // Accepts the password either encrypted or in plain text. An encrypted value is
          // decrypted, so the store always holds plain text, and save encrypts it again.
          setEmailPassword(Password.isEncrypted(pw) ? Password.decrypt(pw) : pw);
          setEmailSecurity(element.attributeValue("emailSecurity"));
          try{
            // A missing or non-numeric port makes parseInt throw; the catch keeps the current
            // value.
            setEmailPort(Integer.parseInt(element.attributeValue("emailPort")));
          } catch(Exception ignore) {
            logger.warn("emailPort must be whole numeric value, using default");
          }
        }
      }
      { // mdc mapping
        List list = rootElement.selectNodes("mdcMapping/name");
        for(int i = 0; i < list.size(); i++) {
          // Names are stored by their position in the file, so their order defines each slot's
          // index.
          ConfigKeys.setMdcName(i, ((Node)list.get(i)).getText());
        }
      }
      { // custom levels
        // Each level is checked on its own, so one bad entry does not stop the others.
        List list = rootElement.selectNodes("customLevels/level");
        for(Iterator i = list.iterator(); i.hasNext();) {
          try {
            Element level = (Element)i.next();
            int value = Integer.parseInt(level.attributeValue("value"));
  
            // A missing value attribute, a value outside the range between the ALL and OFF levels,
            // or a missing or empty name all end up in the catch. Such an entry is logged and
            // skipped.
            if(value < LfsLevel.ALL.intLevel() || value > LfsLevel.OFF.intLevel()) {
              throw new Exception();
            }
            String name = level.attributeValue("name");
            if(name.length() == 0) {
              throw new Exception();
            }
            LfsLevel.forName(name, value);
          } catch(Exception ex) {
            logger.warn("invalid level detected in configuration");
          }
        }
      }
      
      // Built-in defaults are filled in first, so a file without a security section still gets a
      // complete property set. Any property in the file overrides its default, and unknown names
      // are added as well.
      Properties ldapSettings = new Properties();
      { // set defaults
        ldapSettings.setProperty("com.logfaces.ldap.serverHost", "localhost");
        ldapSettings.setProperty("com.logfaces.ldap.encryption", "false");
        ldapSettings.setProperty("com.logfaces.ldap.protocol", "ldap");
        ldapSettings.setProperty("com.logfaces.ldap.serverPort", "389");

        ldapSettings.setProperty("com.logfaces.ldap.managerDn", "cn=administrator,cn=users,dc=company,dc=com");
        ldapSettings.setProperty("com.logfaces.ldap.managerPw", "secret");

        ldapSettings.setProperty("com.logfaces.ldap.userSearchBase", "cn=users,dc=company,dc=com");
        ldapSettings.setProperty("com.logfaces.ldap.userSearchFilter", "sAMAccountName={0}");

        ldapSettings.setProperty("com.logfaces.ldap.groupSearchBase", "ou=groups,dc=company,dc=com");
        ldapSettings.setProperty("com.logfaces.ldap.groupSearchFilter", "member={0}");
        ldapSettings.setProperty("com.logfaces.ldap.groupRoleAttribute", "cn");
      }
      {
        Element element = (Element)rootElement.selectSingleNode("security");
        if(element != null) {
          {// read security settings
            String s = element.attributeValue("authentication");
            if(s != null){
              // AuthType.valueOf needs the exact constant name; an unknown name throws and fails
              // load.
              setAuthentication(AuthType.valueOf(s));
            }
            List list = element.selectNodes("property");
            for(int i = 0; i < list.size(); i++) {
              Element e = (Element)list.get(i);
              String name = e.attributeValue("name");
              String value = e.attributeValue("value");
              // An empty manager password is kept as is; only a non-empty one is decrypted.
              // saveSecurity applies the matching rule when writing.
              if(name.equals("com.logfaces.ldap.managerPw") && value.length() > 0) {
                value = Password.decrypt(value);
              }
              ldapSettings.setProperty(name, value);
            }
            
            s = element.attributeValue("authorization");
            if(s != null) {
              setAuthorization(Boolean.parseBoolean(s));
            }
            
            s = element.attributeValue("adminDelegate");
            if(s != null) {
              setAdminDelegate(Boolean.parseBoolean(s));
            }
          }
        }
      }
      setLdapSettings(ldapSettings);
      // Logged last, so the dump shows the values just applied, including the defaults.
      logger.info("system dump: " + getSystemDump());
    } catch (Throwable e) {
      // Every failure, checked ones included, reaches the caller unchanged but unchecked.
      throw sneakyThrow(e);
    }
  }
  
  /*
   * Removes duplicated top-level nodes from the settings XML,
   * keeping only the first one of each name.
   */
  private void removeDuplicateNodes() {
    // For each top-level element, all siblings with the same name are selected and every match
    // after the first is detached. For example, two email elements leave only the first one, and a
    // warning is logged for each removal.
    Element root = document.getRootElement();

    for(Element e : (List<Element>)root.elements()){
      String name = e.getName();
      List l = root.selectNodes(name);
      for(int i = 1; i < l.size(); i++){
        Node n = (Node)l.get(i);
        n.detach();
        logger.warn(String.format("duplicated node '%s' removed from configuration", name));
      }
    }
  }
  

  /**
   * Synchronized, so concurrent saves do not interleave their edits to the shared document. The
   * remoting and email elements must already exist, because they are updated in place without a
   * null check. The database, mdcMapping, customLevels and security elements are removed and
   * appended again, so they move to the end of the root. Any failure is logged, wrapped in an
   * Exception and rethrown unchecked.
   */
  public synchronized void save() {
    try {
      // In read-only mode neither the document nor the file is touched.
      if (isReadOnly()) {
        return;
      }

      try {
        Element rootElement = document.getRootElement();

        { // generic settings
          Element element = (Element) rootElement.selectSingleNode("remoting");
          element.addAttribute("host", settings.getString("externalBinding"));
          element.addAttribute("port", "" + getRemotingPort());
          element.addAttribute("ssl", "" + isExternalSsl());
        
          element = (Element) rootElement.selectSingleNode("email");
          element.addAttribute("emailServer", getEmailServer());
          element.addAttribute("emailPort", "" + getEmailPort());
          element.addAttribute("emailAccount", getEmailAccount());
          element.addAttribute("emailFrom", getEmailFrom());
          String pw = getEmailPassword();
          element.addAttribute("emailPassword", StringUtils.isBlank(pw) ? "" : Password.encrypt(pw));
          element.addAttribute("emailSecurity", getEmailSecurity());
        
          element = (Element) rootElement.selectSingleNode("database");
          if (element != null) {
            // The old database element is dropped whole, so no stale attributes or criteria
            // children survive.
            rootElement.remove(element);
          }
          element = rootElement.addElement("database");
          element.addAttribute("schemaManaged", Boolean.toString(isSchemaManaged()));
          element.addAttribute("commitBuffer", Integer.toString(getCommitBuffer()));
          element.addAttribute("dayCapacity", Integer.toString(getDbCapacity().getDays()));
          element.addAttribute("maxNofFailures", Integer.toString(getMaxNofFailures()));
          // Milliseconds are written back as whole minutes: 300,000 ms becomes 5. The 1 ms default
          // becomes 1/60000 = 0, which load ignores because it only applies positive values, so
          // the default comes back.
          element.addAttribute("recoveryRate", Long.toString(getRecoveryRate()/(60*1000)));
          element.addAttribute("nofRecoveryAttempts", Integer.toString(getNofRecoveryAttempts()));
          element.addAttribute("repoHosts", Boolean.toString(isRepoHosts()));
          element.addAttribute("repoCap", Integer.toString(getRepoCap()));
          element.addAttribute("msgCap", Integer.toString(getMessageCap()));
          element.addAttribute("count", Boolean.toString(isCountEnabled()));
          String maintCron = getMaintCron();
          element.addAttribute("maintCron", maintCron != null ? maintCron : StringUtils.EMPTY);

          // The commit criteria were discarded with the old element, so they are written again
          // into the new one from the storage's current criteria.
          DatabaseManager2.getInstance().getStorage().getCommitCriteria().save(element);

          // Each manager's save runs before the file is written, so the file is written only after
          // all of them have returned.
          ReceiverManager.getInstance().save(document.getRootElement());
        }
        { // triggers
          TriggerManager.getInstance().save();
        }
        { // reports
          ReportManager.getInstance().save();
        }
        { // pairings
          PairingManager.getInstance().save();
        }
        
        { // mdc mapping
          Element element = (Element)rootElement.selectSingleNode("mdcMapping");
          if(element != null) {
            rootElement.remove(element);
          }
          element = rootElement.addElement("mdcMapping");
          for(String name : (Collection<String>) ConfigKeys.getMdcNames()){
            // A null slot becomes an empty name element, which keeps the later names at their
            // indexes.
            element.addElement("name").setText(name != null ? name : StringUtils.EMPTY);
          }
        }
        { // custom levels
          Element element = (Element)rootElement.selectSingleNode("customLevels");
          if(element != null) {
            rootElement.remove(element);
          }
          element = rootElement.addElement("customLevels");
          for(LfsLevel level : (List<LfsLevel>) LfsLevel.getCustomLevels()) {
            element.addElement("level").addAttribute("name", level.name()).addAttribute("value", Integer.toString(level.intLevel()));
          }
        }
        { // save ldap security
          saveSecurity();
        }
        
        // FileWriter truncates the file at configPath and writes with the platform default
        // charset.
        FileWriter fileWriter = new FileWriter(configPath);
        try {
          XMLWriter xmlWriter = new XMLWriter(fileWriter, OutputFormat.createPrettyPrint());
          xmlWriter.write(document);
          xmlWriter.flush();
          xmlWriter.close();
        } finally {
          fileWriter.close();
        }
        logger.info("configuration modified and committed");
      } catch (Throwable e) {
        logger.error(StringUtils.EMPTY, e);
        throw new Exception(e);
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }
  
  public void exportConfig(File dir, boolean includeSecrets){
    try {
      File file = new File(String.format("%s%s%s", dir.getCanonicalPath(), File.separator, "lfs.xml"));
      // Works on a clone, so blanking secrets never changes the live document or the file saved
      // later.
      Document copy = (Document)document.clone();
      if(!includeSecrets){
        Element element = (Element) copy.getRootElement().selectSingleNode("email");
        if(element != null) {
          // Only the copy's account and password attributes are blanked; the email element itself
          // stays in the export.
          element.attribute("emailAccount").setValue("");
          element.attribute("emailPassword").setValue("");
        }
        // The XPath picks the LDAP manager password property, so other security properties are
        // exported unchanged.
        element = (Element)copy.getRootElement().selectSingleNode("security/property[@name='com.logfaces.ldap.managerPw']");
        if(element != null) {
          element.attribute("value").setValue("");
        }
      }
      FileWriter fileWriter = new FileWriter(file);
      try {
        XMLWriter xmlWriter = new XMLWriter(fileWriter, OutputFormat.createPrettyPrint());
        xmlWriter.write(copy);
        xmlWriter.flush();
        xmlWriter.close();
      } finally {
        fileWriter.close();
      }
    } catch(Throwable t){
      throw sneakyThrow(t);
    }
  }
  
  public String getSystemDump() {
    // Starts with two line separators, so the dump begins on its own lines after the log prefix.
    StringBuffer buf = new StringBuffer();
    buf.append(System.getProperty("line.separator"));
    buf.append(System.getProperty("line.separator"));
    
    // Pads each label to 30 characters, left-aligned, so the values line up in one column.
    String f = "\t%1$-30s: %2$s%n";
    buf.append(String.format(f, "OS", System.getProperty("os.name") + " (" + System.getProperty("os.version") + "), " + System.getProperty("os.arch")));
    buf.append(String.format(f, "JRE", System.getProperty("java.version") + " (" + Charset.defaultCharset().name() + ")"));
    Runtime r = Runtime.getRuntime();
    buf.append(String.format(f, "RAM", String.format("max: %s, total: %s, free: %s", Util.formatBytes(r.maxMemory()), Util.formatBytes(r.totalMemory()), Util.formatBytes(r.freeMemory()))));
    
    // lfs params
    buf.append(String.format(f, "External binding", String.format("%s:%d", getExternalBinding(), getRemotingPort())));
    buf.append(String.format(f, "SSL enabled", isExternalSsl()));
    buf.append(String.format(f, "Remoting timeout", TimeSpan.format(getSessionTimeout())));

    // storage
    StorageType type = getStorageType();
    buf.append(String.format(f, "Storage type", type));
    // Database tuning values are listed only when the storage type is not the none type.
    if(!type.isNone()){
      buf.append(String.format(f, "Database commitBuffer", getCommitBuffer()));
      buf.append(String.format(f, "Database retention", getDbCapacity().toString()));
      buf.append(String.format(f, "Database maxNofFailures", getMaxNofFailures()));
      buf.append(String.format(f, "Database nofRecoveryAttempts", getNofRecoveryAttempts()));
      buf.append(String.format(f, "Database recoveryRate", TimeSpan.format(getRecoveryRate())));
    }
    
    // Only sql, mongodb and bigquery add storage-specific lines; any other type adds nothing here.
    switch(getStorageType()) {
      default:
        break;
      case sql:
        buf.append(String.format(f, "Managed", String.format("%s", isSchemaManaged() ? "yes" : "no")));
        // These paths are read straight from system properties and print as null when unset.
        buf.append(String.format(f, "Database schema", System.getProperty("com.braterio.logfaces.config.schema")));
        buf.append(String.format(f, "Hibernate config", System.getProperty("com.braterio.logfaces.config.hibernate")));
        buf.append(String.format(f, "Commit criteria", getCommitCriteria().toString()));
        break;
      case mongodb:
        buf.append(String.format(f, "MongoDB params", new MongoSettings(PathConfig.getMongoConfig()).toString()));
        buf.append(String.format(f, "Commit criteria", getCommitCriteria().toString()));
        break;
      case bigquery:
        buf.append(String.format(f, "BigQuery params", new BigQueryParams().toString()));
        buf.append(String.format(f, "Commit criteria", getCommitCriteria().toString()));
        break;
    }
    
    buf.append(String.format(f, "MDC mapping", ConfigKeys.getMdcNames()));
    buf.append(String.format(f, "Email server", getEmailServer() + ":" + getEmailPort() + ", security - " + getEmailSecurity()));
    buf.append(String.format(f, "Email user account", getEmailAccount() ));
    if(isReadOnly()) {
      buf.append(String.format(f, "Immutable instance", "yes"));
    }
    
    return buf.toString();
  }
  
  /**
   * Builds a new JexlCriteria on each call from the database element in the document, not from the
   * in-memory settings. It therefore shows the state as of the last load or save.
   */
  public CriteriaFilter getCommitCriteria() {
    Element element = (Element)document.getRootElement().selectSingleNode("database");
    CriteriaFilter filter = new JexlCriteria();
    filter.load(element);
    return filter;
  }
    
  // getters/setters
  // /////////////////////////////////////////////////////////////
  
  // generic
  // /////////////////////////////////////////////////////////////
  public RetentionPeriod getDbCapacity() {
    RetentionPeriod value = (RetentionPeriod)settings.getProperty("dbCapacity"); 
    // An unset capacity reads as RetentionPeriod.NONE rather than null.
    return (value != null) ? value : RetentionPeriod.NONE;
  }

  public void setDbCapacity(RetentionPeriod capacity) {
    settings.setProperty("dbCapacity", capacity);
    logger.info("database capacity is '{}'", capacity);
  }

  public int getCommitBuffer() {
    return settings.getInt("dbCommitBuffer", 50);
  }

  public void setCommitBuffer(int commitBufferSize) {
    // Zero or negative input stores the default of 50, so the buffer size is always positive.
    settings.setProperty("dbCommitBuffer", commitBufferSize > 0 ? commitBufferSize : 50);
  }

  public int getRemotingPort() {
    return settings.getInt("remotingPort", 8050);
  }

  @SuppressWarnings("unused")
  public void setRemotingPort(int port) {
    // Only ports 1 through 65000 are accepted; any other value throws and leaves the previous port
    // in place.
    if(port > 0 && port <= 65000) {
      settings.setProperty("remotingPort", port);
    } else {
      throw new IllegalArgumentException("port number must be in range 1 - 65000");
    }
  }

  /**
   * Returns the live document, so a caller's edits are written out by the next save.
   */
  public Document getDocument() {
    return document;
  }

  public Element selectElement(String xPath) {
    // Returns null when nothing matches the XPath.
    return (Element)document.selectSingleNode(xPath);
  }

  public String getEmailServer() {
    return settings.getString("emailServer", "smtp.gmail.com");
  }

  public void setEmailServer(String emailServer) {
    settings.setProperty("emailServer", emailServer);
  }

  public String getEmailAccount() {
    return settings.getString("emailAccount", "myaccount@gmail.com");
  }

  public void setEmailAccount(String emailAccount) {
    settings.setProperty("emailAccount", emailAccount != null ? emailAccount : StringUtils.EMPTY);
  }

  public String getEmailPassword() {
    return settings.getString("emailPassword", StringUtils.EMPTY);
  }

  public void setEmailPassword(String emailPassword) {
    settings.setProperty("emailPassword", emailPassword != null ? emailPassword : StringUtils.EMPTY);
  }

  public String getEmailFrom() {
    return settings.getString("emailFrom", "no-reply@me.com");
  }

  public void setEmailFrom(String emailFrom) {
    // A null sender falls back to the same default the getter uses.
    settings.setProperty("emailFrom", emailFrom != null ? emailFrom : "no-reply@me.com");
  }

  public String getEmailSecurity() {
    // Normalizes the stored text case-insensitively: "tls" and "starttls" give STARTTLS, "ssl" and
    // "ssl/tls" give SSL/TLS, and anything else gives NONE. Because the setter stores null as the
    // empty string, a null input reads back as NONE, not as the STARTTLS default.
    String value = settings.getString("emailSecurity", "STARTTLS");
    if(value.equalsIgnoreCase("starttls") || value.equalsIgnoreCase("tls")){
      return "STARTTLS";
    } else if(value.equalsIgnoreCase("ssl") || value.equalsIgnoreCase("ssl/tls")){
      return "SSL/TLS";
    } else {
      return "NONE";
    }
  }

  public void setEmailSecurity(String emailSecurity) {
    settings.setProperty("emailSecurity", emailSecurity != null ? emailSecurity : StringUtils.EMPTY);
  }

  public int getEmailPort() {
    return settings.getInt("emailPort", 587);
  }

  public void setEmailPort(int emailPort) {
    // Ports 1 through 65534 are kept and anything else becomes 587; for example, 0 or 70000 stores
    // 587.
    settings.setProperty("emailPort", emailPort > 0 && emailPort < 65535 ? emailPort : 587);
  }

  public synchronized long getSessionTimeout() {
    // The default of 120,000 ms is two minutes.
    return settings.getLong("lfsSessionTimeout", 120000);
  }

  public synchronized void setSessionTimeout(long timeoutMs) {
    settings.setProperty("lfsSessionTimeout", timeoutMs);
  }
  
  public int getMaxNofFailures(){
    return settings.getInt("dbMaxNofFailures", 3);
  }
  
  public void setMaxNofFailures(int num){
    // Non-positive counts are replaced with the default of 3.
    settings.setProperty("dbMaxNofFailures", num > 0 ? num : 3);
  }

  public long getRecoveryRate(){
    // The value is in milliseconds; the default of 1 only applies until load or a setter stores a
    // real rate.
    return settings.getLong("dbRecoveryRate", 1);
  }

  public void setRecoveryRate(long msec){
    settings.setProperty("dbRecoveryRate", msec > 0 ? msec : 1);
  }
  
  public int getNofRecoveryAttempts() {
    return settings.getInt("dbNofRecoveryAttempts", 3);
  }
  
  public void setNofRecoveryAttempts(int num) {
    // Negative counts are stored as 0, while positive counts are kept as given.
    settings.setProperty("dbNofRecoveryAttempts", num > 0 ? num : 0);
  }

  // security
  // ////////////////////////////////////////////////

  public Properties getLdapSettings() {
    // Null until load has called setLdapSettings. The returned Properties is the stored object
    // itself, so changes to it, such as setLdapEncryption, are saved by saveSecurity.
    return (Properties)settings.getProperty("ldapSettings");
  }

  public void setLdapSettings(Properties props) {
    settings.setProperty("ldapSettings", props);
  }

  public boolean isAdminDelegate() {
    return settings.getBoolean("adminDelegate", false);
  }

  public void setAdminDelegate(boolean adminDelegate) {
    settings.setProperty("adminDelegate", adminDelegate);
  }

  public AuthType getAuthentication() {
    // The enum's name is stored as a string and converted back here; the default is the none type.
    return AuthType.valueOf(settings.getString("authentication", AuthType.none.toString()));
  }

  public void setAuthentication(AuthType authType) {
    settings.setProperty("authentication", authType.name());
  }

  public boolean isAuthorization() {
    return settings.getBoolean("authorization", false);
  }

  public void setAuthorization(boolean authorization) {
    settings.setProperty("authorization", authorization);
  }

  public boolean isLdapEncryption() {
    // The flag lives in the LDAP property set, not in the main store, so the LDAP properties must
    // already be loaded.
    return Boolean.parseBoolean(getLdapSettings().getProperty("com.logfaces.ldap.encryption", "false"));
  }

  public void setLdapEncryption(boolean ldapEncryption) {
    getLdapSettings().setProperty("com.logfaces.ldap.encryption", Boolean.toString(ldapEncryption));
  }
  
  /**
   * Builds one JexlCriteria per security/role element, keyed by its name attribute. The TreeMap
   * keeps the names sorted, and if two roles share a name the later one wins.
   */
  public Map getRoleCriteria() {
    Map<String, CriteriaFilter> r = Maps.newTreeMap();
    for(Element element : (List<Element>)(List)document.getRootElement().selectNodes("security/role")) {
      CriteriaFilter criteria = new JexlCriteria();
      criteria.load(element);
      r.put(element.attributeValue("name"), criteria);
    }
    return r;
  }

  public boolean isCountEnabled() {
    return settings.getBoolean("dbCount", false);
  }
  
  public void setCountEnabled(boolean countEnabled) {
    settings.setProperty("dbCount", countEnabled);
  }

  public String getMaintCron() {
    // Null only until setMaintCron runs; load always calls it, storing at least the empty string
    // unless the expression is rejected.
    return settings.getString("dbMaintCron", null);
  }
  
  public void setMaintCron(String cron) {
    try{
      // A blank or null expression clears the schedule by storing the empty string instead of
      // being validated.
      if(StringUtils.isBlank(cron)) {
        settings.setProperty("dbMaintCron", StringUtils.EMPTY);
      } else {
        // Invalid expressions are checked with Quartz's parser and rejected with an unchecked
        // exception; the previous value stays.
        if(!CronExpression.isValidExpression(cron)) {
          throw new Exception("Cron expression format is wrong:" + cron);
        }
        settings.setProperty("dbMaintCron", cron);
      }
    } catch(Throwable t){
      throw sneakyThrow(t);
    }
  }

  public boolean isSchemaManaged() {
    return settings.getBoolean("dbSchemaManaged", true);
  }
  
  public void setSchemaManaged(boolean schemaManaged) {
    settings.setProperty("dbSchemaManaged", schemaManaged);
  }

  public boolean isRepoHosts() {
    return settings.getBoolean("dbRepoHosts", true);
  }
  
  public void setRepoHosts(boolean repoHosts) {
    settings.setProperty("dbRepoHosts", repoHosts);
  }

  public int getRepoCap() {
    return settings.getInt("dbRepoCap", 300000);
  }
  
  public void setRepoCap(int cap) {
    // Stored as given, with no range check, unlike the message cap below.
    settings.setProperty("dbRepoCap", cap);
  }
  
  public int getMessageCap() {
    return settings.getInt("dbMessageCap", 128);
  }
  
  public void setMessageCap(int cap) {
    // Non-positive caps fall back to 128.
    settings.setProperty("dbMessageCap", cap > 0 ? cap : 128);
  }
  
  public boolean usesDatabase() {
    // True only for sql and mongodb storage; bigquery and other types count as no database.
    return getStorageType().isSql() || getStorageType().isMongodb();
  }
  
  public StorageType getStorageType() {
    // Read from the system property on each call and lower-cased, so "SQL" maps to sql. An unknown
    // name logs an error and falls back to sql.
    String storage = System.getProperty("com.braterio.logfaces.config.storage", "sql").toLowerCase();
    try{
      return StorageType.valueOf(storage);
    } catch(Exception ex) {
      logger.error(String.format("invalid property value, falling back to default: %s = %s", "com.braterio.logfaces.config.storage", storage));
      return StorageType.sql;
    }
  }

  /**
   * Save security related properties to document
   * 
   */
  private void saveSecurity() {
    // Rebuilds the security element from the current store: the three flags as attributes, then
    // one property element per LDAP entry and one role element per role from AccessManager.
    Properties ldapSettings = getLdapSettings();

    Element rootElement = document.getRootElement();
    Element securityElement = (Element) rootElement.selectSingleNode("security");
    if (securityElement != null) {
      rootElement.remove(securityElement);
    }
    securityElement = rootElement.addElement("security");
    securityElement.addAttribute("authentication", getAuthentication().name());
    securityElement.addAttribute("authorization", Boolean.toString(isAuthorization()));
    securityElement.addAttribute("adminDelegate", Boolean.toString(isAdminDelegate()));

    for (Object key : ldapSettings.keySet()) {
      String k = key.toString();
      String v = ldapSettings.getProperty(k);
      if (key.equals("com.logfaces.ldap.managerPw") && v != null && v.length() > 0) {
        // The manager password is held in plain text in memory and encrypted only in the written
        // element; load decrypts it again.
        v = Password.encrypt(v);
      }
      securityElement.addElement("property").addAttribute("name", k).addAttribute("value", v);
    }
    Map m = AccessManager.getInstance().getRoles();
    for (Object key : m.keySet()) {
      // Role names are lower-cased on write, so roles differing only in case end up under one
      // lower-case name.
      Element roleElement = securityElement.addElement("role").addAttribute("name", key.toString().toLowerCase());
      ((CriteriaFilter)m.get(key)).save(roleElement);
    }
  }
  
  public String getExternalBinding() {
    return settings.getString("externalBinding", "any-address");
  }
  
  public void setExternalBinding(String binding) {
    settings.setProperty("externalBinding", binding != null ? binding : "any-address");
  }
  
  public boolean isExternalSsl() {
    return settings.getBoolean("externalSsl", false);
  }
  
  public void setExternalSsl(boolean ssl) {
    settings.setProperty("externalSsl", ssl);
  }
  
  public String getServerUrl() {
    return String.format("%s://%s:%d", (isExternalSsl() ? "https" : "http"), getHostName(), getRemotingPort());
  }
  
  /**
   * Builds the server url; when bound to any address the given
   * host name is used, otherwise the configured binding.
   * @return server url for given host name
   */
  public String buildUrl(String hostName) {
    if(getExternalBinding().equals("any-address")){
      return String.format("%s://%s:%d", (isExternalSsl() ? "https" : "http"), hostName, getRemotingPort());
    } else {
      return getServerUrl();
    }
  }
  
  public String getHostName() {
    String binding = getExternalBinding();
    String hostName;
    if (binding.equals("any-address")) {
      try {
        // If the local host name cannot be resolved, "localhost" is used instead.
        hostName = InetAddress.getLocalHost().getHostName();
      } catch (Exception ignore) {
        hostName = "localhost";
      }
    } else {
      hostName = binding;
    }
    return hostName;
  }
  
  /*
   * system properties
   */
  
  public static boolean isTestMode() {
    // Read from a JVM-wide system property on each call, so setTestMode affects every reader in
    // the process.
    return Boolean.parseBoolean(System.getProperty("com.logfaces.test", "false"));
  }
  
  public static void setTestMode(boolean value) {
    System.setProperty("com.logfaces.test", Boolean.toString(value));
  }
  
  public static boolean isReadOnly() {
    // Checked on each call, so it affects migration in load and writing in save for the whole JVM.
    return Boolean.parseBoolean(System.getProperty("com.braterio.logfaces.config.ro", "false"));
  }
  
  public MultiPartEmail buildEmail(String subject, String text, String to, Priority priority) throws EmailException {
    MultiPartEmail email = new MultiPartEmail();
    // SMTP authentication is set only when both the account and the password are non-empty.
    if(getEmailAccount().length() > 0 && getEmailPassword().length() > 0){
      email.setAuthentication(getEmailAccount(), getEmailPassword());
    }
    email.setHostName(getEmailServer());
    email.setSmtpPort(getEmailPort());
    email.setFrom(getEmailFrom(), "logFaces server");
    // Subjects longer than 80 characters are cut to 80, ending with an ellipsis.
    email.setSubject(StringUtils.abbreviate(subject, 80));
    email.setMsg(Util.buildServerInfo(text));
    String sec = getEmailSecurity();
    // Matches the normalized names from getEmailSecurity; NONE sets neither STARTTLS nor SSL.
    if(sec.equalsIgnoreCase("starttls") || sec.equalsIgnoreCase("tls")){
      email.setStartTLSEnabled(true);
    } else if(sec.equalsIgnoreCase("ssl") || sec.equalsIgnoreCase("ssl/tls")){
      email.setSSLOnConnect(true);
    }
    
    email.addHeader("X-Priority", priority.getCode());
    // Spaces are removed and the list is split on commas and semicolons, with empty parts dropped.
    // For example, "one, two;;three" gives three recipients.
    String[] recipients = StringUtils.split(StringUtils.remove(to, ' '), ",; ");
    for(String r : recipients) {
      email.addTo(r);
    }
    return email;
  }

  // rethrows any throwable unchanged without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Because T is erased, the cast is not checked at runtime and the original throwable is thrown
    // as is. The RuntimeException return type lets callers write "throw sneakyThrow(e)" to end a
    // method.
    throw (T) thrown;
  }

}
