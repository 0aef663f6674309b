/*
 * Upgrades older server configuration and data in place. Static helpers rewrite parts of the XML
 * configuration tree passed in as a dom4j root element, regenerate the logging, storage, receivers
 * and patterns files under the configured paths, and add five mdc columns to the lfs_log table and
 * to the SQL template files. Each conversion first checks for either the old shape or the new
 * result and returns early when there is nothing to convert, so running it again leaves things as
 * they are. Most helpers catch their own failures and log them, or print them to standard error,
 * instead of stopping the caller.
 */
package com.braterio.logfaces.server.util;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.core.AuthType;
import com.braterio.logfaces.server.core.InputType;
import com.braterio.logfaces.server.core.StorageType;
import com.braterio.logfaces.server.core.TransportType;
import com.braterio.logfaces.server.conf.ComponentConfig;
import com.braterio.logfaces.server.conf.PathConfig;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.criteria.Rule;
import com.braterio.logfaces.server.database.DbDialect;
import com.braterio.logfaces.server.database.SqlStatements;
import com.braterio.logfaces.server.log4j.LfsLevel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.springframework.core.io.DefaultResourceLoader;
import org.zeroturnaround.zip.ZipUtil;

/**
 * Stateless holder of static migration steps; nothing is instantiated and the only shared state is
 * the logger.
 */
public class ConfigMigrator {
	private static Logger logger = LogManager.getLogger(ConfigMigrator.class.getName());

	/**
	 * Turns the old boolean authentication attribute on the security element into an AuthType
	 * name: "true" becomes ldap, "false" becomes none, case-insensitively. Any other value, such
	 * as one already converted, is left alone.
	 */
	public static void convertAuthentication(Element root) {
		Element security = (Element) root.selectSingleNode("security");
		if (security == null) {
			return;
		}

		Attribute auth = security.attribute("authentication");
		if (auth == null) {
			return;
		}

		if ("true".equalsIgnoreCase(auth.getValue())) {
			auth.setValue(AuthType.ldap.name());
		}
		else if ("false".equalsIgnoreCase(auth.getValue())) {
			auth.setValue(AuthType.none.name());
		}
	}
	
	/**
	 * Makes sure conf holds a log4j2.xml under the directory named by the lfs.home system
	 * property, and removes the legacy log4j.properties. When conf does not exist nothing happens
	 * at all.
	 */
	public static void deployLog4jConfig() {
		try {
			File logConf;
			File confDir = new File(String.format("%s%s%s", System.getProperty("lfs.home"), File.separator, "conf"));
			if (!confDir.exists()) {
				return;
			}

			logConf = new File(String.format("%s%s%s", confDir, File.separator, "log4j.properties"));
			// The old properties file is deleted before the XML check, so it is removed even when
			// an existing log4j2.xml is only patched.
			if (logConf.exists()) {
				FileUtils.deleteQuietly(logConf);
			}
		
			logConf = new File(String.format("%s%s%s", confDir, File.separator, "log4j2.xml"));
			// An existing log4j2.xml is patched and kept, never replaced by the template copy.
			if (logConf.exists()) {
				patchLog4jConfig(logConf);
				return;
			}
			
			// The classpath template is a zip archive; it is copied to a file under temp first
			// because the ZipUtil calls below work on a File.
			File tempDir = new File(String.format("%s%s%s", System.getProperty("lfs.home"), File.separator, "temp"));
			tempDir.mkdirs();
			File confTemplate = new File(String.format("%s%s%s", tempDir.getCanonicalFile(), File.separator, "conf.template"));
			
			InputStream bis = new DefaultResourceLoader().getResource("classpath:com/braterio/logfaces/server/conf/conf.template").getInputStream();
			if (bis == null) {
				throw new Exception("conf.template doesn't exists");
			}
			try (InputStream in = bis; OutputStream bos = new FileOutputStream(confTemplate.getPath())) {
				IOUtils.copy(in, bos);
			}
			catch (IOException e) {
				// A failed copy removes the partial temp file before the error reaches the outer
				// handler.
				FileUtils.deleteQuietly(confTemplate);
				throw e;
			}
			if (!ZipUtil.containsEntry(confTemplate, "log4j2.xml")) {
				throw new Exception("log4j2.xml is not found");
			}
			// Extracts just the log4j2.xml entry straight to conf/log4j2.xml, which is the logConf
			// path set above.
			boolean unzipped = ZipUtil.unpackEntry(confTemplate, "log4j2.xml", logConf);
			if (!unzipped) {
				throw new Exception("log4j2.xml can't ne extracted");
			}
			
			FileUtils.deleteQuietly(confTemplate);
		}
		catch(Exception e) {
			// Failures go to standard error with the full stack trace and are not rethrown, so
			// server start-up goes on.
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			System.err.println(String.format("Deprecator failed to deploy log4j2.xml configuration, error: %s ", 
					sw.toString()));
		}
	}
	
	@SuppressWarnings("unchecked")
	public static void patchLog4jConfig(File logConf) {
		try {
			boolean modified = false;
			InputStream bis = new FileInputStream(logConf);
			Element logConfRoot = new SAXReader().read(bis).getRootElement();
			bis.close();
			
			Attribute packages = logConfRoot.attribute("packages");
			if (packages != null) {
				// The result of remove is kept as the flag, so a removal that changes nothing does
				// not force a rewrite.
				modified = logConfRoot.remove(packages);		
			}
			
			// Expects a Loggers child; if it is missing the call below throws and the handler at
			// the end reports it, leaving the file untouched.
			Element loggers = (Element)logConfRoot.selectSingleNode("Loggers");
			if (loggers.selectSingleNode("Logger[@name='io.grpc']") == null) {
				loggers.addElement("Logger").addAttribute("name", "io.grpc").addAttribute("level", "ERROR");
				modified = true;
			}
			if (loggers.selectSingleNode("Logger[@name='io.netty']") == null) {
				loggers.addElement("Logger").addAttribute("name", "io.netty").addAttribute("level", "ERROR");
				modified = true;
			}
			if (loggers.selectSingleNode("Logger[@name='com.google.cloud.bigquery']") == null) {
				loggers.addElement("Logger").addAttribute("name", "com.google.cloud.bigquery").addAttribute("level", "ERROR");
				modified = true;
			}
			
			if (modified) {
				XMLWriter writer = new XMLWriter(new FileWriter(logConf), OutputFormat.createPrettyPrint());
				writer.write(logConfRoot.getDocument());
				writer.flush();
				writer.close();
			}
		}
		catch(Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			System.err.println(String.format("Deprecator failed to patch log4j2.xml configuration, error: %s ", 
					sw.toString()));
		}
	}
	
	/**
	 * Runs only while the storage property is unset; once the rewritten file defines it, this
	 * method does nothing on later runs.
	 */
	public static void convertStorageProperties() {
		if (System.getProperty("com.braterio.logfaces.config.storage") != null) {
			return;
		}

		try {
			File logfacesProps = new File(PathConfig.getPropertiesPath());
			
			// The legacy mongodb flag picks the storage type: true gives mongodb, and absent or
			// anything else gives sql.
			boolean mongodb = Boolean.parseBoolean(System.getProperty("com.braterio.logfaces.config.mongodb", "false"));
			// Prepends a comment line and the storage key to the existing file text, then writes
			// it back, so the old properties keep their place below the new key.
			FileUtils.write(logfacesProps, String.format("%s%n%s = %s%n%n%s", 
					"# type of storage to use: sql, mongodb, bigquery", 
					"com.braterio.logfaces.config.storage", 
					(mongodb ? StorageType.mongodb.name() : StorageType.sql.name()), 
					FileUtils.readFileToString(logfacesProps, Charset.defaultCharset())), 
					Charset.defaultCharset());

			// Reads the file again as a PropertiesConfiguration so that legacy keys can be dropped
			// one by one; mongoprops is kept only for mongodb storage.
			PropertiesConfiguration configuration = new PropertiesConfiguration();
			try (FileReader reader = new FileReader(logfacesProps)) {
				configuration.read(reader);
			}
			if (!mongodb) {
				configuration.clearProperty("com.braterio.logfaces.config.mongoprops");
			}
			configuration.clearProperty("com.braterio.logfaces.config.mongodb");
			configuration.clearProperty("com.braterio.logfaces.config.server");
			configuration.clearProperty("derby.system.home");
			
			String urlSupport = configuration.getString("com.braterio.logfaces.url.support", "");
			// An empty support URL, or one whose text contains "helpdesk", is replaced by the
			// fixed default.
			if (urlSupport.contains("helpdesk") || urlSupport.isEmpty()) {
				configuration.setProperty("com.braterio.logfaces.url.support", "https://support.example/servicedesk/customer/portals");
			}
			
			try (FileWriter writer = new FileWriter(logfacesProps)) {
				configuration.write(writer);
			}

			// Reload is called after the write, so it runs against the rewritten file.
			PathConfig.reload();
			logger.info("storage properties converted");
		}
		catch (Exception e) {
			logger.fatal(e.getMessage(), e);
		}		
	}

	/**
	 * Groups the top-level blacklist and flood elements under a new pivot element and marks both
	 * enabled. Either one is created empty when missing. When a pivot element already exists the
	 * tree is not touched.
	 */
	public static void convertPivot(Element root) {
		Element pivot = (Element) root.selectSingleNode("pivot");
		if (pivot != null) {
			return;
		}
		
		try {
			pivot = root.addElement("pivot");

			Element blacklist = (Element) root.selectSingleNode("blacklist");
			if (blacklist != null) {
				// The element is detached from root before it is added under pivot, because dom4j
				// refuses to add a node that still has a parent.
				blacklist.detach();
				root.remove(blacklist);
				pivot.add(blacklist);
				blacklist.addAttribute("enabled", Boolean.toString(true));
			}
			else {
				blacklist = pivot.addElement("blacklist");
				blacklist.addAttribute("enabled", Boolean.toString(true));
			}

			Element flood = (Element) root.selectSingleNode("flood");
			if (flood != null) {
				flood.detach();
				root.remove(flood);
				pivot.add(flood);
				flood.addAttribute("enabled", Boolean.toString(true));
			}
			else {
				flood = pivot.addElement("flood");
				flood.addAttribute("enabled", Boolean.toString(true));
			}		
		}
		catch (Exception e) {
			logger.fatal(e.getMessage(), e);
		}		
	}
	
	@SuppressWarnings("unchecked")
	public static void convertTriggers(Element root) {
		Element triggers = (Element) root.selectSingleNode("triggers");
		if (triggers == null) {
			return;
		}
		
		// selectNodes returns a list of the matches at this moment, so triggers added inside the
		// loop are not visited in this pass.
		for (Node n : (List<Node>) triggers.selectNodes("trigger")) {
			Element oldTrigger = (Element) n;
			if (oldTrigger.attribute("recipients") == null) {
				continue;
			}
			
			Element newTrigger = triggers.addElement("trigger");
			newTrigger.addAttribute("type", oldTrigger.attributeValue("type"));
			newTrigger.addAttribute("enabled", oldTrigger.attributeValue("enabled"));
			newTrigger.addAttribute("dnd", oldTrigger.attributeValue("dnd"));
			newTrigger.addAttribute("description", oldTrigger.attributeValue("description"));
			newTrigger.addAttribute("subject", oldTrigger.attributeValue("subject"));
			newTrigger.addAttribute("counter", oldTrigger.attributeValue("counter"));
			newTrigger.addAttribute("timespan", oldTrigger.attributeValue("timespan"));
			newTrigger.addAttribute("frequency", oldTrigger.attributeValue("frequency"));
			newTrigger.addAttribute("split", oldTrigger.attributeValue("split"));
			
			Element message = newTrigger.addElement("message");
			// Each old trigger is expected to have message and splitex children; the message text
			// is copied as CDATA.
			message.addCDATA(oldTrigger.selectSingleNode("message").getText());
			
			String text = oldTrigger.selectSingleNode("splitex").getText();
			// The splitex text is unescaped here; addText escapes it again when the document is
			// written.
			text = StringEscapeUtils.unescapeXml(text);
			Element splitex = newTrigger.addElement("splitex");
			splitex.addText(text);
						
			// The criteria of the old trigger are read from the old element and saved onto the new
			// one.
			JexlCriteria criteria = new JexlCriteria(oldTrigger);
			criteria.save(newTrigger);
			
			Element destination = newTrigger.addElement("destination");
			destination.addAttribute("type", "email");

			Element recipients = destination.addElement("property");
			recipients.addAttribute("name", "recipients");
			recipients.addAttribute("value", oldTrigger.attributeValue("recipients"));
			
			Element priority = destination.addElement("property");
			priority.addAttribute("name", "priority");
			priority.addAttribute("value", oldTrigger.attributeValue("priority"));
			
			Element layout = destination.addElement("property");
			layout.addAttribute("name", "layout");
			layout.addAttribute("value", oldTrigger.attributeValue("layout"));
			
			Element attachment = destination.addElement("property");
			attachment.addAttribute("name", "attachment");
			attachment.addAttribute("value", oldTrigger.attributeValue("attachment"));
						
			// The old element is removed only after the new one is complete; the new trigger is
			// appended at the end of triggers, so the order of triggers changes.
			triggers.remove(oldTrigger);
			logger.info(String.format("converted destinations for trigger '%s'", newTrigger.attributeValue("description")));
		}
	}
	
	@SuppressWarnings("unchecked")
	public static void convertReports(Element root) {
		Element reports = (Element) root.selectSingleNode("reports");
		if (reports == null) {
			return;
		}
		
		for (Node n : (List<Node>) reports.selectNodes("report")) {
			Element oldReport = (Element) n;
			if (oldReport.attribute("mailTo") == null) {
				continue;
			}
			
			Element newReport = reports.addElement("report");
			newReport.addAttribute("name", oldReport.attributeValue("name"));
			newReport.addAttribute("cron", oldReport.attributeValue("cron"));
			newReport.addAttribute("enabled", oldReport.attributeValue("enabled"));
			newReport.addAttribute("subject", oldReport.attributeValue("subject"));
			newReport.addAttribute("zipLimit", oldReport.attributeValue("zipLimit"));
			newReport.addAttribute("sizeInHours", oldReport.attributeValue("sizeInHours"));
						
			JexlCriteria criteria = new JexlCriteria(oldReport);
			criteria.save(newReport);
			
			Element destination = newReport.addElement("destination");
			destination.addAttribute("type", "email");

			Element recipients = destination.addElement("property");
			recipients.addAttribute("name", "recipients");
			recipients.addAttribute("value", oldReport.attributeValue("mailTo"));
			
			Element priority = destination.addElement("property");
			priority.addAttribute("name", "priority");
			priority.addAttribute("value", oldReport.attributeValue("mailPriority"));
			
			Element layout = destination.addElement("property");
			layout.addAttribute("name", "layout");
			layout.addAttribute("value", oldReport.attributeValue("layoutFormat"));
			
			Element attachment = destination.addElement("property");
			attachment.addAttribute("name", "attachment");
			attachment.addAttribute("value", Boolean.toString(true));
						
			reports.remove(oldReport);
			logger.info(String.format("converted destinations for report '%s'", newReport.attributeValue("name")));
		}
	}

	@SuppressWarnings("unchecked")
	public static void convertSecurityRoles(Element root, boolean regexSupport) {
		for (Node n : (List<Node>) root.selectNodes("security/role")) {
			Element role = (Element) n;
			List<Node> access = role.selectNodes("access");
			if (access.isEmpty()){
				continue;
			}
			
			JexlCriteria criteria = new JexlCriteria();

			for (Node node : access) {
				// Access text is "domain" or "domain:logger". For example, "billing:com.acme.*"
				// gives domain "billing" and logger "com.acme.*". Empty text, or text with more
				// than two parts, keeps both as "*". StringUtils.split drops empty tokens, so ":x"
				// counts as a single part.
				String domainName = "*", loggerName = "*";
				String text = node.getText();
				String[] data = StringUtils.split(text, ":");
				if (data.length == 1) {
					domainName = data[0].trim();
				}
				else if (data.length == 2){
					domainName = data[0].trim();
					loggerName = data[1].trim();
				}
					
				addAccessRule(criteria, domainName, loggerName, regexSupport);
				
				role.remove(node);
			}
			
			criteria.save(role);
		}
	}
	
	/**
	 * Adds one rule built from a domain and logger name pattern. A name without "*" gives an exact
	 * "is" condition. With regexSupport each "*" becomes ".*" and the condition is a regex;
	 * without it each "*" is removed and the condition is "contains". For example, "web*" gives
	 * regex "web.*" or contains "web".
	 */
	public static void addAccessRule(JexlCriteria criteria, String domainName, String loggerName, boolean regexSupport) {
		Rule rule = criteria.addRule();

		if (domainName.contains("*")) {
			String expr = StringUtils.replace(domainName, "*", regexSupport ? ".*" : "");
			// Without regex support a plain "*" shrinks to an empty string and adds no condition,
			// which lets that name match anything.
			if (expr.length() > 0){
				rule.addCondition(EventAttribute.domainName, 
						(regexSupport ? Operation.regex : Operation.contains), 
						expr);
			}
		}
		else {
			rule.addCondition(EventAttribute.domainName, 
					Operation.is, 
					domainName);
		}
				
		if (loggerName.contains("*")) {
			String expr = StringUtils.replace(loggerName, "*", regexSupport ? ".*" : "");
			if (expr.length() > 0){
				rule.addCondition(EventAttribute.loggerName, 
						(regexSupport ? Operation.regex : Operation.contains), 
						expr);
			}
		}
		else {
			rule.addCondition(EventAttribute.loggerName, 
					Operation.is, 
					loggerName);
		}
		
		// When both names were plain "*" and no regex was used, the rule would be empty, so it
		// gets a single emore condition on the event level against TRACE.
		if (rule.getConditions().isEmpty()) {
			rule.addCondition(EventAttribute.loggerLevel, 
					Operation.emore, 
					LfsLevel.TRACE.intLevel());
		}		
	}
	
	@SuppressWarnings("unchecked")
	public static void convertHubReceivers(Element root) {
		Element hub = (Element) root.selectSingleNode("hub");
		File receivers = new File(PathConfig.getReceiversPath());
		if (hub != null && receivers.exists()) {
			root.remove(hub);
			return;
		}

		if (hub == null || receivers.exists()) {
			return;
		}
		
		try {
			ComponentConfig configuration = new ComponentConfig();
			List<ComponentConfig> props = Lists.newArrayList();
			// Receivers are numbered from 1 in document order; each recognised receiver class
			// advances the index and others are skipped without using a number. For example, a TCP
			// receiver on port 4560 listed first gives receiver.1.protocol = tcp and
			// receiver.1.port = 4560.
			int index = 0;
			
			List<Node> oldReceivers = hub.selectNodes("receiver");
			for (Node n : oldReceivers) {
				Element oldReceiver = (Element) n;
				
				String className = oldReceiver.attributeValue("class");
				if ("com.braterio.logfaces.server.net.LfsXMLSocketReceiver".equals(className)) {
					index++;
					// A missing or non-numeric port makes parseInt throw; the catch below then
					// leaves the hub element in place and writes no file.
					Integer port = Integer.parseInt(oldReceiver.attributeValue("port"));
					String t = oldReceiver.attributeValue("enabled");
					// A missing enabled attribute counts as disabled.
					boolean enabled = t != null ? Boolean.parseBoolean(t) : false;
					
					configuration.setProperty(String.format("receiver.%d.%s", index, "type"), InputType.log4j);
					configuration.setProperty(String.format("receiver.%d.%s", index, "enabled"), enabled);
					configuration.setProperty(String.format("receiver.%d.%s", index, "description"), "My log4j tcp receiver");
					configuration.setProperty(String.format("receiver.%d.%s", index, "protocol"), TransportType.tcp);
					configuration.setProperty(String.format("receiver.%d.%s", index, "host"), "any-address");
					configuration.setProperty(String.format("receiver.%d.%s", index, "port"), port);
					configuration.setProperty(String.format("receiver.%d.%s", index, "time"), "source");
					props.add(configuration);
					continue;
				}
				
				if ("com.braterio.logfaces.server.net.LfsLog4netReceiver".equals(className)) {
					index++;
					Integer port = Integer.parseInt(oldReceiver.attributeValue("port"));
					String t = oldReceiver.attributeValue("enabled");
					boolean enabled = t != null ? Boolean.parseBoolean(t) : false;
					
					configuration.setProperty(String.format("receiver.%d.%s", index, "type"), InputType.log4j);
					configuration.setProperty(String.format("receiver.%d.%s", index, "enabled"), enabled);
					configuration.setProperty(String.format("receiver.%d.%s", index, "description"), "My log4j udp receiver");
					configuration.setProperty(String.format("receiver.%d.%s", index, "protocol"), TransportType.udp);
					configuration.setProperty(String.format("receiver.%d.%s", index, "host"), "any-address");
					configuration.setProperty(String.format("receiver.%d.%s", index, "port"), port);
					configuration.setProperty(String.format("receiver.%d.%s", index, "time"), "source");
					props.add(configuration);
					continue;
				}
			}
			
			// The hub element is removed from the tree before the file is written; the tree itself
			// is saved elsewhere.
			root.remove(hub);
			
			try (FileWriter writer = new FileWriter(receivers.getCanonicalPath())) {
				configuration.write(writer);
			}
			logger.info("receivers configuration is converted successfully");
		}
		catch (Exception e) {
			logger.fatal("failed to convert receivers", e);
		}		
	}
	
	/**
	 * Creates the patterns file from the patterns.properties entry in the bundled conf.template
	 * zip, but only when it does not exist yet, so a file the user edited is kept.
	 */
	public static void extractPatternsLibrary() {
		File pf = new File(PathConfig.getPatternsPath());
		if (pf.exists()) {
			return;
		}
		
		try (InputStream is = new DefaultResourceLoader().getResource(
				"classpath:com/braterio/logfaces/server/conf/conf.template").getInputStream()) {
			ZipUtil.unpackEntry(
					is, 
					"patterns.properties", 
					pf);
			logger.info("regular expression patterns library is created");
		}
		catch (Exception e) {
			logger.fatal("failed to extract regular expression patterns library", e);
		}
	}
	
	@SneakyThrows
	public static void updateSchema(StatelessSession sess, DbDialect dialect) {
		Statement stmt = null;
		Transaction trx = null;
	
		try {
            trx = sess.beginTransaction();
            stmt = sess.connection().createStatement();

            if (!stmt.execute("select * from lfs_log where 1 = 0")) {
            	return;
            }
            // only the old schema with 21 columns gets extended
            ResultSetMetaData metaData = stmt.getResultSet().getMetaData();
            if (metaData.getColumnCount() != 21) {
            	return;
            }
		}
		catch (Exception e) {
			logger.warn(String.format("failed to get schema columns, schema update is ignored, error: %s", e.getMessage()));
			return;
		}	
		finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (trx != null) {
					// The probe transaction is committed in all these cases, including the early
					// returns.
					trx.commit();
				}
			}
			catch (Exception e) {
				throw e;
			}
		}

		logger.info("extending database schema with new mdc columns");
		
		// Each column is added in its own transaction; a failure in the middle leaves the columns
		// added so far in place.
		for (int i = 6; i <= 10; i++) {
	        try {
	            trx = sess.beginTransaction();
	            stmt = sess.connection().createStatement();
				stmt.execute(buildAddMdcColumnSql(i, dialect));
	        }
	        catch (Exception e){
	            throw e;
	        }
	        finally {
	        	stmt.close();
	        	trx.commit();
	        }
		}

		logger.info("extending sql template files with new mdc columns");
        // The templates of every dialect are rewritten, not just the one in use.
        for (DbDialect dbDialect : DbDialect.values()) {
        	updateSqlTemplate(dbDialect);
        }
	}

	@SneakyThrows
	private static String buildAddMdcColumnSql(int index, DbDialect dialect) {
		switch (dialect) {
		case ORACLE: 
			return String.format("ALTER TABLE %s ADD mdc%d %s", 
					"lfs_log", index, "VARCHAR2(64)");

		case DB2: 
		case DERBY: 
		case MYSQL: 
		case POSTGREE: 
		case SQLSERVER:
			return String.format("ALTER TABLE %s ADD mdc%d %s", 
					"lfs_log", index, "VARCHAR(100)");
		
		default: 
			throw new Exception(String.format("dialect %s is not supprted", dialect));
		}
	}

	/**
	 * Rewrites the dialect's schema file line by line through addMdcColumnsToLine, joining lines
	 * with the platform line separator. If reading fails the method returns before writing, so the
	 * file stays as it was. A missing file is skipped.
	 */
	private static void updateSqlTemplate(DbDialect dialect) {
		File sf = SqlStatements.schemaFile(dialect);
		if (sf == null || !sf.exists()) {
			return;
		}
		
		BufferedReader reader = null;
        StringBuffer buffer = new StringBuffer();
        String lineSeparator = System.getProperty("line.separator");
		
        try {
			reader = new BufferedReader(new FileReader(sf));
			String line = null;
		
			while ((line = reader.readLine()) != null) {
				line = addMdcColumnsToLine(line, dialect);
				buffer.append(line);
				buffer.append(lineSeparator);
			}
        }
        catch (Exception e) {
			logger.error(e.getMessage(), e);
			return;
        }
        finally {
        	try {
            	reader.close();
        	}
        	catch (Exception e) {
				logger.error(e.getMessage(), e);
				return;
        	}
        }

		//update sql template file
		FileWriter writer = null;
		try {
			writer = new FileWriter(sf);
			writer.write(buffer.toString());
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		finally {
			try {
				if (writer != null) {
					writer.close();
				}
			}
			catch (IOException ioe) {
				logger.error(ioe.getMessage(), ioe);
			}
		}
	}
	
	/**
	 * Inserts definitions of mdc6 to mdc10 into a single-line CREATE TABLE lfs_log statement.
	 * Other lines, and lines that already mention mdc10, come back unchanged.
	 */
	private static String addMdcColumnsToLine(String input, DbDialect dialect) {
		try {
			if (!input.startsWith("CREATE TABLE lfs_log")) {
				//not <create> statements 
				return input; //no changes
			}

			if (input.contains("mdc10")) {
				return input;
			}
			
			//find mdc5 column index
			int index = input.indexOf("mdc5");
			// Only the first "mdc5" on the line is used; without it, or without a comma after it,
			// for example when mdc5 is the last column, the line is returned as it is.
			if (index == -1) {
				return input;
			}
			
			//find ",", which is after mdc5 column
			index = input.indexOf(",", index);
			if (index == -1) {
				return input;
			}
			
			//add mdcX columns
			StringBuffer output = new StringBuffer();
			
			//copy left
			output.append(input.substring(0, index + 1));

			for (int n = 6; n <= 10; n++) {
				output.append(SqlStatements.mdcColumnDefinition(n, dialect));
				output.append(",");
			}
			
			//copy right
			output.append(input.substring(index + 1, input.length()));
			
			return output.toString();
		}
		catch (Exception e) {
			// Any error while splicing is logged and the line is returned unchanged, so one bad
			// line cannot stop the file rewrite.
			logger.error(e.getMessage(), e);
			return input;
		}
	}

}
