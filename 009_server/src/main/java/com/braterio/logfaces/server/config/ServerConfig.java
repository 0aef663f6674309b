/*
 * Holds the server's settings in memory and keeps them in step with the lfs.xml file under the
 * home directory. load parses the file into a dom4j document and copies remoting, receiver,
 * database, email, MDC and repository values into fields, keeping the field defaults where
 * attributes are absent. commit writes the fields, the receiver map, the database perspective's
 * filters and the registered triggers back into that same document and rewrites the file. Database
 * filters and triggers are not cached: getDatabaseFilters and getTriggers parse them from the
 * document on each call, so both return empty results until load has run.
 */
package com.braterio.logfaces.server.config;

import com.braterio.logfaces.server.TriggerRegistry;
import com.braterio.logfaces.server.alerts.DatabasePerspective;
import com.braterio.logfaces.server.alerts.TriggerAppender;
import com.braterio.logfaces.server.alerts.TriggerBuffer;
import com.braterio.logfaces.server.vo.FilterEntryVO;
import com.braterio.logfaces.server.vo.PerspectiveSettingsVO;
import com.braterio.logfaces.server.vo.ReceiverVO;
import com.braterio.logfaces.server.vo.TriggerVO;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Highest level LFS configuration manager. Holds server side configuration
 * objects. Provides access to the lfs.xml file - reads and writes. Each server
 * should have only one unique configuration instance.
 * 
 * 
 */
public class ServerConfig {

	/**
	 * Public defaults; the instance fields below start at the same numbers written as literals
	 * rather than referencing these, so changing a constant does not change the field's initial
	 * value.
	 */
	public static final int DEFAULT_BATCH_SIZE = 2000;
	public static final int DEFAULT_COMMIT_BUFFER = 100;
	public static final int DAYS_PER_WEEK = 7;
	public static final long DEFAULT_TIMEOUT_FACTOR = 2;
	public static final int DEFAULT_MAX_FAILURES = 3;
	public static final int MIN_LEVEL = 1;
	public static final int DEFAULT_RECOVERY_ATTEMPTS = 3;

	/**
	 * Shared instance, created on the first call to getInstance.
	 */
	private static ServerConfig instance;
	/** private logger */
	private Logger logger = Logger.getLogger(getClass().getName());
	/** XML configuration document */
	private Document document;
	/** default remoting port */
	private int remotingPort = 8050;
	/** session timeout, 2 minutes by default */
	private long sessionTimeout = 2 * 60000L;
	/** By default capacity is set to 1 week */
	private long dayCapacity = DAYS_PER_WEEK * 86400000L;
	/** Commit buffer size. */
	private int commitBufferSize = 100;
	/**
	 * Maximum number of fail immediate commit attempts.
	 */
	private int maxFailures = 3;
	/** Recovery rate, 1 minute by default. */
	private long recoveryRate = 1 * 60000L;
	/** Number of database recovery attempts */
	private int recoveryAttempts = 3;
	private boolean hideInternalDomain = true;
	/** email server properties, default is GMAIL */
	private String emailServer = "smtp.gmail.com";
	private String emailAccount = "myaccount@gmail.com";
	private String emailPassword = "password";
	private String emailSecurity = "tls";
	/**
	 * Port and security are defaults as a pair; load replaces them from the email element, and a
	 * missing or non-numeric emailPort keeps 587.
	 */
	private int emailPort = 587;
	/** Receivers by name */
	private Map receivers;
	/** map of supported MDC mapping. Key is "mdcN". */
	private Map mdcMappings;

	/**
	 * Parse XML document.
	 */
	public void load() {
		// Any failure, such as a malformed file, a port outside 1..65000 or a non-numeric remoting
		// attribute, leaves through rethrow unchanged, so callers see the original exception even
		// when it is checked.
		try {
			FileInputStream in = new FileInputStream(LfsEnvironment.getLfsXmlFilePath());
			SAXReader reader = new SAXReader();
			// external entities are not resolved
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			try {
				// The parsed document is kept for the object's lifetime; commit,
				// getDatabaseFilters and getTriggers all work on it.
				document = reader.read(in);
			} finally {
				in.close();
			}
			Element root = document.getRootElement();
			// remoting port
			Element el = (Element) root.selectSingleNode("remoting");
			if (el != null) {
				String port = el.attributeValue("port");
				if (port != null)
					this.setRemotingPort(Integer.parseInt(port));
				String timeout = el.attributeValue("sessionTimeout");
				// Minutes in the file become milliseconds: sessionTimeout="5" gives 300000. Unlike
				// the database attributes below, a non-numeric value here is not caught and aborts
				// load.
				if (timeout != null)
					this.setSessionTimeout(Integer.parseInt(timeout) * 60000L);
			}
			// hub receivers
			receivers = new HashMap();
			// Receivers are keyed by name, so two receiver elements with the same name leave only
			// the later one.
			for (Element rel : (List<Element>) (List) root.selectNodes("hub/receiver")) {
				ReceiverVO vo = ReceiverVO.fromXML(rel);
				// add receiver
				receivers.put(vo.getName(), vo);
			}
			// database
			el = (Element) root.selectSingleNode("database");
			// day capacity
			String capacity = el.attributeValue("dayCapacity");
			// dayCapacity is read in days and turned into milliseconds, e.g. 14 gives 1209600000;
			// zero and negative values are kept as given, while a non-numeric one logs a warning
			// and keeps the one-week default.
			if (capacity != null) {
				try {
					dayCapacity = Integer.parseInt(capacity) * 86400000L;
				} catch (NumberFormatException e1) {
					logger.warn("capacity must be whole numeric value, using default");
				}
			}
			capacity = el.attributeValue("commitBuffer");
			// This and the next three attributes accept only positive whole numbers; zero or
			// negative values are ignored without a message, non-numeric ones with a warning.
			if (capacity != null) {
				try {
					int size = Integer.parseInt(capacity);
					if (size > 0)
						this.commitBufferSize = size;
				} catch (NumberFormatException e1) {
					logger.warn("commitBufferSize must be whole numeric value, using default");
				}
			}
			capacity = el.attributeValue("maxNofFailures");
			if (capacity != null) {
				try {
					int size = Integer.parseInt(capacity);
					if (size > 0)
						this.maxFailures = size;
				} catch (NumberFormatException e1) {
					logger.warn("maxNofFailures must be whole numeric value, using default");
				}
			}
			capacity = el.attributeValue("recoveryRate");
			if (capacity != null) {
				try {
					int size = Integer.parseInt(capacity);
					// recoveryRate is read in minutes: 5 gives 300000 ms.
					if (size > 0)
						this.recoveryRate = size * 60000L;
				} catch (NumberFormatException e1) {
					logger.warn("recoveryRate must be whole numeric value, using default");
				}
			}
			capacity = el.attributeValue("nofRecoveryAttempts");
			if (capacity != null) {
				try {
					int size = Integer.parseInt(capacity);
					if (size > 0)
						this.recoveryAttempts = size;
				} catch (NumberFormatException e1) {
					logger.warn("nofRecoveryAttempts must be whole numeric value, using default");
				}
			}
			// email
			el = (Element) root.selectSingleNode("email");
			if (el != null) {
				// A missing emailServer or emailSecurity attribute sets that field to null, while
				// a missing account or password becomes an empty string through its setter.
				setEmailServer(el.attributeValue("emailServer"));
				setEmailAccount(el.attributeValue("emailAccount"));
				setEmailPassword(el.attributeValue("emailPassword"));
				setEmailSecurity(el.attributeValue("emailSecurity"));
				try {
					// parseInt(null) also throws NumberFormatException, so a missing emailPort
					// keeps 587 with the same warning.
					setEmailPort(Integer.parseInt(el.attributeValue("emailPort")));
				} catch (Exception e) {
					logger.warn("emailPort must be whole numeric value, using default");
				}
			}
			// MDC mapping
			mdcMappings = new HashMap();
			// add default values
			mdcMappings.put("mdc1", "");
			mdcMappings.put("mdc2", "");
			mdcMappings.put("mdc3", "");
			mdcMappings.put("mdc4", "");
			mdcMappings.put("mdc5", "");

			List els = root.selectNodes("mdcMapping/name");
			// Names are numbered in document order starting at mdc1; a sixth or later name gets
			// key mdc6 and up, which commit and getMdcValues never read since they stop at
			// MDC_COUNT.
			int i = 1;
			for (Element el2 : (List<Element>) els)
				mdcMappings.put("mdc" + i++, el2.getText());

			// repository
			el = (Element) root.selectSingleNode("repository");
			if (el != null) {
				// hide internal domain
				String hideInternalDomain = el.attributeValue("hideInternalDomain");
				if (hideInternalDomain != null)
					this.hideInternalDomain = Boolean.parseBoolean(hideInternalDomain);
			}
			// describe calls getPort on the receivers named XMLTCP and XMLUDP, so both are
			// expected among the parsed receivers.
			logger.info("initialized at " + LfsEnvironment.getHomeDir() + System.getProperty("line.separator")
					+ describe());

		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Convenience method to save automatically configuration changed by
	 * application automatically.
	 */
	public void save() {
		// Any exception from commit is dropped here; commit has already logged it.
		try {
			this.commit();
		} catch (Exception e) {
		}
	}

	/**
	 * Commit all changes to the configuration.
	 */
	public void commit() {
		// load must have run first, and the document must already contain remoting, hub, email and
		// database elements, because each is looked up and edited in place; any failure is logged
		// and rethrown wrapped in a new Exception whose cause is the original.
		try {
			// remoting
			Element root = document.getRootElement();
			Element el = (Element) root.selectSingleNode("remoting");
			// addAttribute replaces the value of an existing attribute of the same name, so the
			// element keeps its other attributes.
			el.addAttribute("port", "" + getRemotingPort());

			// receivers
			el = (Element) root.selectSingleNode("hub");
			// remove all receivers
			for (Node rel : (List<Node>) el.selectNodes("receiver"))
				el.remove(rel);

			// Old receiver elements are removed first so the map alone decides what is written;
			// HashMap order decides the order of the new elements.
			for (ReceiverVO vo : (Collection<ReceiverVO>) receivers.values())
				vo.toXML(el);

			// email
			el = (Element) root.selectSingleNode("email");
			el.addAttribute("emailServer", getEmailServer());
			el.addAttribute("emailPort", "" + getEmailPort());
			el.addAttribute("emailAccount", getEmailAccount());
			el.addAttribute("emailPassword", getEmailPassword());
			el.addAttribute("emailSecurity", getEmailSecurity());

			// database
			el = (Element) root.selectSingleNode("database");
			// The enabled flag comes from the live DatabasePerspective. Below, dayCapacity is
			// written in whole days: 1209600000 ms gives 14, and any negative value is written as
			// -1.
			el.addAttribute("enabled", Boolean.toString(DatabasePerspective.getInstance().isActive()));
			// batch size
			el.addAttribute("commitBuffer", Integer.toString(this.getCommitBufferSize()));
			// capacity
			el.addAttribute("dayCapacity", dayCapacity >= 0 ? Long.toString(dayCapacity / 86400000L)
					: "-1");
			// remove old filters
			for (Node f : (List<Node>) el.selectNodes("filter"))
				el.remove(f);
			// Filters are taken from the perspective's current settings after the old filter
			// elements are removed, so the file mirrors memory.
			FilterEntryVO[] filters = DatabasePerspective.getInstance().getSettings().getFilters();

			for (int i = 0; i < filters.length; i++) {
				writeFilter(filters[i], el);
			}

			// triggers
			writeTriggers(TriggerRegistry.getInstance().getAllTriggers());

			// mdc mapping
			el = (Element) root.selectSingleNode("mdcMapping");
			// The mdcMapping element is rebuilt at the end of the root with exactly MDC_COUNT
			// names; a missing key is written as an empty name so positions stay aligned with
			// mdc1..mdc5.
			if (el != null)
				root.remove(el);
			el = root.addElement("mdcMapping");
			for (int i = 1; i <= LfsConstants.MDC_COUNT; i++) {
				String mdc = (String) this.mdcMappings.get("mdc" + i);
				if (mdc == null)
					mdc = "";
				el.addElement("name").setText(mdc);
			}

			// write all changes
			XMLWriter writer = new XMLWriter(new FileWriter(LfsEnvironment.getLfsXmlFilePath()), OutputFormat
					.createPrettyPrint());
			// close runs even when write fails, releasing the file handle.
			try {
				writer.write(document);
			} finally {
				writer.close();
			}
			logger.info("configuration modified and committed");
		} catch (Throwable e) {
			logger.error("", e);
			throw rethrow(new Exception(e));
		}
	}

	/**
	 * Format the most important configuration parameters
	 * 
	 * @return String formated data
	 */
	public String describe() {
		// Each line pads the label to 30 characters, then ": " and the value and a line separator,
		// e.g. "Remoting port" padded, then ": 8050". sessionTimeout and recoveryRate are shown in
		// milliseconds, dayCapacity in whole days.
		StringBuffer buf = new StringBuffer();
		String format = "%1$-30s: %2$s%n";
		buf.append(String.format(format, "Remoting port", remotingPort));
		buf.append(String.format(format, "Remoting timeout", sessionTimeout));
		buf.append(String.format(format, "Hide internal domain", hideInternalDomain));
		buf.append(String.format(format, "Database commitBuffer", commitBufferSize));
		buf.append(String.format(format, "Database dayCapacity", dayCapacity / 86400000L));
		buf.append(String.format(format, "Database maxNofFailures", maxFailures));
		buf.append(String.format(format, "Database nofRecoveryAttempts", recoveryAttempts));
		buf.append(String.format(format, "Database recoveryRate", recoveryRate));
		buf.append(String.format(format, "Database schema", System.getProperty("com.braterio.logfaces.config.schema")));
		buf.append(String.format(format, "Hibernate config", System.getProperty("com.braterio.logfaces.config.hibernate")));
		// filters
		FilterEntryVO[] filters = this.getDatabaseFilters().getFilters();
		// Filters shown are those parsed from the document, not the perspective's live ones.
		for (FilterEntryVO filter : filters) {
			buf.append(String.format(format, "Database filter", filter));
		}
		// Both receiver names must be present, otherwise getPort is called on null.
		buf.append(String.format(format, "Receiver TCP port", ((ReceiverVO) receivers.get("XMLTCP"))
				.getPort()));
		buf.append(String.format(format, "Receiver UDP port", ((ReceiverVO) receivers.get("XMLUDP"))
				.getPort()));
		buf.append(String.format(format, "MDC mapping", this.getMdcValues()));
		buf.append(String.format(format, "Email server", emailServer + ":" + emailPort + ", security - " + emailSecurity));
		buf.append(String.format(format, "Email user account", emailAccount));
		return buf.toString();
	}

	/**
	 * Parse filter configuration.
	 * 
	 * @param el
	 *            &lt;filter&gt; element.
	 * @return Parsed VO.
	 */
	private FilterEntryVO parseFilter(Element el) {
		// The type attribute must exist since equals is called on it; any value other than exclude
		// makes an include filter.
		FilterEntryVO vo = new FilterEntryVO();
		vo.setExcluder(el.attributeValue("type").equals("exclude"));
		vo.setApplication(el.attributeValue("domain"));
		vo.setLogger(el.attributeValue("logger"));
		vo.setRegex(el.attributeValue("regex"));
		String val = el.attributeValue("thrown");
		// thrown and host are applied only when present, leaving FilterEntryVO's own values
		// otherwise.
		if (val != null)
			vo.setThrown(Boolean.parseBoolean(val));
		val = el.attributeValue("host");
		if (val != null)
			vo.setHosts(val);
		// Level.toLevel falls back to DEBUG for a missing or unknown name; the severity is stored
		// as log4j's integer level.
		vo.setSeverity(Level.toLevel(el.attributeValue("level")).toInt());
		return vo;
	}

	/**
	 * Write filter configuration.
	 * 
	 * @param vo
	 *            Filter configuration.
	 */
	private void writeFilter(FilterEntryVO vo, Element parentEl) {
		Element el = parentEl.addElement("filter");
		el.addAttribute("type", vo.isExcluder() ? "exclude" : "include");
		// Severity is turned back into a level name, the reverse of parseFilter, so a filter
		// survives a write and a reread.
		el.addAttribute("level", Level.toLevel(vo.getSeverity()).toString());
		el.addAttribute("domain", vo.getApplication());
		el.addAttribute("host", vo.getHostsCsv());
		el.addAttribute("logger", vo.getLogger());
		el.addAttribute("thrown", Boolean.toString(vo.isThrown()));
		el.addAttribute("regex", vo.getRegex());
	}

	/**
	 * Write the list of triggers.
	 * 
	 * @param triggers
	 *            Collection of triggers to be written as XML
	 */
	private void writeTriggers(Collection triggers) {
		// remove all trigger elements
		Element root = null;
		// Any existing triggers element is replaced by a new one appended at the end of the root.
		if (document.getRootElement().selectSingleNode("triggers") == null)
			root = null;
		else
			root = (Element) document.getRootElement().selectSingleNode("triggers");
		if (root != null)
			document.getRootElement().remove(root);
		root = document.getRootElement().addElement("triggers");
		// write triggers with filters
		for (TriggerAppender ta : (Collection<TriggerAppender>) triggers) {
			// Trigger fields come from the appender's buffer and its filters from the appender's
			// settings; getTriggers reads the same attribute names back.
			TriggerVO trigger = ta.getTriggerBuffer().getTrigger();
			// write trigger
			Element trEl = root.addElement("trigger").addAttribute("enabled", Boolean.toString(trigger.isEnabled()))
					.addAttribute("description", trigger.getDescription()).addAttribute("recipients",
							trigger.getRecipients()).addAttribute("priority", trigger.getMailPriority())
					.addAttribute("layout", trigger.getLayout()).addAttribute("counter",
							Integer.toString(trigger.getCounter())).addAttribute("timespan",
							Long.toString(trigger.getTimeSpan())).addAttribute("frequency",
							Long.toString(trigger.getFrequency()));
			FilterEntryVO[] filters = ta.getSettings().getFilters();
			for (FilterEntryVO vo : filters)
				// write each filter separately
				this.writeFilter(vo, trEl);
		}
	}

	public static ServerConfig getInstance() {
		// Created lazily on first call; the same object is returned afterwards.
		if (instance == null)
			instance = new ServerConfig();
		return instance;
	}

	/**
	 * @return The list of configured general filters.
	 */
	public PerspectiveSettingsVO getDatabaseFilters() {
		PerspectiveSettingsVO vo = new PerspectiveSettingsVO();
		// Before load there is no document, so an empty settings object is returned.
		if (document == null)
			return vo;
		for (Element el : (List<Element>) (List) document.getRootElement().selectNodes("database/filter")) {
			vo.setFilter(this.parseFilter(el));
		}
		return vo;
	}

	/**
	 * @return The list of all triggers.
	 */
	public Map getTriggers() {
		// TreeMap keeps triggers sorted by appender name; an appender with an equal name replaces
		// the earlier one.
		Map map = new TreeMap();
		if (document == null)
			return map;
		for (Element trEl : (List<Element>) (List) document.getRootElement().selectNodes("triggers/trigger")) {
			// init trigger
			TriggerVO trigger = new TriggerVO();
			TriggerAppender ta = new TriggerAppender(trigger.getName());
			trigger.setEnabled(Boolean.parseBoolean(trEl.attributeValue("enabled")));
			trigger.setDescription(trEl.attributeValue("description"));
			trigger.setLayout(trEl.attributeValue("layout"));
			trigger.setRecipients(trEl.attributeValue("recipients"));
			trigger.setMailPriority(trEl.attributeValue("priority"));
			// counter, timespan and frequency must be present and numeric, otherwise
			// NumberFormatException ends the whole read.
			trigger.setCounter(Integer.parseInt(trEl.attributeValue("counter")));
			trigger.setTimeSpan(Long.parseLong(trEl.attributeValue("timespan")));
			trigger.setFrequency(Long.parseLong(trEl.attributeValue("frequency")));
			ta.setTriggerBuffer(new TriggerBuffer(trigger));
			// init filter
			PerspectiveSettingsVO ps = new PerspectiveSettingsVO();
			for (Element fEl : (List<Element>) (List) trEl.selectNodes("filter")) {
				// init filter
				FilterEntryVO vo = new FilterEntryVO();
				vo.setExcluder(fEl.attributeValue("type").equals("exclude"));
				vo.setSeverity(Level.toLevel(fEl.attributeValue("level")).toInt());
				vo.setApplication(fEl.attributeValue("domain"));
				vo.setLogger(fEl.attributeValue("logger"));
				// Unlike parseFilter, host and thrown are set even when absent;
				// Boolean.parseBoolean(null) gives false.
				vo.setHosts(fEl.attributeValue("host"));
				vo.setRegex(fEl.attributeValue("regex"));
				vo.setThrown(Boolean.parseBoolean(fEl.attributeValue("thrown")));
				ps.setFilter(vo);
			}
			ta.setSettings(ps);
			map.put(ta.getName(), ta);
		}
		return map;
	}

	public long getDayCapacity() {
		return dayCapacity;
	}

	public void setDayCapacity(long capacity) {
		this.dayCapacity = capacity;
		// The log shows whole days by integer division, e.g. 36 hours logs 1 day.
		logger.info("database capacity is set to " + capacity / 86400000L + " days");
	}

	/**
	 * Sets capacity by its name. A month counts as 31 days, a year as 365
	 * days.
	 * 
	 * @param s
	 *            A label for a capacity duration like '1 Week', '1 Month'.
	 */
	public void setDayCapacityByName(String s) {
		// Labels are matched exactly by equals, so a null label throws NullPointerException and an
		// unknown one IllegalArgumentException. Months count 31 days: "2 Months" gives 5356800000
		// ms, logged as 62 days.
		if (s.equals(LfsConstants.NONE_OPTION))
			dayCapacity = 0;
		else if (s.equals(LfsConstants.ONE_DAY))
			dayCapacity = 86400000L;
		else if (s.equals(LfsConstants.TWO_DAYS))
			dayCapacity = 2 * 86400000L;
		else if (s.equals(LfsConstants.THREE_DAYS))
			dayCapacity = 3 * 86400000L;
		else if (s.equals(LfsConstants.FOUR_DAYS))
			dayCapacity = 4 * 86400000L;
		else if (s.equals(LfsConstants.FIVE_DAYS))
			dayCapacity = 5 * 86400000L;
		else if (s.equals(LfsConstants.SIX_DAYS))
			dayCapacity = 6 * 86400000L;
		else if (s.equals(LfsConstants.ONE_WEEK))
			dayCapacity = 604800000L;
		else if (s.equals(LfsConstants.TWO_WEEKS))
			dayCapacity = 2 * 604800000L;
		else if (s.equals(LfsConstants.THREE_WEEKS))
			dayCapacity = 3 * 604800000L;
		else if (s.equals(LfsConstants.ONE_MONTH))
			dayCapacity = 2678400000L;
		else if (s.equals(LfsConstants.TWO_MONTHS))
			dayCapacity = 2 * 2678400000L;
		else if (s.equals(LfsConstants.THREE_MONTHS))
			dayCapacity = 3 * 2678400000L;
		else if (s.equals(LfsConstants.SIX_MONTHS))
			dayCapacity = 6 * 2678400000L;
		else if (s.equals(LfsConstants.ONE_YEAR))
			dayCapacity = 31536000000L;
		else if (s.equals(LfsConstants.UNLIMITED)) {
			// -1 marks unlimited capacity; commit writes every negative value as -1, and the early
			// return skips the days message.
			dayCapacity = -1;
			logger.info("database capacity is uncontrolled");
			return;
		} else
			throw new IllegalArgumentException("not supported format for database capacity: " + s);
		logger.info("database capacity is set to " + dayCapacity / 86400000L + " days");
	}

	public int getCommitBufferSize() {
		return commitBufferSize;
	}

	public void setCommitBufferSize(int v) {
		this.commitBufferSize = v;
	}

	public int getRemotingPort() {
		return remotingPort;
	}

	public void setRemotingPort(int port) {
		// Accepts 1..65000; 0 or 65001 throws, and load lets that exception escape.
		if (port <= 0 || port > 65000)
			throw new IllegalArgumentException("port number must be in range 1 - 65000");
		this.remotingPort = port;
	}

	public Document getDocument() {
		return document;
	}

	public String getEmailServer() {
		return emailServer;
	}

	public void setEmailServer(String emailServer) {
		this.emailServer = emailServer;
	}

	public String getEmailAccount() {
		return emailAccount;
	}

	public void setEmailAccount(String emailAccount) {
		// null is stored as an empty string, so the getter returns a non-null value after this
		// setter runs.
		if (emailAccount != null)
			this.emailAccount = emailAccount;
		else
			this.emailAccount = "";
	}

	public String getEmailPassword() {
		return emailPassword;
	}

	public void setEmailPassword(String emailPassword) {
		if (emailPassword != null)
			this.emailPassword = emailPassword;
		else
			this.emailPassword = "";
	}

	public Map getReceivers() {
		return receivers;
	}

	public void setReceivers(Map receivers) {
		this.receivers = receivers;
	}

	public synchronized long getSessionTimeout() {
		return sessionTimeout;
	}

	public synchronized void setSessionTimeout(long sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	public synchronized Map getMdcMappings() {
		return mdcMappings;
	}

	/**
	 * Answer the values of MDC mapping.
	 * 
	 * @return List of strings: [name1, name2, name3, name4, name5]
	 */
	public synchronized List getMdcValues() {
		List res = new ArrayList();
		// Returns MDC_COUNT entries in key order mdc1..mdc5; a key absent from a map given to
		// setMdcMappings yields null at its position.
		for (int i = 1; i <= LfsConstants.MDC_COUNT; i++)
			res.add(mdcMappings.get("mdc" + i));
		return res;
	}

	public synchronized void setMdcMappings(Map mdcMappings) {
		this.mdcMappings = mdcMappings;
	}

	public int getMaxFailures() {
		return maxFailures;
	}

	public boolean isHideInternalDomain() {
		return hideInternalDomain;
	}

	public void setHideInternalDomain(boolean hideInternalDomain) {
		this.hideInternalDomain = hideInternalDomain;
	}

	public long getRecoveryRate() {
		return recoveryRate;
	}

	public void setRecoveryRate(long v) {
		this.recoveryRate = v;
	}

	public int getRecoveryAttempts() {
		return recoveryAttempts;
	}

	public void setRecoveryAttempts(int v) {
		this.recoveryAttempts = v;
	}

	public String getEmailSecurity() {
		return emailSecurity;
	}

	public void setEmailSecurity(String emailSecurity) {
		this.emailSecurity = emailSecurity;
	}

	public int getEmailPort() {
		return emailPort;
	}

	public void setEmailPort(int emailPort) {
		this.emailPort = emailPort;
	}

	/**
	 * Rethrows the given throwable unchanged, checked or not.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at call sites, so a checked throwable passes the
		// compiler yet is thrown as is; callers write throw rethrow(t) so the compiler also sees
		// the method end there.
		throw (T) thrown;
	}

}
