/*
 * Upgrades an older installation's configuration in place, one concern per static method.
 * File-level steps re-extract missing or outdated files from a zipped template on the classpath,
 * edit properties files as text, or patch log4j2.xml. The methods taking an Element rewrite
 * sections of a dom4j tree that the caller supplies, and they never write that tree out
 * themselves. Before changing anything, the methods look for signs of an earlier conversion, such
 * as a marker text, an existing section or file, or a leftover legacy attribute, so a repeat run
 * mostly finds nothing to do. The public methods that touch files catch their own failures and
 * hand them to reportError, so one failed step does not stop the next.
 */
package com.braterio.logfaces.server.util;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.conf.XmlProperties;
import com.braterio.logfaces.server.core.AuthType;
import com.braterio.logfaces.server.core.Protocol;
import com.braterio.logfaces.server.core.ReceiverType;
import com.braterio.logfaces.server.core.StorageType;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.criteria.Rule;
import com.braterio.logfaces.server.log4j.LfsLevel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.springframework.core.io.DefaultResourceLoader;
import org.zeroturnaround.zip.ZipUtil;

public class LegacyConfigUpdater {

    private static Logger logger = LogManager.getLogger(LegacyConfigUpdater.class.getName());

    /**
     * Runs two independent steps, each in its own try block, so a failure while replacing the
     * schema does not prevent adding the naming-strategy property to the PostgreSQL and Oracle
     * Hibernate property files.
     */
    public static void migrateHibernateConfig() {
        try {
            // an old schema using hibernate_unique_key is replaced, the old database is kept as a backup
            File schemaFile = new File(EnvironmentPaths.getLfsSqlFile());
            // The whole SQL schema file is read only to look for the hibernate_unique_key marker;
            // a missing file makes the read throw, which is reported, and the database is left
            // untouched.
            String schemaSql = FileUtils.readFileToString(schemaFile, Charset.defaultCharset());
            if (schemaSql.contains("hibernate_unique_key")) {
                // The database directory is moved aside to a sibling with ".old" appended before
                // the schema file is re-extracted, so the existing data survives as a backup; if
                // the move throws, the schema file is not replaced.
                FileUtils.moveDirectory(new File(EnvironmentPaths.getDbDir()), new File(EnvironmentPaths.getDbDir() + ".old"));
                restoreFromTemplate(schemaFile);
                logger.info("updated schema '{}' to use id geneator, old database backup created", schemaFile.getName());
            }
        } catch (Exception e) {
            reportError(e);
        }

        try {
            // The key is added with value "legacy" only where it is absent, so files that already
            // contain it are left byte-for-byte unchanged.
            final String key = "hibernate.id.db_structure_naming_strategy";
            File file1 = new File(String.format("%s%s%s", EnvironmentPaths.getConfDir(), File.separator, "hibernate-postgree.properties"));
            addPropertyIfMissing(file1, key, "legacy");
            File file2 = new File(String.format("%s%s%s", EnvironmentPaths.getConfDir(), File.separator, "hibernate-oracle.properties"));
            addPropertyIfMissing(file2, key, "legacy");
        } catch (Exception e) {
            reportError(e);
        }
    }

    public static void restoreScheduleConfig() {

        try {
            // recreate schedule configuration
            File scheduleFile = new File(EnvironmentPaths.getJobsFile());
            String script = FileUtils.readFileToString(scheduleFile, Charset.defaultCharset());
            // A jobs file without a "<schedule>" element is treated as obsolete: it is deleted and
            // the template copy is extracted in its place. A file that already has the element is
            // kept. A missing file makes the read throw, which is reported, and nothing is
            // restored.
            if (!script.contains("<schedule>")) {
                FileUtils.deleteQuietly(scheduleFile);
                restoreFromTemplate(scheduleFile);
            }
        } catch (Exception e) {
            reportError(e);
        }
    }

    /**
     * Rewrites the boolean authentication attribute of the security element as an AuthType name:
     * "true" in any case becomes ldap and "false" becomes none. Other values, including names
     * written by an earlier run, are left unchanged. A missing security element or attribute means
     * no change.
     */
    public static void convertSecurityAuthentication(Element rootElement) {

        Element securityElement = (Element) rootElement.selectSingleNode("security");
        if (securityElement == null) {
            return;
        }

        Attribute authentication = securityElement.attribute("authentication");
        if (authentication == null) {
            return;
        }

        if ("true".equalsIgnoreCase(authentication.getValue())) {
            authentication.setValue(AuthType.ldap.name());
        } else if ("false".equalsIgnoreCase(authentication.getValue())) {
            authentication.setValue(AuthType.none.name());
        }
    }

    public static void updateLoggingConfig() {

        try {
            // Builds the conf path from the lfs.home system property directly; if that directory
            // is absent, there is no earlier installation to update and the method returns.
            String confDirectory = String.format("%s%s%s", System.getProperty("lfs.home"), File.separator, "conf");
            if (!new File(confDirectory).exists()) {
                return; // do not expect existing legacy installation
            }

            File log4jProperties = new File(String.format("%s%s%s", confDirectory, File.separator, "log4j.properties"));
            if (log4jProperties.exists()) {
                // The old properties-style log4j configuration is removed outright and never
                // converted.
                FileUtils.deleteQuietly(log4jProperties);
            }

            File log4jXml = new File(String.format("%s%s%s", confDirectory, File.separator, "log4j2.xml"));
            if (log4jXml.exists()) {
                // An existing log4j2.xml is patched rather than replaced, so local logging edits
                // are kept; only a missing file is extracted from the template.
                suppressNoisyLoggers(log4jXml);
                return;
            }
            restoreFromTemplate(log4jXml);
        } catch (Exception e) {
            reportError(e);
        }
    }

    /**
     * Parses log4j2.xml with dom4j, drops the root packages attribute, and appends ERROR-level
     * Logger entries for io.grpc, io.netty and com.google.cloud.bigquery where no Logger of that
     * name exists. saveRequired records whether anything changed, so the file is rewritten only
     * then; a second run finds all three loggers and writes nothing.
     */
    public static void suppressNoisyLoggers(File log4jXml) {
        try {
            boolean saveRequired = false;

            Element root;
            try (InputStream inputStream = new FileInputStream(log4jXml)) {
                root = new SAXReader().read(inputStream).getRootElement();
            }

            // remove obsolete packages attribute
            Attribute packages = root.attribute("packages");
            if (packages != null) {
                // remove returns whether the attribute was actually removed, and that result
                // becomes the first value of saveRequired.
                saveRequired = root.remove(packages);
            }

            // add io.grpc suppressor
            Element loggers = (Element) root.selectSingleNode("Loggers");
            // The XPath looks only at direct Logger children of Loggers by their name attribute,
            // so an existing entry with that name, whatever its level, prevents the addition.
            if (loggers.selectSingleNode("Logger[@name='io.grpc']") == null) {
                loggers.addElement("Logger")
                        .addAttribute("name", "io.grpc")
                        .addAttribute("level", "ERROR");
                saveRequired = true;
            }

            // add io.netty suppressor
            if (loggers.selectSingleNode("Logger[@name='io.netty']") == null) {
                loggers.addElement("Logger")
                        .addAttribute("name", "io.netty")
                        .addAttribute("level", "ERROR");
                saveRequired = true;
            }

            // add com.google.cloud.bigquery suppressor
            if (loggers.selectSingleNode("Logger[@name='com.google.cloud.bigquery']") == null) {
                loggers.addElement("Logger")
                        .addAttribute("name", "com.google.cloud.bigquery")
                        .addAttribute("level", "ERROR");
                saveRequired = true;
            }

            if (saveRequired) {
                // The tree is written back with pretty-print format, so the saved file's
                // whitespace and layout are regenerated rather than kept from the original.
                XMLWriter writer = new XMLWriter(new FileWriter(log4jXml), OutputFormat.createPrettyPrint());
                writer.write(root.getDocument());
                writer.flush();
                writer.close();
            }

        } catch (Exception e) {
            reportError(e);
        }
    }

    /**
     * Storage type is first prepended as text. The file is then re-read so the cleanup works on
     * the combined content. With no mongodb flag the head becomes "# type of storage...",
     * "com.braterio.logfaces.config.storage = sql", a blank line, then the old content.
     */
    public static void convertStorageProperties() {

        // A storage type already present as a system property means the environment file is taken
        // to be converted.
        if (System.getProperty("com.braterio.logfaces.config.storage") != null) {
            return; // storage type is already configured
        }

        try {
            // prepend storage type declaration
            File envProps = new File(EnvironmentPaths.getEnvironmentFile());
            // The legacy mongodb flag decides the storage type; a missing flag or any value other
            // than "true" (case-insensitive) gives sql.
            boolean isMongo = Boolean.parseBoolean(System.getProperty("com.braterio.logfaces.config.mongodb", "false"));
            String storageConfig = String.format("%s%n%s = %s%n%n%s",
                    "# type of storage to use: sql, mongodb, bigquery",
                    "com.braterio.logfaces.config.storage",
                    isMongo ? StorageType.mongodb.name() : StorageType.sql.name(),
                    FileUtils.readFileToString(envProps, Charset.defaultCharset())
            );
            FileUtils.write(envProps, storageConfig, Charset.defaultCharset());

            // clean irrelevant properties
            PropertiesConfiguration config = new PropertiesConfiguration();
            // The file is read back into PropertiesConfiguration after the text prepend, so the
            // new storage line and the old entries are edited together and written out in one
            // pass.
            try (Reader reader = new FileReader(envProps)) {
                config.read(reader);
            }
            // Mongo connection properties are kept only when mongodb storage was chosen, while the
            // old mongodb flag, server and derby.system.home entries are always dropped.
            if (!isMongo) config.clearProperty("com.braterio.logfaces.config.mongoprops");
            config.clearProperty("com.braterio.logfaces.config.mongodb");
            config.clearProperty("com.braterio.logfaces.config.server");
            config.clearProperty("derby.system.home");

            // update support url if it is empty or refers to helpdesk site
            String supportUrl = config.getString("com.braterio.logfaces.url.support", "");
            // The support address is replaced with a fixed portal address when it is missing,
            // empty, or contains "helpdesk"; any other value is kept.
            if (supportUrl.contains("helpdesk") || supportUrl.isEmpty()) {
                config.setProperty("com.braterio.logfaces.url.support", "https://support.example/servicedesk/customer/portals");
            }

            try (FileWriter writer = new FileWriter(envProps)) {
                config.write(writer);
            }
            // The paths are reloaded after the write so that later lookups through
            // EnvironmentPaths see the converted file.
            EnvironmentPaths.reload();

            logger.info("storage properties converted");
        } catch (Exception e) {
            reportError(e);
        }
    }

    /**
     * Moves the blacklist and flood settings from the root under a new pivot element and forces
     * enabled="true" on each; where one is missing, an empty enabled element is created instead. A
     * root that already has a pivot element is left as it is, so repeated runs do not build the
     * section twice.
     */
    public static void convertPivotSection(Element rootElement) {

        Element pivotElement = (Element) rootElement.selectSingleNode("pivot");
        if (pivotElement != null) {
            return; // pivot section is already defined
        }

        try {
            // add empty pivot configuration
            pivotElement = rootElement.addElement("pivot");

            // find blacklist to preserve its settings
            Element blacklistElement = (Element) rootElement.selectSingleNode("blacklist");
            if (blacklistElement != null) {
                // Detaching first clears the element's parent, so the same element, with its
                // children and attributes, can be re-added under pivot.
                blacklistElement.detach();
                rootElement.remove(blacklistElement);
                pivotElement.add(blacklistElement);
                blacklistElement.addAttribute("enabled", "true");
            } else {
                pivotElement.addElement("blacklist").addAttribute("enabled", "true");
            }

            // find flood detection settings
            Element floodElement = (Element) rootElement.selectSingleNode("flood");
            if (floodElement != null) {
                floodElement.detach();
                rootElement.remove(floodElement);
                pivotElement.add(floodElement);
                floodElement.addAttribute("enabled", "true");
            } else {
                pivotElement.addElement("flood").addAttribute("enabled", "true");
            }

        } catch (Exception e) {
            reportError(e);
        }
    }

    /**
     * Converts each trigger that still carries a recipients attribute into the newer layout. The
     * common attributes are copied onto a new trigger appended to the same section, the message
     * goes into CDATA, splitex is unescaped, and the mail settings become properties of an email
     * destination. The old trigger is then removed. New triggers get no recipients attribute, so a
     * later run or a revisit within the loop skips them.
     */
    public static void convertTriggers(Element rootElement) {

        Element triggersElement = (Element) rootElement.selectSingleNode("triggers");
        if (triggersElement == null) {
            return; // triggers section is not defined
        }

        List<Node> nodes = triggersElement.selectNodes("trigger");
        for (Node node : nodes) {

            Element triggerElement = (Element) node;
            if (triggerElement.attribute("recipients") != null) {

                Element newTriggerElement = triggersElement.addElement("trigger")
                        .addAttribute("type", triggerElement.attributeValue("type"))
                        .addAttribute("enabled", triggerElement.attributeValue("enabled"))
                        .addAttribute("dnd", triggerElement.attributeValue("dnd"))
                        .addAttribute("description", triggerElement.attributeValue("description"))
                        .addAttribute("subject", triggerElement.attributeValue("subject"))
                        .addAttribute("counter", triggerElement.attributeValue("counter"))
                        .addAttribute("timespan", triggerElement.attributeValue("timespan"))
                        .addAttribute("frequency", triggerElement.attributeValue("frequency"))
                        .addAttribute("split", triggerElement.attributeValue("split"));

                Element embeddedMessage = newTriggerElement.addElement("message");
                // A legacy trigger is expected to have message and splitex children; if either is
                // missing, the lookup yields null and the call throws out of this method, because
                // nothing here catches it.
                embeddedMessage.addCDATA(triggerElement.selectSingleNode("message").getText());

                // The text is unescaped once more after XML parsing, so a stored "&amp;lt;" reads
                // as "&lt;" and ends up as "<"; addText escapes it again when the tree is saved.
                String splitExText = StringEscapeUtils.unescapeXml(triggerElement.selectSingleNode("splitex").getText());
                newTriggerElement.addElement("splitex").addText(splitExText);

                // The criteria are read from the old trigger element and written into the new one,
                // so the event filter moves with the trigger.
                JexlCriteria criteria = new JexlCriteria(triggerElement);
                criteria.save(newTriggerElement);

                // The four legacy mail attributes, recipients, priority, layout and attachment,
                // become name/value property children of a single email destination.
                Element destinationElement = newTriggerElement.addElement("destination").addAttribute("type", "email");

                destinationElement.addElement("property")
                        .addAttribute("name", "recipients")
                        .addAttribute("value", triggerElement.attributeValue("recipients"));

                destinationElement.addElement("property")
                        .addAttribute("name", "priority")
                        .addAttribute("value", triggerElement.attributeValue("priority"));

                destinationElement.addElement("property")
                        .addAttribute("name", "layout")
                        .addAttribute("value", triggerElement.attributeValue("layout"));

                destinationElement.addElement("property")
                        .addAttribute("name", "attachment")
                        .addAttribute("value", triggerElement.attributeValue("attachment"));

                // Removal comes after all values are copied; the new trigger already sits at the
                // end of the section, so converted triggers follow unconverted ones in document
                // order.
                triggersElement.remove(triggerElement);
                logger.info(String.format("converted destinations for trigger '%s'", newTriggerElement.attributeValue("description")));
            }
        }
    }

    /**
     * Converts each report with a legacy mailTo attribute the way triggers are converted. Naming
     * and schedule attributes go to a new report at the end of the section, criteria are
     * transferred, and mailTo, mailPriority and layoutFormat become recipients, priority and
     * layout properties of an email destination. Reports have no attachment flag of their own, so
     * attachment is always "true". New reports have no mailTo, so they are never converted again.
     */
    public static void convertReports(Element rootElement) {

        Element reportsElement = (Element) rootElement.selectSingleNode("reports");
        if (reportsElement == null) {
            return; // reports section is not defined
        }

        List<Node> nodes = reportsElement.selectNodes("report");
        for (Node node : nodes) {

            Element reportElement = (Element) node;
            if (reportElement.attribute("mailTo") != null) {

                Element newReportElement = reportsElement.addElement("report")
                        .addAttribute("name", reportElement.attributeValue("name"))
                        .addAttribute("cron", reportElement.attributeValue("cron"))
                        .addAttribute("enabled", reportElement.attributeValue("enabled"))
                        .addAttribute("subject", reportElement.attributeValue("subject"))
                        .addAttribute("zipLimit", reportElement.attributeValue("zipLimit"))
                        .addAttribute("sizeInHours", reportElement.attributeValue("sizeInHours"));

                JexlCriteria criteria = new JexlCriteria(reportElement);
                criteria.save(newReportElement);

                Element destinationElement = newReportElement.addElement("destination").addAttribute("type", "email");

                destinationElement.addElement("property")
                        .addAttribute("name", "recipients")
                        .addAttribute("value", reportElement.attributeValue("mailTo"));

                destinationElement.addElement("property")
                        .addAttribute("name", "priority")
                        .addAttribute("value", reportElement.attributeValue("mailPriority"));

                destinationElement.addElement("property")
                        .addAttribute("name", "layout")
                        .addAttribute("value", reportElement.attributeValue("layoutFormat"));

                destinationElement.addElement("property")
                        .addAttribute("name", "attachment")
                        .addAttribute("value", "true");

                reportsElement.remove(reportElement);
                logger.info(String.format("converted destinations for report '%s'", newReportElement.attributeValue("name")));
            }
        }
    }

    /**
     * For every security role, each legacy access child of the form "domain:logger" becomes one
     * rule in a single JexlCriteria, the access node is removed, and the criteria are saved on the
     * role. Roles without access children are skipped, so a converted role is left alone on later
     * runs.
     */
    public static void convertSecurityRoles(Element rootElement, boolean regexEnabled) {

        List<Node> nodes = rootElement.selectNodes("security/role");
        for (Node node : nodes) {

            Element roleElement = (Element) node;
            List<Node> accessNodes = roleElement.selectNodes("access");
            if (accessNodes.isEmpty()) {
                continue;
            }

            JexlCriteria criteria = new JexlCriteria();
            for (Node accessNode : accessNodes) {

                // (domain:logger)
                String domainFilter = "*";
                String loggerFilter = "*";
                String linked = accessNode.getText();
                // StringUtils.split drops empty tokens, so "app:" gives one element and empty text
                // gives none. One element sets only the domain, two set both, and zero or more
                // than two keep "*" for both. Example: "app*:com.acme" gives domain "app*" and
                // logger "com.acme".
                String[] elements = StringUtils.split(linked, ":");
                if (elements.length == 1) {
                    domainFilter = elements[0].trim();
                } else if (elements.length == 2) {
                    domainFilter = elements[0].trim();
                    loggerFilter = elements[1].trim();
                }

                addDomainLoggerRule(criteria, domainFilter, loggerFilter, regexEnabled);
                roleElement.remove(accessNode);
            }
            criteria.save(roleElement);
        }
    }

    /**
     * Adds one rule holding a domain condition and a logger condition. A name without "*" becomes
     * an exact "is" match. When regexEnabled is set, each star becomes ".*" and the match is a
     * regex; otherwise the stars are stripped and the match is contains. If stripping leaves
     * nothing, no condition is added. Example: "app*" gives regex "app.*" or contains "app", and
     * "*" gives regex ".*" or no condition.
     */
    public static void addDomainLoggerRule(JexlCriteria criteria, String domainName, String loggerName, boolean regexEnabled) {

        Rule rule = criteria.addRule();
        if (domainName.contains("*")) {
            String domainEx = Strings.CS.replace(domainName, "*", regexEnabled ? ".*" : "");
            if (domainEx.length() > 0) {
                rule.addCondition(EventAttribute.domainName, regexEnabled ? Operation.regex : Operation.contains, domainEx);
            }
        } else {
            rule.addCondition(EventAttribute.domainName, Operation.is, domainName);
        }

        if (loggerName.contains("*")) {
            String loggerEx = Strings.CS.replace(loggerName, "*", regexEnabled ? ".*" : "");
            if (loggerEx.length() > 0) {
                rule.addCondition(EventAttribute.loggerName, regexEnabled ? Operation.regex : Operation.contains, loggerEx);
            }
        } else {
            rule.addCondition(EventAttribute.loggerName, Operation.is, loggerName);
        }

        // With both names as bare "*" and regex off, the rule would have no conditions, so a
        // loggerLevel condition using Operation.emore against TRACE's int level is added to keep
        // the rule from being empty.
        if (rule.getConditions().isEmpty()) {
            rule.addCondition(EventAttribute.loggerLevel, Operation.emore, LfsLevel.TRACE.intLevel());
        }

    }

    /**
     * Moves receiver definitions from the hub XML section into the hub properties file. If that
     * file already exists, the section is just dropped as already converted. Otherwise the
     * supported receivers are written to the file and the section is removed. Without a hub
     * section, nothing happens.
     */
    public static void convertHubReceivers(Element rootElement) {

        Element hubElement = (Element) rootElement.selectSingleNode("hub");
        File hubProps = new File(EnvironmentPaths.getHubPropertiesFile());
        if (hubElement != null && hubProps.exists()) {
            rootElement.remove(hubElement); // configuration was already converted
            return;
        } else if (hubElement != null && !hubProps.exists()) {
            try {
                XmlProperties hubConfig = new XmlProperties();
                List<XmlProperties> receivers = Lists.newArrayList();
                int id = 0;
                List<Node> receiverElements = hubElement.selectNodes("receiver");
                for (Node receiverNode : receiverElements) {
                    Element receiverElement = (Element) receiverNode;
                    // Only the two legacy receiver classes below are converted; receivers of any
                    // other class are skipped and use no id, so ids run 1, 2, ... over converted
                    // receivers only. Example: tcp, unknown and udp receivers in that order get
                    // ids 1 and 2.
                    String receiverClass = receiverElement.attributeValue("class");

                    if ("com.braterio.logfaces.server.net.LfsXMLSocketReceiver".equals(receiverClass)) {
                        id++;
                        Protocol protocol = Protocol.tcp;
                        // The port must be numeric; a missing or non-numeric value throws, which
                        // is reported and leaves both the hub section and the properties file
                        // untouched, since removal and writing come after the loop.
                        Integer port = Integer.parseInt(receiverElement.attributeValue("port"));
                        String enabledStr = receiverElement.attributeValue("enabled");
                        // A missing enabled attribute makes the receiver disabled.
                        boolean enabled = (enabledStr != null) ? Boolean.parseBoolean(enabledStr) : false;
                        // Keys take the form receiver.<id>.<name>, for example receiver.1.port,
                        // which groups each receiver's settings under its id.
                        hubConfig.setProperty(String.format("receiver.%d.%s", id, "type"), ReceiverType.log4j);
                        hubConfig.setProperty(String.format("receiver.%d.%s", id, "enabled"), enabled);
                        hubConfig.setProperty(String.format("receiver.%d.%s", id, "description"), "My log4j tcp receiver");
                        hubConfig.setProperty(String.format("receiver.%d.%s", id, "protocol"), protocol);
                        hubConfig.setProperty(String.format("receiver.%d.%s", id, "host"), "any-address");
                        hubConfig.setProperty(String.format("receiver.%d.%s", id, "port"), port);
                        hubConfig.setProperty(String.format("receiver.%d.%s", id, "time"), "source");
                        receivers.add(hubConfig);
                    } else if ("com.braterio.logfaces.server.net.LfsLog4netReceiver".equals(receiverClass)) {
                        id++;
                        Protocol protocol = Protocol.udp;
                        Integer port = Integer.parseInt(receiverElement.attributeValue("port"));
                        String enabledStr = receiverElement.attributeValue("enabled");
                        boolean enabled = (enabledStr != null) ? Boolean.parseBoolean(enabledStr) : false;
                        hubConfig.setProperty(String.format("receiver.%d.%s", id, "type"), ReceiverType.log4j);
                        hubConfig.setProperty(String.format("receiver.%d.%s", id, "enabled"), enabled);
                        hubConfig.setProperty(String.format("receiver.%d.%s", id, "description"), "My log4j udp receiver");
                        hubConfig.setProperty(String.format("receiver.%d.%s", id, "protocol"), protocol);
                        hubConfig.setProperty(String.format("receiver.%d.%s", id, "host"), "any-address");
                        hubConfig.setProperty(String.format("receiver.%d.%s", id, "port"), port);
                        hubConfig.setProperty(String.format("receiver.%d.%s", id, "time"), "source");
                        receivers.add(hubConfig);
                    }
                }
                rootElement.remove(hubElement);
                try (FileWriter writer = new FileWriter(hubProps.getCanonicalPath())) {
                    hubConfig.write(writer);
                }
                logger.info("receivers configuration is converted successfully");
            } catch (Exception e) {
                reportError(e);
            }
        }
    }

    /**
     * Extracts patterns.properties from the classpath template only when the patterns file does
     * not exist, so an existing library with local changes is never overwritten.
     */
    public static void extractPatternsFile() {

        File patterns = new File(EnvironmentPaths.getPatternsFile());
        if (!patterns.exists()) {
            try {
                // Unpacks straight from the template stream, without the temp-file copy that
                // restoreFromTemplate makes.
                try (InputStream templateStream = new DefaultResourceLoader().getResource("classpath:com/braterio/logfaces/server/conf/conf.template").getInputStream()) {
                    ZipUtil.unpackEntry(
                            templateStream,
                            "patterns.properties",
                            patterns);
                }
                logger.info("regular expression patterns library is created");
            } catch (Exception e) {
                reportError(e);
            }
        }
    }

    /**
     * Copies the bundled zip template to lfs.home/temp, because the entry checks and extraction
     * below work on a file. Checked exceptions escape undeclared, and callers catch Exception. The
     * temp copy is deleted on success and when copying it fails.
     */
    @SneakyThrows
    private static void restoreFromTemplate(File targetFile) {

        File temp = new File(String.format("%s%s%s", System.getProperty("lfs.home"), File.separator, "temp"));
        temp.mkdirs();
        File confTemplate = new File(String.format("%s%s%s", temp.getCanonicalFile(), File.separator, "conf.template"));

        InputStream inputStream = new DefaultResourceLoader().getResource("classpath:com/braterio/logfaces/server/conf/conf.template").getInputStream();
        if (inputStream == null) {
            throw new Exception("conf.template doesn't exists");
        }
        try (InputStream in = inputStream; OutputStream outputStream = new FileOutputStream(confTemplate.getPath())) {
            IOUtils.copy(in, outputStream);
        } catch (Exception e) {
            FileUtils.deleteQuietly(confTemplate);
            throw e;
        }

        // The template is a zip whose entries are named after the target files, so the target's
        // file name alone selects the entry; a name with no entry throws.
        if (!ZipUtil.containsEntry(confTemplate, targetFile.getName())) {
            throw new Exception(targetFile.getName() + " is not found");
        }

        boolean unzipped = ZipUtil.unpackEntry(confTemplate, targetFile.getName(), targetFile);
        if (!unzipped) {
            throw new Exception(targetFile.getName() + " can't ne extracted");
        }

        FileUtils.deleteQuietly(confTemplate);
    }

    /**
     * Inserts key=value as the first line of a properties file when the key is absent, then copies
     * every original line after it unchanged, so comments and layout survive where a
     * PropertiesConfiguration write would reformat the file. Example: key
     * hibernate.id.db_structure_naming_strategy with value legacy puts
     * "hibernate.id.db_structure_naming_strategy=legacy" on top.
     */
    private static void addPropertyIfMissing(File propFile, String key, String value) {
        PropertiesConfiguration config = new PropertiesConfiguration();
        try {
            Reader reader = new FileReader(propFile);
            config.read(reader);
            reader.close();
        } catch (Exception e) {
            reportError(e);
        }

        // add missing key and rewrite existing properties
        if (!config.containsKey(key)) {
            try {
                // Output is built in a temp file and copied over the original only after the full
                // copy succeeds; a failure while writing deletes the temp file and is reported,
                // and the original stays unchanged.
                File temp = EnvironmentPaths.createTempFile();
                try (FileWriter writer = new FileWriter(temp);
                     BufferedReader reader = new BufferedReader(new FileReader(propFile))) {
                    writer.write(String.format("%s=%s%n", key, value));
                    while (true) {
                        String line = reader.readLine();
                        if (line != null) {
                            writer.write(String.format("%s%n", line));
                        } else {
                            break;
                        }
                    }
                } catch (Exception ex) {
                    FileUtils.deleteQuietly(temp);
                    throw ex;
                }
                // now rewrite original file with preserved comments
                FileUtils.copyFile(temp, propFile);
                FileUtils.forceDelete(temp);
                logger.info("added '{} = {}' in {}", key, value, propFile.getName());
            } catch (Exception e) {
                reportError(e);
            }
        }
    }

    /**
     * Prints the full stack trace to standard error under a fixed message prefix; callers use it
     * to record a failure and carry on instead of throwing.
     */
    private static void reportError(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        System.err.println(String.format("Deprecator failed to update lfs.sql, error: %s ", writer.toString()));
    }
}
