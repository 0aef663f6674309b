/*
 * Keeps the server's XML configuration in memory and writes it back to disk. load parses the file
 * into a dom4j document and converts legacy sections unless the instance is read-only. It then
 * removes repeated top-level elements and copies the remoting, database, email, MDC, custom-level
 * and security values into the shared settings map, which the getters and setters read and write
 * with their own defaults. save2 (also run by stop) rebuilds those sections from settings, lets
 * the pivot, trigger, report, pairing and AI managers save theirs, and then overwrites the file it
 * loaded from. Several readers (getCommitCriteria, getRoleFilters, the LDAP accessors, export)
 * need a prior load.
 */
package com.braterio.logfaces.server.conf;

import com.google.common.collect.Maps;
import com.braterio.logfaces.server.ai.AiSummarizer;
import com.braterio.logfaces.server.access.AccessControl;
import com.braterio.logfaces.server.core.AuthType;
import com.braterio.logfaces.server.core.Lifecycle;
import com.braterio.logfaces.server.core.RetentionPolicy;
import com.braterio.logfaces.server.core.StorageType;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.database.DatabaseBound;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.edition.PairingManager;
import com.braterio.logfaces.server.ingest2.PivotChain;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.reports.ReportManager;
import com.braterio.logfaces.server.trigger.TriggerManager;
import com.braterio.logfaces.server.util.HumanDuration;
import com.braterio.logfaces.server.util.LegacyConfigUpdater;
import com.braterio.logfaces.server.util.MiscUtils;
import com.braterio.logfaces.server.util.Password;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.quartz.CronExpression;

public class ConfigManager implements Lifecycle {

    private Logger logger = LogManager.getLogger(getClass());
    /**
     * Lazily created single instance, kept for the life of the JVM; creating it loads nothing, so
     * start or load must run before the accessors that read the document.
     */
    private static ConfigManager instance;
    /**
     * Makes repeated start or stop calls no-ops; start sets it only after load returns, so a
     * failed load leaves the instance unstarted and the next start retries.
     */
    private boolean started;
    /**
     * File that save2 overwrites; it is whatever path load was last given.
     */
    private String configPath;
    /**
     * Parsed tree kept for the whole session: load replaces it, save2 edits sections in place
     * before serializing it, and exportConfig writes a clone of it.
     */
    private Document document;
    /**
     * Typed values under internal keys that differ from the XML attribute names (for example
     * sessionTimeout in the file is lfsSessionTimeout here); it is never cleared, so a key the
     * file lacks keeps its previous in-memory value across reloads.
     */
    private XmlProperties settings = new XmlProperties();

    /**
     * Synchronized so that two threads calling at once cannot each create an instance.
     */
    synchronized public static ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    @Override
    public void start() {
        if (started) {
            return;
        }
        // The file path comes from EnvironmentPaths; if load throws, started stays false.
        load(EnvironmentPaths.getLfsXmlFile());
        started = true;
    }

    @Override
    public void stop() {
        if (!started) {
            return;
        }
        // Saves before clearing the flag; a failed save is only logged, so stop always completes
        // and marks the instance stopped.
        try {
            save2();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        started = false;
    }

    @Override
    public void restart() {
        // stop writes the current in-memory state to the file, and start reads that file back, so
        // unsaved setter changes survive a restart.
        stop();
        start();
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    /**
     * Order matters: parse, convert legacy content, drop duplicates, then read each section into
     * settings; every error, checked or not, leaves through sneakyThrow unchanged.
     */
    public void load(String configPath) {
        try {
            // Assigned before parsing, so even a failed read redirects later saves to the new
            // path.
            this.configPath = configPath;
            SAXReader reader = new SAXReader();
            // Turning off external general and parameter entities keeps the parser from resolving
            // entities that point outside the file.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // try-with-resources closes the stream even when reading throws.
            try (InputStream is = new FileInputStream(configPath)) {
                document = reader.read(is);
            }
            Element root = document.getRootElement();
            // convert legacy configuration
            if (!isReadOnly()) {
                LegacyConfigUpdater.convertStorageProperties();
                LegacyConfigUpdater.convertPivotSection(root);
                LegacyConfigUpdater.convertHubReceivers(root);
                LegacyConfigUpdater.convertTriggers(root);
                LegacyConfigUpdater.convertReports(root);
                // Role conversion depends on the storage type, which comes from a system property
                // rather than from this file.
                LegacyConfigUpdater.convertSecurityRoles(root, isDatabaseStorage());
                LegacyConfigUpdater.extractPatternsFile();
                LegacyConfigUpdater.convertSecurityAuthentication(root);
                LegacyConfigUpdater.restoreScheduleConfig();
                LegacyConfigUpdater.migrateHibernateConfig();
            }
            // Runs before any section is read, so each later selectSingleNode, and the
            // remove-and-re-add steps in save2, deal with a single element per name.
            removeDuplicateNodes();
            // load remoting settings
            Element remp = (Element) root.selectSingleNode("remoting");
            // The remoting element is optional; an attribute it lacks leaves the current setting
            // alone, except ssl, which falls back to false.
            if (remp != null) {
                String port = remp.attributeValue("port");
                if (port != null) {
                    // Parse errors are not caught here, and setRemotingPort rejects values outside
                    // 1 to 65000, so a bad port aborts the whole load.
                    setRemotingPort(Integer.parseInt(port));
                }
                String host = remp.attributeValue("host");
                if (host != null) {
                    setExternalBinding(host);
                }
                String ssl = remp.attributeValue("ssl");
                setExternalSsl(ssl != null ? Boolean.parseBoolean(ssl) : false);
                String timeout = remp.attributeValue("sessionTimeout");
                if (timeout != null) {
                    // The file holds minutes and settings hold milliseconds: 5 becomes 300000.
                    setSessionTimeout(Integer.parseInt(timeout) * 60000L);
                }
            }
            // load database settings
            Element db = (Element) root.selectSingleNode("database");
            // The database element must exist; without it this dereference fails and load throws.
            String capacity = db.attributeValue("dayCapacity");
            if (capacity != null) {
                try {
                    // An absent attribute keeps the current retention (NONE when unset), while a
                    // non-numeric one falls back to D1.
                    setDbCapacity(RetentionPolicy.fromDays(Integer.parseInt(capacity)));
                } catch (NumberFormatException ex) {
                    logger.warn("capacity must be whole numeric value, using default");
                    setDbCapacity(RetentionPolicy.D1);
                }
            }
            String managed = db.attributeValue("schemaManaged");
            if (managed != null) {
                try {
                    // Boolean.parseBoolean does not throw; any text other than true, ignoring
                    // case, gives false.
                    setDbSchemaManaged(Boolean.parseBoolean(managed));
                } catch (Exception ex) {
                    logger.warn("dbSchemaManaged is not boolean, using default");
                }
            }
            String count = db.attributeValue("count");
            if (count != null) {
                try {
                    setDbCount(Boolean.parseBoolean(count));
                } catch (Exception ex) {
                    logger.warn("count is not boolean, using default");
                }
            }
            String commitBufferSize = db.attributeValue("commitBuffer");
            if (commitBufferSize != null) {
                try {
                    int value = Integer.parseInt(commitBufferSize);
                    // Zero or negative values are skipped, so the current or default buffer size
                    // remains.
                    if (value > 0) {
                        setDbCommitBuffer(value);
                    }
                } catch (NumberFormatException ex) {
                    logger.warn("commitBufferSize must be whole numeric value, using default");
                }
            }
            String maxNofFailures = db.attributeValue("maxNofFailures");
            if (maxNofFailures != null) {
                try {
                    int value = Integer.parseInt(maxNofFailures);
                    if (value > 0) {
                        setDbMaxNofFailures(value);
                    }
                } catch (NumberFormatException ex) {
                    logger.warn("maxNofFailures must be whole numeric value, using default");
                }
            }
            String recoveryRate = db.attributeValue("recoveryRate");
            if (recoveryRate != null) {
                try {
                    int value = Integer.parseInt(recoveryRate);
                    if (value > 0) {
                        // Minutes to milliseconds: a recoveryRate of 2 is stored as 120000.
                        setDbRecoveryRate(value * 60000L);
                    }
                } catch (NumberFormatException ex) {
                    logger.warn("recoveryRate must be whole numeric value, using default");
                }
            }
            String nofRecoveryAttempts = db.attributeValue("nofRecoveryAttempts");
            if (nofRecoveryAttempts != null) {
                try {
                    // The setter turns zero or negative counts into 0.
                    setDbNofRecoveryAttempts(Integer.parseInt(nofRecoveryAttempts));
                } catch (NumberFormatException ex) {
                    logger.warn("nofRecoveryAttempts must be whole numeric value, using default");
                }
            }
            String repoHosts = db.attributeValue("repoHosts");
            if (repoHosts != null) {
                try {
                    setDbRepoHosts(Boolean.parseBoolean(repoHosts));
                } catch (NumberFormatException ex) {
                    logger.warn("repoCap must be whole numeric value, using default");
                }
            }
            String repoCap = db.attributeValue("repoCap");
            if (repoCap != null) {
                try {
                    // The repo cap is stored unchecked, so a negative value is kept as given.
                    setDbRepoCap(Integer.parseInt(repoCap));
                } catch (NumberFormatException ex) {
                    logger.warn("repoCap must be whole numeric value, using default");
                }
            }
            String msgCap = db.attributeValue("msgCap");
            if (msgCap != null) {
                try {
                    // The setter replaces zero or negative message caps with 128.
                    setDbMessageCap(Integer.parseInt(msgCap));
                } catch (NumberFormatException ex) {
                    logger.warn("msgCap must be whole numeric value, using default");
                }
            }
            try {
                // A missing or blank expression is stored as empty; an invalid one makes the
                // setter throw, and the warning below leaves the previous value in place.
                setDbMaintCron(db.attributeValue("maintCron"));
            } catch (Exception ex) {
                logger.warn("maintCron is invalid, using default");
            }
            // load email settings
            Element email = (Element) root.selectSingleNode("email");
            // When the element is present, the server, account, from-address and security values
            // are overwritten even if their attributes are missing.
            if (email != null) {
                setEmailServer(email.attributeValue("emailServer"));
                setEmailAccount(email.attributeValue("emailAccount"));
                setEmailFrom(email.attributeValue("emailFrom"));
                String pwd = email.attributeValue("emailPassword");
                // A password counts as encrypted only when Password.isEncrypted says so; otherwise
                // it is used as written. save2 writes back the encrypted form.
                pwd = Password.isEncrypted(pwd) ? Password.decrypt(pwd) : pwd;
                setEmailPassword(pwd);
                setEmailSecurity(email.attributeValue("emailSecurity"));
                try {
                    // A missing port gives parseInt a null and a NumberFormatException, which is
                    // caught, so the current port stays.
                    setEmailPort(Integer.parseInt(email.attributeValue("emailPort")));
                } catch (Exception ex) {
                    logger.warn("emailPort must be whole numeric value, using default");
                }
                try {
                    // parseBoolean(null) is false, so a missing emailHtml attribute turns HTML
                    // mail off.
                    setEmailHtml(Boolean.parseBoolean(email.attributeValue("emailHtml")));
                } catch (Exception ex) {
                    logger.warn("emailHtml attribute is missing");
                }
            }
            // extract custom MDC keys names
            List nodes = root.selectNodes("mdcMapping/name");
            // Names are positional: the i-th name element fills MDC slot i, and an empty element
            // still takes its slot.
            for (int i = 0; i < nodes.size(); i++) {
                Node node = (Node) nodes.get(i);
                MdcMapping.setName(i, node.getText());
            }
            // extract custom log levels
            for (Node node : root.selectNodes("customLevels/level")) {
                try {
                    Element lel = (Element) node;
                    int value = Integer.parseInt(lel.attributeValue("value"));
                    // is log4j level strictly conforms to bounds?
                    if (value < LfsLevel.ALL.intLevel() || value > LfsLevel.OFF.intLevel()) {
                        throw new Exception();
                    }
                    String name = lel.attributeValue("name");
                    if (name.length() == 0) {
                        throw new Exception();
                    }
                    LfsLevel.forName(name, value);
                } catch (Exception ex) {
                    logger.warn("invalid level detected in configuration");
                }
            }
            // Rebuilt from built-in defaults on every load and then overridden by the file's
            // property entries, so edits made through getLdapSettings since the last save are lost
            // on reload.
            Properties ldapSettings = new Properties();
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
            // load security params
            Element security = (Element) root.selectSingleNode("security");
            if (security != null) {
                String value = security.attributeValue("authentication");
                if (value != null) {
                    // An unknown authentication name makes valueOf throw, which aborts the load.
                    setAuthentication(AuthType.valueOf(value));
                }
                for (Object item : security.selectNodes("property")) {
                    Element property = (Element) item;
                    String name = property.attributeValue("name");
                    value = property.attributeValue("value");
                    // Unlike the email password, the manager password is always decrypted when
                    // non-empty, so the file must hold it in encrypted form; any other property
                    // name is copied as given.
                    if (name.equals("com.logfaces.ldap.managerPw") && value.length() > 0) {
                        value = Password.decrypt(value);
                    }
                    ldapSettings.setProperty(name, value);
                }
                String auth = security.attributeValue("authorization");
                if (auth != null) {
                    setAuthorization(Boolean.parseBoolean(auth));
                }
                String delegate = security.attributeValue("adminDelegate");
                if (delegate != null) {
                    setAdminDelegate(Boolean.parseBoolean(delegate));
                }
            }
            setLdapSettings(ldapSettings);
            // Logged last, so the dump shows the values that were just loaded.
            logger.info("system dump: " + getSystemInfo());
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Keeps the first element of each top-level name and detaches the rest, logging one warning
     * per removal: three email elements leave one and produce two warnings.
     */
    private void removeDuplicateNodes() {
        Element root = document.getRootElement();
        for (Element e : root.elements()) {
            String name = e.getName();
            List list = root.selectNodes(name);
            for (int i = 1; i < list.size(); i++) {
                ((Node) list.get(i)).detach();
                logger.warn(String.format("duplicated node '%s' removed from configuration", name));
            }
        }
    }

    /**
     * Synchronized against concurrent saves; in read-only mode it returns without touching the
     * document or the file.
     */
    synchronized public void save2() {
        try {
            if (isReadOnly()) {
                return;
            }
            try {
                Element root = document.getRootElement();
                // save external binding
                Element remp = (Element) root.selectSingleNode("remoting");
                if (remp == null) {
                    remp = root.addElement("remoting");
                }
                // Only host, port and ssl are replaced on the kept remoting element, so other
                // attributes such as sessionTimeout stay as read. host is the raw setting, without
                // the getter's default.
                remp.addAttribute("host", settings.getString("externalBinding"));
                remp.addAttribute("port", "" + getRemotingPort());
                remp.addAttribute("ssl", "" + isExternalSsl());
                // save email settings
                Element email = (Element) root.selectSingleNode("email");
                if (email == null) {
                    email = root.addElement("email");
                }
                email.addAttribute("emailServer", getEmailServer());
                email.addAttribute("emailPort", "" + getEmailPort());
                email.addAttribute("emailAccount", getEmailAccount());
                email.addAttribute("emailFrom", getEmailFrom());
                String pwd = getEmailPassword();
                // A blank password is written as empty text; any other password is encrypted
                // first.
                pwd = StringUtils.isBlank(pwd) ? "" : Password.encrypt(pwd);
                email.addAttribute("emailPassword", pwd);
                email.addAttribute("emailSecurity", getEmailSecurity());
                email.addAttribute("emailHtml", Boolean.toString(isEmailHtml()));
                // save database settings; the commit criteria are the running database's, or
                // those the file holds while no database runs (engine down)
                DatabaseBound bound = DatabaseManager.getInstance().getDatabaseBound();
                // The criteria must be captured before the old database element is removed below,
                // because getCommitCriteria parses that element.
                CriteriaFilter commitCriteria = bound != null ? bound.getFilter() : getCommitCriteria();
                Element db = (Element) root.selectSingleNode("database");
                if (db != null) {
                    // The database element is dropped and recreated, so any attribute or child not
                    // written below disappears from the file.
                    root.remove(db);
                }
                db = root.addElement("database");
                db.addAttribute("schemaManaged", Boolean.toString(isDbSchemaManaged()));
                db.addAttribute("commitBuffer", Integer.toString(getDbCommitBuffer()));
                db.addAttribute("dayCapacity", Integer.toString(getDbCapacity().getDays()));
                db.addAttribute("maxNofFailures", Integer.toString(getDbMaxNofFailures()));
                // Milliseconds back to minutes by integer division: 90000 becomes 1. The default
                // of 1 ms becomes 0, which load skips as non-positive, so the default returns.
                db.addAttribute("recoveryRate", Long.toString(getDbRecoveryRate() / 60000L));
                db.addAttribute("nofRecoveryAttempts", Integer.toString(getDbNofRecoveryAttempts()));
                db.addAttribute("repoHosts", Boolean.toString(isDbRepoHosts()));
                db.addAttribute("repoCap", Integer.toString(getDbRepoCap()));
                db.addAttribute("msgCap", Integer.toString(getDbMessageCap()));
                db.addAttribute("count", Boolean.toString(isDbCount()));
                String maintCron = getDbMaintCron();
                // An unset cron is written as empty text, which load reads back as blank.
                db.addAttribute("maintCron", (maintCron != null ? maintCron : ""));
                // The criteria are written into the freshly created element after its attributes.
                commitCriteria.save(db);
                // PivotChain writes into this document's root; the other managers are only asked
                // to save theirs.
                PivotChain.getInstance().saveConfig(document.getRootElement());
                TriggerManager.getInstance().saveTriggers();
                ReportManager.getInstance().saveReports();
                PairingManager.getInstance().savePairs();
                AiSummarizer.getInstance().saveConfig();
                // save custom MDC keys
                Element mdc = (Element) root.selectSingleNode("mdcMapping");
                if (mdc != null) {
                    root.remove(mdc);
                }
                // Rebuilt in slot order so the positions match on the next load; a null name
                // becomes an empty element to keep later slots aligned.
                mdc = root.addElement("mdcMapping");
                for (String key : MdcMapping.getNames()) {
                    mdc.addElement("name").setText(key != null ? key : "");
                }
                // store custom log levels
                Element levels = (Element) root.selectSingleNode("customLevels");
                if (levels != null) {
                    root.remove(levels);
                }
                // Rebuilt from the custom levels LfsLevel currently knows about, including those
                // added at load time.
                levels = root.addElement("customLevels");
                for (LfsLevel level : (List<LfsLevel>) LfsLevel.getCustomLevels()) {
                    levels.addElement("level")
                            .addAttribute("name", level.name())
                            .addAttribute("value", Integer.toString(level.intLevel()));
                }
                // save security params
                saveSecurity();
                // Overwrites the loaded file in full; if an earlier step threw, nothing is
                // written, though sections already rebuilt stay changed in memory.
                XMLWriter xw = new XMLWriter(new FileOutputStream(configPath), OutputFormat.createPrettyPrint());
                try {
                    xw.write(document);
                    xw.flush();
                } finally {
                    // Closing in finally releases the file even when writing fails.
                    xw.close();
                }
                logger.info("configuration modified and committed");
            } catch (Throwable ex) {
                logger.error("", ex);
                // The inner handler logs and wraps the error, and the outer handler rethrows that
                // wrapper unchanged, so callers get an Exception whose cause is the original.
                throw new Exception(ex);
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Writes the in-memory document to lfs.xml in the given folder as it stands, without running
     * save2, so settings changed since the last save are not in the export.
     */
    public void exportConfig(File outFolder, boolean includeCredentials) {
        try {
            File outFile = new File(String.format("%s%s%s", outFolder.getCanonicalPath(), File.separator, "lfs.xml"));
            XMLWriter xw = new XMLWriter(new FileOutputStream(outFile), OutputFormat.createPrettyPrint());
            // Credentials are blanked only in this clone, so the live document and the next save
            // keep them.
            Document doc = (Document) document.clone();
            if (!includeCredentials) {
                Element email = (Element) doc.getRootElement().selectSingleNode("email");
                if (email != null) {
                    email.addAttribute("emailAccount", "");
                    email.addAttribute("emailPassword", "");
                }
                // Matches the LDAP manager password property by name and assumes it has a value
                // attribute.
                Element mgrPw = (Element) doc.getRootElement().selectSingleNode("security/property[@name='com.logfaces.ldap.managerPw']");
                if (mgrPw != null) {
                    mgrPw.attribute("value").setValue("");
                }
                // Blanks the apiKey value of each AI provider.
                for (Object item : doc.getRootElement().selectNodes("ai/provider/property[@name='apiKey']")) {
                    ((Element) item).attribute("value").setValue("");
                }
            }
            xw.write(doc);
            xw.flush();
            xw.close();
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Builds a multi-line report for the log; each line is a tab, the label left-aligned and
     * padded to 30 columns, a colon, then the value.
     */
    public String getSystemInfo() {
        StringBuffer sb = new StringBuffer();
        sb.append(System.getProperty("line.separator"));
        sb.append(System.getProperty("line.separator"));
        String format = "\t%1$-30s: %2$s%n";
        sb.append(String.format(format, "OS", System.getProperty("os.name") + " (" + System.getProperty("os.version") + "), " + System.getProperty("os.arch")));
        sb.append(String.format(format, "JRE", System.getProperty("java.version") + " (" + Charset.defaultCharset().name() + ")"));
        Runtime rt = Runtime.getRuntime();
        sb.append(String.format(format, "RAM", String.format("max: %s, total: %s, free: %s", MiscUtils.formatBytes(rt.maxMemory()), MiscUtils.formatBytes(rt.totalMemory()), MiscUtils.formatBytes(rt.freeMemory()))));
        sb.append(String.format(format, "External binding", String.format("%s:%d", getExternalBinding(), getRemotingPort())));
        sb.append(String.format(format, "SSL enabled", isExternalSsl()));
        sb.append(String.format(format, "Remoting timeout", HumanDuration.formatFull(getSessionTimeout())));
        StorageType storageType = getStorageType();
        sb.append(String.format(format, "Storage type", storageType));
        // Database tuning lines appear only when some storage is configured.
        if (!storageType.isNone()) {
            sb.append(String.format(format, "Database commitBuffer", getDbCommitBuffer()));
            sb.append(String.format(format, "Database retention", getDbCapacity().toString()));
            sb.append(String.format(format, "Database maxNofFailures", getDbMaxNofFailures()));
            sb.append(String.format(format, "Database nofRecoveryAttempts", getDbNofRecoveryAttempts()));
            sb.append(String.format(format, "Database recoveryRate", HumanDuration.formatFull(getDbRecoveryRate())));
        }
        // Storage type is read again from the system property; each branch adds type-specific
        // details built at call time.
        switch (getStorageType()) {
            case bigquery -> {
                sb.append(String.format(format, "BigQuery params", new BigQuerySettings().toString()));
                sb.append(String.format(format, "Commit criteria", getCommitCriteria().toString()));
            }
            case mongodb -> {
                // Reads the MongoDB properties file each time the report is built.
                sb.append(String.format(format, "MongoDB params", new LogfacesConfig(EnvironmentPaths.getMongoPropsFile()).toString()));
                sb.append(String.format(format, "Commit criteria", getCommitCriteria().toString()));
            }
            case sql -> {
                sb.append(String.format(format, "Managed", String.format("%s", isDbSchemaManaged() ? "yes" : "no")));
                sb.append(String.format(format, "Database schema", System.getProperty("com.braterio.logfaces.config.schema")));
                sb.append(String.format(format, "Hibernate config", System.getProperty("com.braterio.logfaces.config.hibernate")));
                sb.append(String.format(format, "Commit criteria", getCommitCriteria().toString()));
            }
            default -> {
            }
        }
        sb.append(String.format(format, "MDC mapping", MdcMapping.getNames()));
        sb.append(String.format(format, "Email server", getEmailServer() + ":" + getEmailPort() + ", security - " + getEmailSecurity()));
        sb.append(String.format(format, "Email user account", getEmailAccount()));
        // The read-only line appears only when the flag is set.
        if (isReadOnly()) {
            sb.append(String.format(format, "Immutable instance", "yes"));
        }
        return sb.toString();
    }

    /**
     * Each call parses a new JexlCriteria from the current database element, so it reflects the
     * last load or save of the document, not the running database.
     */
    public CriteriaFilter getCommitCriteria() {
        Element db = (Element) document.getRootElement().selectSingleNode("database");
        CriteriaFilter retval = new JexlCriteria();
        retval.load(db);
        return retval;
    }

    public RetentionPolicy getDbCapacity() {
        RetentionPolicy retval = (RetentionPolicy) settings.getProperty("dbCapacity");
        // Returns NONE until a retention policy is set.
        return retval != null ? retval : RetentionPolicy.NONE;
    }

    public void setDbCapacity(RetentionPolicy value) {
        settings.setProperty("dbCapacity", value);
        logger.info("database capacity is '{}'", value);
    }

    public int getDbCommitBuffer() {
        // Default 50 when unset; the setter also turns zero or negative values into 50.
        return settings.getInt("dbCommitBuffer", 50);
    }

    public void setDbCommitBuffer(int value) {
        settings.setProperty("dbCommitBuffer", value > 0 ? value : 50);
    }

    public int getRemotingPort() {
        return settings.getInt("remotingPort", 8050);
    }

    public void setRemotingPort(int port) {
        // Accepts 1 through 65000 inclusive: 65000 passes, while 0 and 65001 throw.
        if (port <= 0 || port > 65000) {
            throw new IllegalArgumentException("port number must be in range 1 - 65000");
        }
        settings.setProperty("remotingPort", port);
    }

    /**
     * Returns the live document, so edits made by callers end up in the next save.
     */
    public Document getDocument() {
        return document;
    }

    public Element selectElement(String path) {
        // The path is relative to the root element; returns null when nothing matches.
        return (Element) document.getRootElement().selectSingleNode(path);
    }

    public String getEmailServer() {
        // Built-in defaults apply while the key is unset.
        return settings.getString("emailServer", "smtp.gmail.com");
    }

    public void setEmailServer(String value) {
        settings.setProperty("emailServer", value);
    }

    public String getEmailAccount() {
        return settings.getString("emailAccount", "myaccount@gmail.com");
    }

    public void setEmailAccount(String value) {
        // Null is stored as empty text, so the default account no longer applies.
        settings.setProperty("emailAccount", value != null ? value : "");
    }

    public String getEmailPassword() {
        return settings.getString("emailPassword", "");
    }

    public void setEmailPassword(String value) {
        settings.setProperty("emailPassword", value != null ? value : "");
    }

    public String getEmailFrom() {
        return settings.getString("emailFrom", "no-reply@me.com");
    }

    public void setEmailFrom(String value) {
        settings.setProperty("emailFrom", value != null ? value : "no-reply@me.com");
    }

    /**
     * Normalizes the stored text: tls or starttls gives STARTTLS, ssl or ssl/tls gives SSL/TLS,
     * and anything else gives NONE. An unset key yields STARTTLS, but setEmailSecurity(null)
     * stores empty text and yields NONE.
     */
    public String getEmailSecurity() {
        String retval = settings.getString("emailSecurity", "STARTTLS");
        if (retval.equalsIgnoreCase("starttls") || retval.equalsIgnoreCase("tls")) {
            return "STARTTLS";
        } else if (retval.equalsIgnoreCase("ssl") || retval.equalsIgnoreCase("ssl/tls")) {
            return "SSL/TLS";
        }
        return "NONE";
    }

    public void setEmailSecurity(String value) {
        settings.setProperty("emailSecurity", value != null ? value : "");
    }

    public int getEmailPort() {
        return settings.getInt("emailPort", 587);
    }

    public void setEmailPort(int value) {
        // Valid ports are 1 through 65534; anything else, such as 65535 or 0, is replaced by 587.
        settings.setProperty("emailPort", value > 0 && value < 65535 ? value : 587);
    }

    public void setEmailHtml(boolean value) {
        settings.setProperty("emailHtml", value);
    }

    public boolean isEmailHtml() {
        return settings.getBoolean("emailHtml", false);
    }

    /**
     * Milliseconds; the default 2 * 60 * 1000 is two minutes.
     */
    synchronized public long getSessionTimeout() {
        return settings.getLong("lfsSessionTimeout", 2 * 60 * 1000);
    }

    synchronized public void setSessionTimeout(long value) {
        settings.setProperty("lfsSessionTimeout", value);
    }

    public int getDbMaxNofFailures() {
        return settings.getInt("dbMaxNofFailures", 3);
    }

    public void setDbMaxNofFailures(int value) {
        settings.setProperty("dbMaxNofFailures", value > 0 ? value : 3);
    }

    public long getDbRecoveryRate() {
        // Milliseconds; load converts the file's minutes into this unit.
        return settings.getLong("dbRecoveryRate", 1L);
    }

    public void setDbRecoveryRate(long value) {
        settings.setProperty("dbRecoveryRate", value > 0 ? value : 1L);
    }

    public int getDbNofRecoveryAttempts() {
        return settings.getInt("dbNofRecoveryAttempts", 3);
    }

    public void setDbNofRecoveryAttempts(int value) {
        // Unlike the other setters, non-positive values become 0 rather than a default.
        settings.setProperty("dbNofRecoveryAttempts", value > 0 ? value : 0);
    }

    public Properties getLdapSettings() {
        // Returns the live Properties object, or null before load, so callers' changes reach
        // saveSecurity.
        return (Properties) settings.getProperty("ldapSettings");
    }

    public void setLdapSettings(Properties ldapSettings) {
        settings.setProperty("ldapSettings", ldapSettings);
    }

    /**
     * The outbound HTTP proxy (host, port, user, password) from the JVM's proxy properties, which
     * environment.properties may set; the host is empty when there is none.
     */
    public XmlProperties getProxySettings() {
        XmlProperties proxy = new XmlProperties();
        // The HTTPS proxy properties take precedence, with the HTTP ones as fallback.
        proxy.setProperty("host", System.getProperty("https.proxyHost", System.getProperty("http.proxyHost", "")));
        proxy.setProperty("port", System.getProperty("https.proxyPort", System.getProperty("http.proxyPort", "8080")));
        proxy.setProperty("user", System.getProperty("http.proxyUser", ""));
        proxy.setProperty("password", System.getProperty("http.proxyPassword", ""));
        return proxy;
    }

    public boolean isAdminDelegate() {
        return settings.getBoolean("adminDelegate", false);
    }

    public void setAdminDelegate(boolean value) {
        settings.setProperty("adminDelegate", value);
    }

    public AuthType getAuthentication() {
        // The setter stores name(), so valueOf gets back the same constant.
        return AuthType.valueOf(settings.getString("authentication", AuthType.none.toString()));
    }

    public void setAuthentication(AuthType value) {
        settings.setProperty("authentication", value.name());
    }

    public boolean isAuthorization() {
        return settings.getBoolean("authorization", false);
    }

    public void setAuthorization(boolean value) {
        settings.setProperty("authorization", value);
    }

    public boolean isLdapEncryption() {
        // Reads the live LDAP properties, so it needs a prior load.
        return Boolean.parseBoolean(getLdapSettings().getProperty("com.logfaces.ldap.encryption", "false"));
    }

    public void setLdapEncryption(boolean value) {
        getLdapSettings().setProperty("com.logfaces.ldap.encryption", Boolean.toString(value));
    }

    /**
     * Parses a new filter for each security/role element in the document; the TreeMap orders roles
     * by name, and a repeated name keeps the last one.
     */
    public Map getRoleFilters() {
        Map retVal = Maps.newTreeMap();
        for (Node node : document.getRootElement().selectNodes("security/role")) {
            Element roleNode = (Element) node;
            CriteriaFilter cf = new JexlCriteria();
            cf.load(roleNode);
            retVal.put(roleNode.attributeValue("name"), cf);
        }
        return retVal;
    }

    public boolean isDbCount() {
        return settings.getBoolean("dbCount", false);
    }

    public void setDbCount(boolean value) {
        settings.setProperty("dbCount", value);
    }

    public String getDbMaintCron() {
        return settings.getString("dbMaintCron", null);
    }

    /**
     * Blank text stores empty; an invalid expression throws a checked Exception through
     * sneakyThrow although the method declares none.
     */
    public void setDbMaintCron(String value) {
        try {
            if (StringUtils.isBlank(value)) {
                this.settings.setProperty("dbMaintCron", "");
                return;
            }
            if (!CronExpression.isValidExpression(value)) {
                throw new Exception("Cron expression format is wrong:" + value);
            }
            this.settings.setProperty("dbMaintCron", value);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public boolean isDbSchemaManaged() {
        return settings.getBoolean("dbSchemaManaged", true);
    }

    public void setDbSchemaManaged(boolean value) {
        settings.setProperty("dbSchemaManaged", value);
    }

    public boolean isDbRepoHosts() {
        return settings.getBoolean("dbRepoHosts", true);
    }

    public void setDbRepoHosts(boolean value) {
        settings.setProperty("dbRepoHosts", value);
    }

    public int getDbRepoCap() {
        return settings.getInt("dbRepoCap", 300000);
    }

    public void setDbRepoCap(int value) {
        settings.setProperty("dbRepoCap", value);
    }

    public int getDbMessageCap() {
        return settings.getInt("dbMessageCap", 128);
    }

    public void setDbMessageCap(int value) {
        settings.setProperty("dbMessageCap", value > 0 ? value : 128);
    }

    public boolean isDatabaseStorage() {
        return getStorageType().isDatabase();
    }

    public StorageType getStorageType() {
        // The property is lower-cased before lookup, so SQL matches sql; an unknown value logs an
        // error and falls back to sql.
        String storageType = System.getProperty("com.braterio.logfaces.config.storage", "sql").toLowerCase();
        try {
            return StorageType.valueOf(storageType);
        } catch (Exception ex) {
            logger.error(String.format("invalid property value, falling back to default: %s = %s", "com.braterio.logfaces.config.storage", storageType));
            return StorageType.sql;
        }
    }

    /**
     * Rebuilds the security element from the current settings, so it needs the LDAP properties
     * that load sets; roles come from AccessControl, not from the document.
     */
    private void saveSecurity() {
        Properties ldapSettings = getLdapSettings();
        Element root = document.getRootElement();
        Element security = (Element) root.selectSingleNode("security");
        if (security != null) {
            root.remove(security);
        }
        security = root.addElement("security");
        security.addAttribute("authentication", getAuthentication().name());
        security.addAttribute("authorization", Boolean.toString(isAuthorization()));
        security.addAttribute("adminDelegate", Boolean.toString(isAdminDelegate()));
        for (Object key : ldapSettings.keySet()) {
            String value = ldapSettings.getProperty(key.toString());
            // The manager password is encrypted only when non-empty, matching load, which decrypts
            // only non-empty values.
            if (key.equals("com.logfaces.ldap.managerPw") && value != null && value.length() > 0) {
                value = Password.encrypt(value);
            }
            security.addElement("property")
                    .addAttribute("name", key.toString())
                    .addAttribute("value", value);
        }
        Map roleFilters = AccessControl.getInstance().getRoleFilters();
        for (Object role : roleFilters.keySet()) {
            // Role names are saved lower-case, so Admin is written as admin.
            Element roleNode = security.addElement("role").addAttribute("name", role.toString().toLowerCase());
            CriteriaFilter cf = (CriteriaFilter) roleFilters.get(role);
            cf.save(roleNode);
        }
    }

    public String getExternalBinding() {
        // any-address is the stored value for a binding with no specific host.
        return settings.getString("externalBinding", "any-address");
    }

    public void setExternalBinding(String bind) {
        settings.setProperty("externalBinding", bind != null ? bind : "any-address");
    }

    public boolean isExternalSsl() {
        return settings.getBoolean("externalSsl", false);
    }

    public void setExternalSsl(boolean value) {
        settings.setProperty("externalSsl", value);
    }

    // get back to host even if external binding is 'any-address'
    public String getBaseUrl() {
        return String.format("%s://%s:%d", (isExternalSsl() ? "https" : "http"), getHost(), getRemotingPort());
    }

    // build remoting url for the given host when external binding is any-address
    public String getUrlForHost(String host) {
        // Only an any-address binding uses the caller's host; a fixed binding always yields the
        // base URL.
        if (getExternalBinding().equals("any-address")) {
            return String.format("%s://%s:%d", (isExternalSsl() ? "https" : "http"), host, getRemotingPort());
        }
        return getBaseUrl();
    }

    public String getHost() {
        String retval = getExternalBinding();
        if (retval.equals("any-address")) {
            try {
                // If the local host name cannot be resolved, localhost is used.
                retval = InetAddress.getLocalHost().getHostName();
            } catch (Exception ex) {
                retval = "localhost";
            }
        }
        return retval;
    }

    public static boolean isTest() {
        // Reads the system property on every call, so setTest takes effect at once across the JVM.
        return Boolean.parseBoolean(System.getProperty("com.logfaces.test", "false"));
    }

    public static void setTest(boolean value) {
        System.setProperty("com.logfaces.test", Boolean.toString(value));
    }

    public static boolean isReadOnly() {
        // Static and read from a system property each time, so it works before any file is loaded.
        return Boolean.parseBoolean(System.getProperty("com.braterio.logfaces.config.ro", "false"));
    }

    // rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
