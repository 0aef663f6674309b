/*
 * Serves the admin UI's JSON calls: one /rest endpoint reads the method parameter and passes the
 * request to a private handler, and each handler returns a ModelAndView for the JSON view with a
 * single model entry. Handlers read parameters through WebUtils, check them, and change the
 * process-wide singletons (receiver hub, trigger, report and flood managers, pivot chain, plugin,
 * AI, database and config managers). They then persist through hub.persistConfig or config.save2.
 * Most handlers that change configuration first refuse when ConfigManager reports a read-only
 * instance. Failures are thrown with user-facing text that handleError turns into an error entry
 * with status 500, although a few calls put rc and message in a normal response instead. Add calls
 * create an item and return its id, and update calls given a cancel parameter remove the item only
 * while it still carries the marker that a save clears.
 */
package com.braterio.logfaces.server.admin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.access.AccessControl;
import com.braterio.logfaces.server.access.AccessGroups;
import com.braterio.logfaces.server.ai.AiPrompt;
import com.braterio.logfaces.server.ai.AiProvider;
import com.braterio.logfaces.server.ai.AiProviderType;
import com.braterio.logfaces.server.ai.AiSummarizer;
import com.braterio.logfaces.server.admin.models.AiPromptModel;
import com.braterio.logfaces.server.admin.models.AiProviderModel;
import com.braterio.logfaces.server.admin.models.DestinationModel;
import com.braterio.logfaces.server.admin.models.FloodDetectorModel;
import com.braterio.logfaces.server.admin.models.OptionModel;
import com.braterio.logfaces.server.admin.models.PairModel;
import com.braterio.logfaces.server.admin.models.PivotNodeModel;
import com.braterio.logfaces.server.admin.models.PluginModel;
import com.braterio.logfaces.server.admin.models.ReceiverModel;
import com.braterio.logfaces.server.admin.models.ReportModel;
import com.braterio.logfaces.server.admin.models.TriggerModel;
import com.braterio.logfaces.server.conf.BigQuerySettings;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.ConfigWatcher;
import com.braterio.logfaces.server.conf.DestinationAlert;
import com.braterio.logfaces.server.conf.DestinationEmail;
import com.braterio.logfaces.server.conf.DestinationFactory;
import com.braterio.logfaces.server.conf.DestinationPlugin;
import com.braterio.logfaces.server.conf.DestinationSlack;
import com.braterio.logfaces.server.conf.DestinationWebHook;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.conf.HostMappings;
import com.braterio.logfaces.server.conf.LogfacesConfig;
import com.braterio.logfaces.server.conf.MdcMapping;
import com.braterio.logfaces.server.conf.ServerDumper;
import com.braterio.logfaces.server.conf.XmlProperties;
import com.braterio.logfaces.server.core.CollectionType;
import com.braterio.logfaces.server.core.DatabaseStats;
import com.braterio.logfaces.server.core.Destination;
import com.braterio.logfaces.server.core.DestinationType;
import com.braterio.logfaces.server.core.EventFormat;
import com.braterio.logfaces.server.core.EventSink;
import com.braterio.logfaces.server.core.HostLookup;
import com.braterio.logfaces.server.core.ReceiverType;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LfsEventType;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.OverflowHandler;
import com.braterio.logfaces.server.core.Receiver;
import com.braterio.logfaces.server.core.RetentionPolicy;
import com.braterio.logfaces.server.core.PivotNode;
import com.braterio.logfaces.server.core.Protocol;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.NodeAddress;
import com.braterio.logfaces.server.database.BigQueryDatabase;
import com.braterio.logfaces.server.database.Database;
import com.braterio.logfaces.server.database.DatabaseBound;
import com.braterio.logfaces.server.database.MongoDatabaseHandler;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.EngineManager;
import com.braterio.logfaces.server.ingest2.BlacklistHandler;
import com.braterio.logfaces.server.ingest2.CrcCache;
import com.braterio.logfaces.server.ingest2.EventCollector;
import com.braterio.logfaces.server.ingest2.EventRouter;
import com.braterio.logfaces.server.ingest2.FloodDetector;
import com.braterio.logfaces.server.ingest2.FloodManager;
import com.braterio.logfaces.server.ingest2.LogFileParser;
import com.braterio.logfaces.server.ingest2.PivotChain;
import com.braterio.logfaces.server.ingest2.ReceiverHub;
import com.braterio.logfaces.server.ingest2.CollectingParserListener;
import com.braterio.logfaces.server.license.LicenseManager;
import com.braterio.logfaces.server.edition.PairedNode;
import com.braterio.logfaces.server.edition.PairingManager;
import com.braterio.logfaces.server.pivot.PluginInstance;
import com.braterio.logfaces.server.pivot.PluginManager;
import com.braterio.logfaces.server.perspective.RepositoryService;
import com.braterio.logfaces.server.trigger.AlertManager;
import com.braterio.logfaces.server.trigger.TriggerManager;
import com.braterio.logfaces.server.trigger.TriggerConfig;
import com.braterio.logfaces.server.trigger.TriggerType;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.log4j.LogConfigUtils;
import com.braterio.logfaces.server.remoting.LfsService;
import com.braterio.logfaces.server.reports.ReportJob;
import com.braterio.logfaces.server.reports.ReportManager;
import com.braterio.logfaces.server.reports.Report;
import com.braterio.logfaces.server.updates.LfsInstaller;
import com.braterio.logfaces.server.updates.UpdateInfo;
import com.braterio.logfaces.server.util.Priority;
import com.braterio.logfaces.server.util.ErrorReporter;
import com.braterio.logfaces.server.util.LogEventConverter;
import com.braterio.logfaces.server.util.MailRenderer;
import com.braterio.logfaces.server.util.MiscUtils;
import com.braterio.logfaces.server.util.PatternLibrary;
import com.braterio.logfaces.server.util.Revision;
import com.braterio.logfaces.server.util.KeyStoreUtils;
import com.braterio.logfaces.server.util.EventBus;
import com.braterio.logfaces.server.util.AddressUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.fileupload2.core.DiskFileItem;
import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.fileupload2.jakarta.JakartaServletDiskFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.mail.HtmlEmail;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.quartz.CronExpression;
import org.springframework.context.annotation.Scope;
import org.springframework.core.io.FileSystemResource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * Session scope gives each HTTP session its own controller instance. The fields below only hold
 * references to singletons, so any state changed through them is seen by every session.
 */
@Controller
@Scope("session")
@RequestMapping("")
public class JsonController {
	
	static final Logger log = LogManager.getLogger(JsonController.class);
	
	/**
	 * View name used for every response, error responses from handleError included; each handler
	 * chooses the model key the client reads, such as response, options, object, event or link.
	 */
	private String successView = "jsonView";

	/**
	 * Singleton references taken once, when the controller is created for a session; some handlers
	 * call getInstance() directly instead of using these fields.
	 */
	private ReceiverHub hub = ReceiverHub.getInstance();
	EngineManager engine = EngineManager.getInstance();
	private DatabaseManager database = DatabaseManager.getInstance();
	private ConfigManager config = ConfigManager.getInstance();
	private AccessControl authorizer = AccessControl.getInstance();
	private TriggerManager trigs = TriggerManager.getInstance();
	private ReportManager reps = ReportManager.getInstance();
	private FloodManager flood = FloodManager.getInstance();

	@RequestMapping("/rest")
	public ModelAndView handleRestCall(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// The method parameter picks the handler by case-insensitive comparison. Because
		// equalsIgnoreCase on a literal accepts null, a missing parameter fails every test and
		// reaches the exception at the end.
		String method = WebUtils.getParameter(request, "method");

		// receiver related
		if ("getReceiverOptions".equalsIgnoreCase(method))
			return getReceiverOptions(request, response);
		if ("addReceiver".equalsIgnoreCase(method))
			return addReceiver(request, response);
		if ("testReceiver".equalsIgnoreCase(method))
			return testReceiver(request, response);
		if ("generateTestMessage".equalsIgnoreCase(method))
			return generateTestMessage(request, response);

		// log pattern related
		if ("updatePatterns".equalsIgnoreCase(method))
			return updatePatterns(request, response);
		if ("testRegex".equalsIgnoreCase(method))
			return testRegex(request, response);

		// pair related
		if ("setBlackList".equalsIgnoreCase(method))
			return setBlackList(request, response);
		if ("pair".equalsIgnoreCase(method))
			return pair(request, response);
		if ("unpair".equalsIgnoreCase(method))
			return unpair(request, response);
		if ("getPairs".equalsIgnoreCase(method))
			return getPairs(request, response);
		if ("syncPairConfig".equalsIgnoreCase(method))
			return syncPairConfig(request, response);

		// UI related
		if ("getHelp".equalsIgnoreCase(method))
			return getHelp(request, response);
		if ("getHints".equalsIgnoreCase(method))
			return getHints(request, response);

		// status and control
		if ("control".equalsIgnoreCase(method))
			return handleControl(request, response);

		// MDC related
		if ("addMdc".equalsIgnoreCase(method))
			return addMdc(request, response);
		if ("removeMdc".equalsIgnoreCase(method))
			return removeMdc(request, response);
		if ("updateMdc".equalsIgnoreCase(method))
			return updateMdc(request, response);

		// data storage related
		if ("updateRepo".equalsIgnoreCase(method))
			return updateRepo(request, response);
		if ("updateHosts".equalsIgnoreCase(method))
			return updateHosts(request, response);
		
		// custom levels
		if ("updateLevel".equalsIgnoreCase(method))
			return updateLevel(request, response);
		if ("removeLevel".equalsIgnoreCase(method))
			return removeLevel(request, response);

		// AI related
		if ("getAIProvider".equalsIgnoreCase(method))
			return getAIProvider(request, response);
		if ("updateAIProvider".equalsIgnoreCase(method))
			return updateAIProvider(request, response);
		if ("getAIPrompt".equalsIgnoreCase(method))
			return getAIPrompt(request, response);
		if ("updateAIPrompt".equalsIgnoreCase(method))
			return updateAIPrompt(request, response);
		if ("removeAIPrompt".equalsIgnoreCase(method))
			return removeAIPrompt(request, response);
		if ("testAIPrompt".equalsIgnoreCase(method))
			return testAIPrompt(request, response);
		
		// enterprise related
		if ("enableAuthorization".equalsIgnoreCase(method))
			return enableAuthorization(request, response);
		if ("listGroups".equalsIgnoreCase(method))
			return listGroups(request, response);
		if ("importGroups".equalsIgnoreCase(method))
			return importGroups(request, response);
		if ("removeGroup".equalsIgnoreCase(method))
			return removeGroup(request, response);
		if ("updateGroup".equalsIgnoreCase(method))
			return updateGroup(request, response);
		if ("clearGroups".equalsIgnoreCase(method))
			return clearGroups(request, response);

		// db related
		if ("updateDb".equalsIgnoreCase(method))
			return updateDb(request, response);
		if ("updateMongo".equalsIgnoreCase(method))
			return updateMongo(request, response);
		if ("updateBQ".equalsIgnoreCase(method))
			return updateBQ(request, response);
		if ("updateDbCriteria".equalsIgnoreCase(method))
			return updateDbCriteria(request, response);

		// smtp related
		if ("updateEmail".equalsIgnoreCase(method))
			return updateEmail(request, response);
		if ("testEmail".equalsIgnoreCase(method))
			return testEmail(request, response);

		// reports related
		if ("updateReport".equalsIgnoreCase(method))
			return updateReport(request, response);
		if ("addReport".equalsIgnoreCase(method))
			return addReport(request, response);
		if ("testReport".equalsIgnoreCase(method))
			return testReport(request, response);

		// triggers
		if ("addTrigger".equalsIgnoreCase(method))
			return addTrigger(request, response);
		if ("addFloodDetector".equalsIgnoreCase(method))
			return addFloodDetector(request, response);
		if ("updateFloodDetector".equalsIgnoreCase(method))
			return updateFloodDetector(request, response);
		if ("updateTrigger".equalsIgnoreCase(method))
			return updateTrigger(request, response);
		if ("getTriggerDestinations".equalsIgnoreCase(method))
			return getTriggerDestinations(request, response);
		if ("getTriggerDestination".equalsIgnoreCase(method))
			return getTriggerDestination(request, response);
		if ("updateTriggerDestination".equalsIgnoreCase(method))
			return updateTriggerDestination(request, response);
		if ("removeTriggerDestination".equalsIgnoreCase(method))
			return removeTriggerDestination(request, response);

		// plugins
		if ("listPlugins".equalsIgnoreCase(method))
			return listPlugins(request, response);
		if ("addPlugin".equalsIgnoreCase(method))
			return addPlugin(request, response);
		if ("removePlugin".equalsIgnoreCase(method))
			return removePlugin(request, response);
		if ("updatePlugin".equalsIgnoreCase(method))
			return updatePlugin(request, response);
		if ("getPluginArgs".equalsIgnoreCase(method))
			return getPluginArgs(request, response);
		if ("testPlugin".equalsIgnoreCase(method))
			return testPlugin(request, response);

		// pivot tree
		if ("addPivotNode".equalsIgnoreCase(method))
			return addPivotNode(request, response);
		if ("updatePivotNode".equalsIgnoreCase(method))
			return updatePivotNode(request, response);
		if ("getPivotNode".equalsIgnoreCase(method))
			return getPivotNode(request, response);
		if ("movePivotNode".equalsIgnoreCase(method))
			return movePivotNode(request, response);
		if ("removePivotNode".equalsIgnoreCase(method))
			return removePivotNode(request, response);
		if ("togglePivotNode".equalsIgnoreCase(method))
			return togglePivotNode(request, response);

		// security related
		if ("importKeyStoreCert".equalsIgnoreCase(method))
			return importKeyStoreCert(request, response);
		if ("importTrustStoreCert".equalsIgnoreCase(method))
			return importTrustStoreCert(request, response);
		if ("clearKeyStore".equalsIgnoreCase(method))
			return clearKeyStore(request, response);

		// universal handlers
		if ("remove".equalsIgnoreCase(method))
			return remove(request, response);
		if ("enable".equalsIgnoreCase(method))
			return enable(request, response);
		if ("enableAll".equalsIgnoreCase(method))
			return enableAll(request, response);

		// meta
		if ("version".equalsIgnoreCase(method))
			return getVersion(request, response);

		// Unknown or missing method names end here; handleError catches the exception, so the
		// client gets an error entry such as call 'foo' is not supported, with status 500.
		throw new Exception(String.format("call '%s' is not supported", method));
	}

	/**
	 * getReceiverOptions operaion returns list of <code>OptionModel</code> object that defines receiver configuration. Given id it also will find corresponding xml
	 * configuration and populate the model with the values, otherwise default values will be used
	 */
	private ModelAndView getReceiverOptions(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Receiver calls store subtab 1 in the session; trigger calls below store 2 and flood
		// detector calls store 3.
		request.getSession().setAttribute("subtab", 1);
		String id = WebUtils.getParameter(request, "id");
		List<OptionModel> options = Lists.newArrayList();
		// ssl is offered only when the key store already holds a private key, so this form cannot
		// set a receiver to ssl until importKeyStoreCert has imported a key or generated a key
		// store.
		ArrayList<String> protocols = KeyStoreUtils.hasPrivateKey()
				? Lists.newArrayList(Protocol.tcp.name(), Protocol.ssl.name(), Protocol.udp.name())
				: Lists.newArrayList(Protocol.tcp.name(), Protocol.udp.name());

		// An empty id means a new receiver, and the type parameter picks the set of default
		// options. ReceiverType.valueOf throws for a name that is not a constant, and handleError
		// reports that.
		if (StringUtils.isEmpty(id)) {

			String type = WebUtils.getParameter(request, "type");

			switch (ReceiverType.valueOf(type)) {
			case log4j:
				// Each OptionModel carries a label, the field name sent back on save, the current
				// value, an optional list of choices, hint text and sometimes a help key. The
				// field names must match the parameters that addReceiver and updateReceiver read.
				options.add(new OptionModel("Enabled", "enabled", "Yes", Lists.newArrayList("Yes", "No"), "Enable or disable this receiver"));
				options.add(new OptionModel("Description", "description", "My applications", "For management purposes"));
				options.add(new OptionModel("Protocol", "protocol", Protocol.tcp.name(), protocols, "Transport protocol"));
				options.add(new OptionModel("Format", "format", EventFormat.xml.name(), EventFormat.formatNames(), "Serialization format", "conn.format"));
				options.add(new OptionModel("Address", "host", "any-address", AddressUtils.listLocalAddresses(), "Binding local address", "conn.address"));
				options.add(new OptionModel("Port", "port", "55200", null, "Listeneing port number", "rx.log4j.port"));
				options.add(new OptionModel("Time", "time", "source", Lists.newArrayList("source", "server"), "Which time stamp to use", "rx.time"));
				options.add(new OptionModel("Application", EventAttribute.domainName.name(), "", null, "Enforce application name", "rx.log4j.app"));
				break;
			case syslog:
				options.add(new OptionModel("Enabled", "enabled", "Yes", Lists.newArrayList("Yes", "No"), "Enable or disable this receiver "));
				options.add(new OptionModel("Description", "description", "My appliences", "For management purposes"));
				options.add(new OptionModel("Protocol", "protocol", Protocol.udp.name(), protocols, "Listeneing protocol"));
				options.add(new OptionModel("Address", "host", "any-address", AddressUtils.listLocalAddresses(), "Binding local address", "conn.address"));
				options.add(new OptionModel("Port", "port", "514", "Listeneing port number"));
				options.add(new OptionModel("Pattern", "pattern", "", "Use pattern to parse", "rx.syslog.pattern"));
				options.add(new OptionModel("Time", "time", "source", Lists.newArrayList("source", "server"), "Which time stamp to use", "rx.time"));
				options.add(new OptionModel("Application", EventAttribute.domainName.name(), "", "Default application name", "rx.syslog.domain"));
				options.add(new OptionModel("Host resolver", "lookup", "Do nothing", HostLookup.lookupNames(), "How to resolve host names", "rx.syslog.lookup"));
				options.add(new OptionModel("Debug", "debug", "No", Lists.newArrayList("Yes", "No"), "Trace reception", "rx.syslog.debug"));
				break;
			case servlet:
				options.add(new OptionModel("Enabled", "enabled", "Yes", Lists.newArrayList("Yes", "No"), "Enable or disable this receiver"));
				options.add(new OptionModel("Description", "description", "My web apps", "For management purposes"));
				options.add(new OptionModel("Format", "format", EventFormat.json.name(), EventFormat.formatNames(), "Serialization format", "conn.format"));
				options.add(new OptionModel("Path", "path", "rx1", "Servlet mapping", "conn.servlet.path"));
				options.add(new OptionModel("Time", "time", "source", Lists.newArrayList("source", "server"), "Which time stamp to use", "rx.time"));
				options.add(new OptionModel("Application", EventAttribute.domainName.name(), "", null, "Enforce application name", "rx.log4j.app"));
				break;
			case dropzone:
				options.add(new OptionModel("Enabled", "enabled", "Yes", Lists.newArrayList("Yes", "No"), "Enable or disable this location"));
				options.add(new OptionModel("Description", "description", "My logs", "For management purposes"));
				options.add(new OptionModel("Directory", "location", "/drop1", "Drop location", "rx.dz.location"));
				options.add(new OptionModel("CRC size", "crcLen", "512", "Size of header and footer in bytes", "rx.dz.crcsize"));
				options.add(new OptionModel("Pattern", "pattern", "", "Pattern", "rx.dz.pattern"));
				options.add(new OptionModel("X Pattern", "xpattern", "", "Exceptions pattern", "rx.dz.xpattern"));
				options.add(new OptionModel("Time format", "dtf", "dd MMM yyyy HH:mm:ss", "Time format", "rx.dz.dtf"));
				options.add(new OptionModel("Application", EventAttribute.domainName.name(), "", "Application name", "rx.dz.defaults"));
				options.add(new OptionModel("Host", EventAttribute.hostName.name(), "", "Host name", "rx.dz.defaults"));
				options.add(new OptionModel("Logger", EventAttribute.loggerName.name(), "", "Logger name", "rx.dz.defaults"));
				break;
			default:
				break;
			}

			return new ModelAndView(successView, "options", options);
		}

		// here goes editing procedure

		Receiver r = hub.findReceiver(id);

		if (r == null)
			throw new Exception("Receiver is not found, please refresh the page and try again");

		XmlProperties props = r.getProperties();

		// The switch uses the stored type, not the request, so an existing receiver's option set
		// cannot be changed to another type here.
		switch (r.getType()) {
		case log4j:
			options.add(new OptionModel("Enabled", "enabled", props.getBoolean("enabled", false) ? "Yes" : "No", Lists.newArrayList("Yes", "No"),
					"Enable or disable this receiver "));
			options.add(new OptionModel("Description", "description", props.getString("description", ""), "For management purposes"));
			options.add(new OptionModel("Protocol", "protocol", props.getString("protocol", Protocol.tcp.name()), protocols, "Transport protocol"));
			options.add(new OptionModel("Format", "format", props.getString("format", EventFormat.xml.name()), EventFormat.formatNames(), "Serialization format",
					"conn.format"));
			options.add(new OptionModel("Address", "host", props.getString("host"), AddressUtils.listLocalAddresses(), "Binding local address", "conn.address"));
			options.add(new OptionModel("Port", "port", "" + props.getInt("port", 55201), "Listeneing port number", "rx.log4j.port"));
			options.add(new OptionModel("Time", "time", props.getString("time", "source"), Lists.newArrayList("source", "server"),
					"Which time stamp to use", "rx.time"));
			options.add(new OptionModel("Application", EventAttribute.domainName.name(), props.getString(EventAttribute.domainName.name(), ""),
					"Enforce application name", "rx.log4j.app"));
			break;
		case syslog:
			options.add(new OptionModel("Enabled", "enabled", props.getBoolean("enabled") ? "Yes" : "No", Lists.newArrayList("Yes", "No"),
					"Enable or disable this receiver"));
			options.add(new OptionModel("Description", "description", props.getString("description", ""), "For management purposes"));
			options.add(new OptionModel("Protocol", "protocol", props.getString("protocol", "tcp"), protocols, "Transport protocol"));
			options.add(new OptionModel("Address", "host", props.getString("host"), AddressUtils.listLocalAddresses(), "Binding local address", "conn.address"));
			options.add(new OptionModel("Port", "port", "" + props.getInt("port", 514), "Listeneing port number"));
			options.add(new OptionModel("Pattern", "pattern", props.getString("pattern", ""), "Use pattern to parse", "rx.syslog.pattern"));
			options.add(new OptionModel("Time", "time", props.getString("time", "source"), Lists.newArrayList("source", "server"),
					"Which time stamp to use", "rx.time"));
			options.add(new OptionModel("Application", EventAttribute.domainName.name(), props.getString(EventAttribute.domainName.name(), ""),
					"Default application name", "rx.syslog.domain"));
			options.add(new OptionModel("Host resolver", "lookup", props.getString("lookup", "none"), HostLookup.lookupNames(), "How to resolve host names",
					"rx.syslog.lookup"));
			options.add(new OptionModel("Debug", "debug", props.getBoolean("debug") ? "Yes" : "No", Lists.newArrayList("Yes", "No"), "Trace reception",
					"rx.syslog.debug"));
			break;
		case servlet:
			options.add(new OptionModel("Enabled", "enabled", props.getBoolean("enabled", false) ? "Yes" : "No", Lists.newArrayList("Yes", "No"),
					"Enable or disable this receiver "));
			options.add(new OptionModel("Description", "description", props.getString("description", ""), "For management purposes"));
			options.add(new OptionModel("Format", "format", props.getString("format", EventFormat.xml.name()), EventFormat.formatNames(), "Serialization format",
					"conn.format"));
			options.add(new OptionModel("Path", "path", props.getString("path", "rx1"), "Servlet mapping", "conn.servlet.path"));
			options.add(new OptionModel("Time", "time", props.getString("time", "source"), Lists.newArrayList("source", "server"),
					"Which time stamp to use", "rx.time"));
			options.add(new OptionModel("Application", EventAttribute.domainName.name(), props.getString(EventAttribute.domainName.name(), ""),
					"Enforce application name", "rx.log4j.app"));
			break;
		case dropzone:
			options.add(new OptionModel("Enabled", "enabled", props.getBoolean("enabled") ? "Yes" : "No", Lists.newArrayList("Yes", "No"),
					"Enable or disable this location"));
			options.add(new OptionModel("Description", "description", props.getString("description", ""), "For management purposes"));
			options.add(new OptionModel("Directory", "location", props.getString("location", ""), "Drop location", "rx.dz.location"));
			options.add(new OptionModel("CRC size", "crcLen", props.getString("crcLen", "512"), "Size of header and footer in bytes", "rx.dz.crcsize"));
			options.add(new OptionModel("Pattern", "pattern", props.getString("pattern", ""), "Pattern", "rx.dz.pattern"));
			options.add(new OptionModel("X Pattern", "xpattern", props.getString("xpattern", ""), "Exceptions pattern", "rx.dz.xpattern"));
			options.add(new OptionModel("Time format", "dtf", props.getString("dtf", ""), "Time format", "rx.dz.dtf"));
			options.add(
					new OptionModel("Application", EventAttribute.domainName.name(), props.getString(EventAttribute.domainName.name(), ""), "Application name", "rx.dz.defaults"));
			options.add(new OptionModel("Host", EventAttribute.hostName.name(), props.getString(EventAttribute.hostName.name(), ""), "Host name", "rx.dz.defaults"));
			options.add(
					new OptionModel("Logger", EventAttribute.loggerName.name(), props.getString(EventAttribute.loggerName.name(), ""), "Logger name", "rx.dz.defaults"));
			break;
		default:
			break;
		}

		return new ModelAndView(successView, "options", options);

	}

	private ModelAndView addReceiver(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// A read-only instance rejects every change; the same guard opens most of the handlers
		// below that change configuration.
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}
		log.info("adding receiver");
		request.getSession().setAttribute("subtab", 1);

		// validateReceiver both checks the input and looks up the id. A non-null result means the
		// id names an existing receiver, so the call becomes an edit and no duplicate is created.
		// Invalid input throws before anything is stored.
		if (validateReceiver(request) != null)
			return updateReceiver(request, response);

		String type = WebUtils.getParameter(request, "type");
		XmlProperties p = new XmlProperties();

		// The type is stored with the properties, so the hub can build the right kind of receiver.
		// For example, type=syslog takes the syslog branch, which stores protocol, port, pattern,
		// lookup and debug.
		p.setProperty("type", type);

		switch (ReceiverType.valueOf(type)) {
		case log4j:
			p.setProperty("enabled", WebUtils.getBoolean(request, "enabled", "yes"));
			p.setProperty("description", WebUtils.getParameter(request, "description"));
			p.setProperty("protocol", WebUtils.getParameter(request, "protocol"));
			p.setProperty("format", WebUtils.getParameter(request, "format"));
			p.setProperty("host", WebUtils.getParameter(request, "host"));
			p.setProperty("port", WebUtils.getInt(request, "port", 0));
			p.setProperty("time", WebUtils.getParameter(request, "time"));
			p.setProperty(EventAttribute.domainName.name(), WebUtils.getParameter(request, EventAttribute.domainName.name()));
			break;
		case syslog:
			p.setProperty("enabled", WebUtils.getBoolean(request, "enabled", "yes"));
			p.setProperty("description", WebUtils.getParameter(request, "description"));
			p.setProperty("protocol", WebUtils.getParameter(request, "protocol"));
			p.setProperty("host", WebUtils.getParameter(request, "host"));
			p.setProperty("port", WebUtils.getInt(request, "port", 0));
			p.setProperty("pattern", WebUtils.getParameter(request, "pattern"));
			p.setProperty("time", WebUtils.getParameter(request, "time"));
			p.setProperty("lookup", WebUtils.getParameter(request, "lookup"));
			p.setProperty(EventAttribute.domainName.name(), WebUtils.getParameter(request, EventAttribute.domainName.name()));
			// debug is stored as true only for the text yes, case ignored; any other value, a
			// missing one included, stores false.
			p.setProperty("debug", "yes".equalsIgnoreCase(WebUtils.getParameter(request, "debug")));
			break;
		case servlet:
			p.setProperty("enabled", WebUtils.getBoolean(request, "enabled", "yes"));
			p.setProperty("description", WebUtils.getParameter(request, "description"));
			p.setProperty("format", WebUtils.getParameter(request, "format"));
			p.setProperty("path", WebUtils.getParameter(request, "path"));
			p.setProperty("time", WebUtils.getParameter(request, "time"));
			p.setProperty(EventAttribute.domainName.name(), WebUtils.getParameter(request, EventAttribute.domainName.name()));
			break;
		case dropzone:
			p.setProperty("enabled", WebUtils.getBoolean(request, "enabled", "yes"));
			p.setProperty("description", WebUtils.getParameter(request, "description"));
			// Drop zones read files, so their protocol is fixed to file and not taken from the
			// request.
			p.setProperty("protocol", Protocol.file.name());
			p.setProperty("location", WebUtils.getParameter(request, "location"));
			p.setProperty("crcLen", WebUtils.getParameter(request, "crcLen"));
			p.setProperty("pattern", WebUtils.getParameter(request, "pattern"));
			p.setProperty("xpattern", WebUtils.getParameter(request, "xpattern"));
			p.setProperty("dtf", WebUtils.getParameter(request, "dtf"));
			p.setProperty(EventAttribute.domainName.name(), WebUtils.getParameter(request, EventAttribute.domainName.name()));
			p.setProperty(EventAttribute.hostName.name(), WebUtils.getParameter(request, EventAttribute.hostName.name()));
			p.setProperty(EventAttribute.loggerName.name(), WebUtils.getParameter(request, EventAttribute.loggerName.name()));
			p.setProperty(EventAttribute.threadName.name(), WebUtils.getParameter(request, EventAttribute.threadName.name()));
			break;
		default:
		}

		// The receiver is added first, and then the hub writes its whole receiver configuration,
		// so the persisted file reflects the new receiver.
		hub.addReceiver(p);
		hub.persistConfig();

		return new ModelAndView(successView, "response", "ok");
	}

	private ModelAndView remove(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}

		// object selects the kind of item and id its key. Receivers use string ids, while reports,
		// triggers and flood detectors use numeric ids, so Long.parseLong throws on those branches
		// for a non-numeric id.
		String object = WebUtils.getParameter(request, "object");
		String id = WebUtils.getParameter(request, "id");

		log.info(String.format("removing %s (%s)", object, id));

		// Receivers persist through the hub and the other kinds through config.save2. An object
		// value that matches no branch changes nothing but still answers ok.
		if ("receiver".equals(object)) {

			request.getSession().setAttribute("subtab", 1);
			hub.removeReceiver(id);
			hub.persistConfig();

		} else if ("report".equals(object)) {

			reps.removeReport(Long.parseLong(id));
			config.save2();

		} else if ("trigger".equals(object)) {

			trigs.removeTrigger(Long.parseLong(id));
			config.save2();

		} else if ("flood".equals(object)) {

			flood.removeDetector(Long.parseLong(id));
			config.save2();

		}

		return new ModelAndView(successView, "response", "ok");

	}

	private ModelAndView enable(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}

		String object = WebUtils.getParameter(request, "object");
		String id = WebUtils.getParameter(request, "id");

		log.info(String.format("toggling %s (%s)", object, id));

		if ("receiver".equals(object)) {

			Receiver r = hub.findReceiver(id);

			if (r == null) {
				throw new Exception("no receiver");
			}

			// The properties are copied, edited and set back, so the live receiver gets one
			// complete replacement rather than a partly changed object. For example, an enabled
			// receiver gets enabled=false, and the returned model shows the new state.
			XmlProperties p = r.getProperties().copy();
			p.setProperty("enabled", !r.isEnabled());
			r.setProperties(p);
			hub.persistConfig();

			return new ModelAndView(successView, "object", new ReceiverModel(r));

		} else if ("report".equals(object)) {

			Report r = reps.getReport(Long.parseLong(id));
			r.setEnabled(!r.isEnabled());
			reps.saveReport(r);
			config.save2();

			return new ModelAndView(successView, "object", new ReportModel(r));

		} else if ("trigger".equals(object)) {

			TriggerConfig t = trigs.getTrigger(Long.parseLong(id));

			// Only the enabling direction is checked: a disabled trigger with no destinations
			// cannot be switched on, while disabling is always allowed.
			if (!t.isEnabled() && t.getActions().isEmpty()) {
				throw new IllegalStateException("this trigger has no defined destinations");
			}

			t.setEnabled(!t.isEnabled());
			trigs.updateTrigger(t);
			config.save2();

			// Besides the trigger, the response model reports whether the trigger manager
			// considers it active, looked up by its creation time.
			return new ModelAndView(successView, "object", new TriggerModel(t, trigs.isActive(t.getCreatedAt())));

		} else if ("flood".equals(object)) {

			// The detector held by the manager is toggled directly and the configuration saved
			// with config.save2.
			FloodDetector f = flood.getDetector(Long.parseLong(id));
			f.setEnabled(!f.isEnabled());
			config.save2();

			return new ModelAndView(successView, "object", new FloodDetectorModel(f));

		}

		throw new Exception("not supported object type");

	}

	private ModelAndView enableAll(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}

		String object = WebUtils.getParameter(request, "object");
		// One enable flag, read by WebUtils.getBoolean against the token true, drives every branch
		// below.
		boolean enable = WebUtils.getBoolean(request, "enable", "true");
		log.info(String.format("%s %ss", enable ? "Enabling all " : "Disabling all", object));

		if ("receiver".equals(object)) {

			// Only receivers whose state differs get new properties, so receivers already in the
			// wanted state are left as they are. Reports, triggers and detectors are set without
			// that check.
			for (Receiver r : hub.getReceivers()) {
				if (enable != r.isEnabled()) {
					XmlProperties p = r.getProperties().copy();
					p.setProperty("enabled", enable);
					r.setProperties(p);
				}
			}

			hub.persistConfig();

		} else if ("report".equals(object)) {

			for (Report r : reps.getReports()) {
				r.setEnabled(enable);
				reps.saveReport(r);
			}
			config.save2();

		} else if ("trigger".equals(object)) {

			for (TriggerConfig t : trigs.getTriggers()) {
				t.setEnabled(enable);
				trigs.updateTrigger(t);
			}
			config.save2();

		} else if ("alert".equals(object)) {

			// For alerts the enable flag is not used: the call passes null to
			// AlertManager.ackAlerts and saves nothing.
			AlertManager.getInstance().ackAlerts(null);

		} else if ("flood".equals(object)) {

			for (FloodDetector f : flood.getDetectors()) {
				f.setEnabled(enable);
			}
			config.save2();

		}

		return new ModelAndView(successView, "response", "OK");

	}

	/**
	 * Applies an edit to the receiver that validateReceiver finds for the id; addReceiver also
	 * comes here when its id matches an existing receiver.
	 */
	private ModelAndView updateReceiver(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}

		log.info("updating receiver");

		request.getSession().setAttribute("subtab", 1);

		Receiver r = validateReceiver(request);

		if (r == null)
			throw new Exception("No receiver found");

		// Edits go into a copy, and r keeps its old properties until setProperties at the end or
		// until it is replaced. That lets each branch compare old and new values.
		XmlProperties rp = r.getProperties().copy();

		switch (r.getType()) {
		case log4j:
			rp.setProperty("enabled", WebUtils.getBoolean(request, "enabled", "yes"));
			rp.setProperty("description", WebUtils.getParameter(request, "description"));
			rp.setProperty("protocol", WebUtils.getParameter(request, "protocol"));
			rp.setProperty("format", WebUtils.getParameter(request, "format"));
			rp.setProperty("host", WebUtils.getParameter(request, "host"));
			rp.setProperty("port", WebUtils.getInt(request, "port", 0));
			rp.setProperty("time", WebUtils.getParameter(request, "time"));
			rp.setProperty(EventAttribute.domainName.name(), WebUtils.getParameter(request, EventAttribute.domainName.name()));
			XmlProperties currentProps = r.getProperties();
			// A change of protocol or format replaces a log4j receiver: the old one is removed and
			// a new one built from the edited copy. For example, tcp/xml to udp/xml compares tcp
			// with udp, finds them different, and rebuilds. Missing values compare as tcp and xml.
			if (!currentProps.getString("protocol", "tcp").equals(rp.getString("protocol", "tcp")) || !currentProps.getString("format", "xml").equals(rp.getString("format", "xml"))) {
				hub.removeReceiver(r.getId());
				hub.addReceiver(rp);
				hub.persistConfig();
				return new ModelAndView(successView, "response", "ok");
			}
			break;
		case syslog:
			rp.setProperty("enabled", WebUtils.getBoolean(request, "enabled", "yes"));
			rp.setProperty("description", WebUtils.getParameter(request, "description"));
			rp.setProperty("protocol", WebUtils.getParameter(request, "protocol"));
			rp.setProperty("host", WebUtils.getParameter(request, "host"));
			rp.setProperty("port", WebUtils.getInt(request, "port", 0));
			rp.setProperty("pattern", WebUtils.getParameter(request, "pattern"));
			rp.setProperty("time", WebUtils.getParameter(request, "time"));
			rp.setProperty("lookup", WebUtils.getParameter(request, "lookup"));
			rp.setProperty(EventAttribute.domainName.name(), WebUtils.getParameter(request, EventAttribute.domainName.name()));
			rp.setProperty("debug", WebUtils.getBoolean(request, "debug", "yes"));
			// For syslog, only a protocol change forces a rebuild, judged against the name of the
			// receiver's current Protocol; other edits are applied in place.
			if (!r.getProtocol().name().equals(rp.getString("protocol"))) {
				hub.removeReceiver(r.getId());
				hub.addReceiver(rp);
				hub.persistConfig();
				return new ModelAndView(successView, "response", "ok");
			}
			break;
		case servlet:
			rp.setProperty("enabled", WebUtils.getBoolean(request, "enabled", "yes"));
			rp.setProperty("description", WebUtils.getParameter(request, "description"));
			rp.setProperty("format", WebUtils.getParameter(request, "format"));
			rp.setProperty("path", WebUtils.getParameter(request, "path"));
			rp.setProperty("time", WebUtils.getParameter(request, "time"));
			rp.setProperty(EventAttribute.domainName.name(), WebUtils.getParameter(request, EventAttribute.domainName.name()));
			break;
		case dropzone:
			// The old location is read before the copy is overwritten, so the comparison below
			// sees the stored value.
			String previousLocation = rp.getString("location");
			rp.setProperty("enabled", WebUtils.getBoolean(request, "enabled", "yes"));
			rp.setProperty("description", WebUtils.getParameter(request, "description"));
			rp.setProperty("location", WebUtils.getParameter(request, "location"));
			rp.setProperty("crcLen", WebUtils.getParameter(request, "crcLen"));
			rp.setProperty("pattern", WebUtils.getParameter(request, "pattern"));
			rp.setProperty("xpattern", WebUtils.getParameter(request, "xpattern"));
			rp.setProperty("dtf", WebUtils.getParameter(request, "dtf"));
			rp.setProperty(EventAttribute.domainName.name(), WebUtils.getParameter(request, EventAttribute.domainName.name()));
			rp.setProperty(EventAttribute.hostName.name(), WebUtils.getParameter(request, EventAttribute.hostName.name()));
			rp.setProperty(EventAttribute.loggerName.name(), WebUtils.getParameter(request, EventAttribute.loggerName.name()));
			// A new directory replaces the receiver, so a fresh instance watches the new location;
			// the same directory keeps the existing instance.
			if (!WebUtils.getParameter(request, "location").equals(previousLocation)) {
				hub.removeReceiver(r.getId());
				hub.addReceiver(rp);
				hub.persistConfig();
				return new ModelAndView(successView, "response", "ok");
			}
			break;
		default:
			break;
		}

		// In-place path for every edit that needs no rebuild, each servlet edit included.
		r.setProperties(rp);
		hub.persistConfig();

		return new ModelAndView(successView, "response", "ok");
	}

	/**
	 * Handles request parameters to make sure it contains valid information
	 */
	private Receiver validateReceiver(HttpServletRequest request) throws Exception {
		// Shared by addReceiver and updateReceiver. Returns the receiver matching id, or null for
		// a new one, and throws with a user-facing message when the input breaks a rule.
		String id = WebUtils.getParameter(request, "id");
		int port;
		Receiver r = null;

		r = hub.findReceiver(id);
		// An existing receiver's type wins over the request parameter; for a new receiver the type
		// parameter must name a ReceiverType constant.
		ReceiverType t = r != null ? r.getType() : ReceiverType.valueOf(WebUtils.getParameter(request, "type"));

		switch (t) {
		case log4j:
		case syslog:

			port = WebUtils.getInt(request, "port", 0);

			// Accepted ports run from 1 to 65535. Values of 0, -5 or 70000 fail, and a missing
			// port defaults to 0 and fails too.
			if (port <= 0 || port > 65535) {
				throw new Exception("Port must be positive numeric value in range 1-65535");
			}

			// The pattern parameter goes to the pattern library for log4j receivers as well as
			// syslog ones, and any exception it raises is replaced by a single message.
			try {
				PatternLibrary.getInstance().validate(WebUtils.getParameter(request, "pattern"));
			} catch (Exception e) {
				throw new Exception("Specified pattern doesn't appear to be a valid regular expression");
			}

			break;
		case servlet:

			String path = WebUtils.getParameter(request, "path");

			if (StringUtils.isEmpty(path)) {
				throw new Exception("Servlet mapping path must be specified");
			}

			// Servlet paths must be unique among HTTP receivers. The receiver being edited is
			// skipped by comparing ids, so saving it with its own path passes.
			for (Receiver rr : hub.getReceivers()) {
				if (rr.getType().isHttp() && !rr.getId().equals(id) && rr.getProperties().getString("path", "").equals(path)) {
					throw new Exception(String.format("Path '%s' is already mapped to by another receiver", path));
				}
			}

			break;
		case dropzone:
			String dir = WebUtils.getParameter(request, "location");

			// Only one receiver may watch a directory. The receiver being edited is excluded by
			// id, so resaving with an unchanged location passes.
			for (Receiver rr : hub.getReceivers()) {
				if (!rr.getId().equals(id)) {
					if (rr.getProperties().getString("location", "").equals(request.getParameter("location"))) {
						throw new Exception(String.format("Location %s is already monitored by another receiver", dir));
					}
				}
			}

			if (StringUtils.isEmpty(WebUtils.getParameter(request, "location"))) {
				throw new Exception("Directory must be specified, for example /mydropzone1");
			}
			if (StringUtils.isEmpty(WebUtils.getParameter(request, "pattern"))) {
				throw new Exception("Pattern must be specified for parsing the text");
			}

			try {
				// crcLen must be a positive number; a value of 0 or less and any failure while
				// reading it give the same message.
				if (WebUtils.getInt(request, "crcLen", 0) <= 0) {
					throw new Exception("CRC size must be positive numeric non zero value");
				}
			} catch (Exception e) {
				throw new Exception("CRC size must be positive numeric non zero value");
			}

			// An empty time format is allowed. Otherwise the SimpleDateFormat constructor serves
			// only as a check, since it throws IllegalArgumentException for a pattern it rejects,
			// for example one with an unknown letter.
			try {
				String p = WebUtils.getParameter(request, "dtf");
				if (!StringUtils.isEmpty(p))
					new SimpleDateFormat(p);

			} catch (Exception e) {
				throw new Exception("Date time format doesn't seem to be known...");
			}

			break;
		default:
			break;
		}

		return r;
	}

	/**
	 * Builds a sample payload in the format the receiver expects, for the client to show or to
	 * send through testReceiver; nothing is sent here.
	 */
	private ModelAndView generateTestMessage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		log.info("generating receiver test message");
		String id = WebUtils.getParameter(request, "id");

		Receiver r = hub.findReceiver(id);

		if (r == null) {
			throw new Exception("no receiver");
		}

		String content = "";
		String lsep = "\r\n";

		switch (r.getType()) {
		case log4j: {
			// The stored format chooses the sample, and an absent format means xml. A stored name
			// that is not an EventFormat constant makes valueOf throw.
			EventFormat format = EventFormat.valueOf(r.getProperties().getString("format", EventFormat.xml.name()));
			switch (format) {
			case xml:

				// XML sample in log4j event markup with a fixed timestamp, level INFO and a CDATA
				// message, with lines joined by CRLF.
				StringBuilder sb = new StringBuilder(256);
				sb.append("<log4j:event logger=\"my.logger.name\"").append(lsep);
				sb.append("      timestamp=\"13850538623072\"").append(lsep);
				sb.append("      level=\"INFO\"").append(lsep);
				sb.append("      thread=\"thread12345\"").append(lsep);
				sb.append(">").append(lsep).append(lsep);

				sb.append("  <log4j:message><![CDATA[hello world]]></log4j:message>").append(lsep).append(lsep);
				sb.append("</log4j:event>").append(lsep);

				content = sb.toString();

				break;
			case json:

				BasicDBObject evt = new BasicDBObject();
				// Keys come from toMongoColumn, so the sample uses the same field names as stored
				// events; the timestamp is the current time in epoch milliseconds.
				evt.put(EventAttribute.loggerTimeStamp.toMongoColumn(), new Date().getTime());
				evt.put(EventAttribute.loggerLevel.toMongoColumn(), "INFO");
				evt.put(EventAttribute.threadName.toMongoColumn(), "thread12345");
				evt.put(EventAttribute.message.toMongoColumn(), "a test message");
				evt.put(EventAttribute.hostName.toMongoColumn(), "test-host");
				evt.put(EventAttribute.domainName.toMongoColumn(), "my-domain");
				evt.put(EventAttribute.loggerName.toMongoColumn(), "my.logger.name");
				evt.put("p_" + "user", "user1");

				Gson gson = new GsonBuilder().setPrettyPrinting().create();
				content = gson.toJson(evt);

				break;
			case gelf:

				// GELF sample with custom fields prefixed by an underscore, as the GELF format
				// requires for additional fields.
				BasicDBObject evt2 = new BasicDBObject();
				evt2.put("timestamp", new Date().getTime());
				evt2.put("version", "1.1");
				evt2.put("host", "example.org");
				evt2.put("short_message", "shorty");
				evt2.put("full_message", "this is the full message");
				evt2.put("level", 1);
				evt2.put("_user_id", 12345);
				evt2.put("_some_info", "foo");
				evt2.put("_some_env_var", "bar");

				Gson gson2 = new GsonBuilder().setPrettyPrinting().create();
				content = gson2.toJson(evt2);

				break;

			default:
				break;
			}
			break;
		}
		case syslog: {
			// Locale.ENGLISH keeps month abbreviations in English whatever the server's default
			// locale, so the line reads like <29>Mar 05 14:03:22, followed by the local host
			// address and the body.
			SimpleDateFormat df = new SimpleDateFormat("MMM dd HH:mm:ss", Locale.ENGLISH);
			content = String.format("<29>%s %s test message body", df.format(new Date()), InetAddress.getLocalHost().getHostAddress());
			break;
		}
		case servlet: {
			BasicDBObject evt = new BasicDBObject();
			evt.put(EventAttribute.loggerTimeStamp.toMongoColumn(), new Date().getTime());
			evt.put(EventAttribute.loggerLevel.toMongoColumn(), "ERROR");
			evt.put(EventAttribute.threadName.toMongoColumn(), "thread12345");
			evt.put(EventAttribute.message.toMongoColumn(), "a test message for the web");
			evt.put(EventAttribute.hostName.toMongoColumn(), "test-host");
			evt.put(EventAttribute.domainName.toMongoColumn(), "my-domain");
			evt.put(EventAttribute.loggerName.toMongoColumn(), "some.logger.name");
			evt.put("p_" + "user", "user1");

			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			content = gson.toJson(evt);

			break;
		}
		default:
			break;
		}

		return new ModelAndView(successView, "message", content);

	}

	/**
	 * Sends the client's message to an existing receiver and returns the events it produced, so
	 * the receiver's real decoding can be checked end to end.
	 */
	private ModelAndView testReceiver(HttpServletRequest request, HttpServletResponse response) throws Exception {
		log.info("testing receiver");

		request.getSession().setAttribute("subtab", 1);

		String id = WebUtils.getParameter(request, "id");

		Receiver r = hub.findReceiver(id);

		if (r == null) {
			throw new Exception("no receiver");
		}

		// File-based receivers are tested by parsing the message text locally, without sending it
		// anywhere.
		if (r.getType().isFileBased()) {
			return testParser(WebUtils.getParameter(request, "message"), r.getProperties());
		}

		// For network receivers a collector is attached as a listener before sending, so whatever
		// the receiver decodes from the test message is captured. The finally block detaches it on
		// every exit path, the successful return included.
		EventCollector collector = new EventCollector();

		if (r instanceof EventSink)
			((EventSink) r).addListener(collector);

		try {

			feedTestEvent(WebUtils.getParameter(request, "message"), r);

			// Polling starts with a 100 ms wait, followed by up to 51 more polls of 100 ms,
			// because limit counts down from 50 past 0. At worst that is about 5.2 seconds before
			// reporting that nothing was received.
			Thread.sleep(100);
			List<?> events = collector.getEvents();
			int limit = 50;

			while (events.isEmpty()) {
				MiscUtils.sleep(100);
				events = collector.getEvents();
				if (--limit < 0)
					break;
			}

			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			return new ModelAndView(successView, "event", events.isEmpty() ? "nothings received" : gson.toJson(events));

		} catch (Exception e) {
			log.warn(String.format("testing receiver failed: %s", e.getMessage()), e);
		} finally {
			if (r instanceof EventSink)
				((EventSink) r).removeListener(collector);
		}

		throw new Exception(
				"Nothing received, possible reasons:\n1. the event was discarded as invalid\n2. event hasn't reached the destination\n\nSee internal log for more details.");

	}

	/**
	 * Delivers the raw message to the receiver's own listener, the way a real client would, so the
	 * receiver's normal input path is exercised.
	 */
	private void feedTestEvent(String message, Receiver r) throws Exception {
		log.info(String.format("feeding test event to %s", r));

		XmlProperties rp = r.getProperties();

		switch (r.getProtocol()) {
		case tcp:
		case ssl:
			String hostname = rp.getString("host");
			// A receiver bound to any-address cannot be connected to by that name, so localhost is
			// used instead.
			if ("any-address".equals(hostname))
				hostname = "localhost";

			// The SSL factory is the default and is swapped for a plain one when the protocol is
			// not secure; the socket closes right after the write.
			SocketFactory factory = SSLSocketFactory.getDefault();
			if (!r.getProtocol().isSecure()) {
				factory = SocketFactory.getDefault();
			}

			Socket s = factory.createSocket(hostname, rp.getInt("port"));
			PrintWriter pw = new PrintWriter(s.getOutputStream(), true);
			pw.write(message);
			pw.flush();
			s.close();
			break;
		case udp:
			hostname = rp.getString("host");
			if ("any-address".equals(hostname))
				hostname = "localhost";

			DatagramSocket su = new DatagramSocket();
			InetAddress address = InetAddress.getByName(hostname);
			// The datagram carries the message bytes in the platform's default charset, and its
			// length is that byte count, not the character count.
			DatagramPacket packet = new DatagramPacket(message.getBytes(), message.getBytes().length, address, rp.getInt("port"));
			su.send(packet);
			su.close();
			break;
		case http:

			// HTTP receivers are reached on this server's own remoting port under /receivers/ plus
			// the stored path, so path rx1 ends in /receivers/rx1.
			int port = ConfigManager.getInstance().getRemotingPort();

			URL url = new URL(String.format("http://localhost:%d/receivers/%s", port, rp.getString("path")));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-type", "application/text");
			connection.setRequestProperty("Accept", "*/*");
			OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream());
			osw.write(message);
			osw.flush();
			osw.close();
			// Reading the response lines completes the exchange; their content is discarded.
			IOUtils.readLines(connection.getInputStream(), StandardCharsets.UTF_8);
			break;

		default:
			// Protocols other than tcp, ssl, udp and http are refused here; testReceiver sends
			// file-based receivers to testParser, so they do not arrive here.
			throw new Exception(String.format("receiver type %s not supported", rp.getString("type")));
		}

	}

	/**
	 * Writes the message to a temporary file, parses it with the receiver's settings from offset 0
	 * and deletes the file. It then returns, in this order of precedence, the listener's failure
	 * message, a no-results text, or the parsed events as pretty JSON.
	 */
	private ModelAndView testParser(String message, XmlProperties p) throws Exception {

		File t = EnvironmentPaths.createTempFile();
		FileWriter fw = new FileWriter(t);
		fw.write(message);
		fw.flush();
		fw.close();

		CollectingParserListener l = new CollectingParserListener();

		LogFileParser parser = new LogFileParser(l, EnvironmentPaths.getPatternsFile());
		parser.parse(t, p, 0L);

		FileUtils.deleteQuietly(t);

		Gson gson = new GsonBuilder().setPrettyPrinting().create();

		return new ModelAndView(successView, "event",
				l.getFailureMessage() != null ? l.getFailureMessage()
						: (l.getEvents().isEmpty() ? "there are no results from this input" : gson.toJson(l.getEvents())));
	}

	/**
	 * Replaces the pattern library file with the submitted text and makes the running server use
	 * it.
	 */
	private ModelAndView updatePatterns(HttpServletRequest request, HttpServletResponse response) throws Exception {

		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}

		log.info("updating pattern library");

		// The patterns file name is added to ConfigWatcher's ignored files before this write.
		ConfigWatcher.getInstance().addIgnoredFile("patterns.properties");

		String patterns = WebUtils.getParameter(request, "patterns");
		String path = EnvironmentPaths.getPatternsFile();
		FileWriter fw = new FileWriter(new File(path));
		fw.write(patterns);
		fw.flush();
		fw.close();

		// After the write the library reloads from the file, and PATTERNS_CHANGE is posted on the
		// event bus for components that depend on the patterns.
		PatternLibrary.getInstance().reload();
		EventBus.getInstance().post(LfsEventType.PATTERNS_CHANGE);

		return new ModelAndView(successView, "response", "ok");
	}

	/**
	 * Parses sample input with a single pattern supplied by the client, without any receiver.
	 */
	private ModelAndView testRegex(HttpServletRequest request, HttpServletResponse response) throws Exception {
		log.info("testing regular expression");
		String regex = WebUtils.getParameter(request, "pattern");
		String text = WebUtils.getParameter(request, "input");

		File t = EnvironmentPaths.createTempFile();
		FileWriter fw = new FileWriter(t);
		fw.write(text);
		fw.flush();
		fw.close();

		final List<LogEvent> list = Lists.newArrayList();

		// An anonymous listener adds each parsed event to the list, which becomes the response.
		LogFileParser parser = new LogFileParser(new CollectingParserListener() {

			@Override
			public void lineParsed(LogEvent event) {
				list.add(event);

			}
		},
				EnvironmentPaths.getPatternsFile());

		// A throwaway property set carrying only the pattern under test and the fixed exception
		// pattern %{JEX} drives the parser.
		XmlProperties p = new XmlProperties();
		p.setProperty("pattern", regex);
		p.setProperty("xpattern", "%{JEX}");

		parser.parse(t, p, 0L);

		FileUtils.deleteQuietly(t);

		Gson gson = new GsonBuilder().setPrettyPrinting().create();

		return new ModelAndView(successView, "response", list.isEmpty() ? "this produced nothing.." : gson.toJson(list));
	}

	private ModelAndView getHelp(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			String id = WebUtils.getParameter(request, "id");
			// Help text lives in help.html under the admin directory, and the id parameter selects
			// the element whose inner HTML is returned.
			FileSystemResource r = new FileSystemResource(EnvironmentPaths.getAdminDir() + "/WEB-INF/resources/help.html");
			Document doc = Jsoup.parse(r.getFile(), "UTF-8");
			Element e = doc.getElementById(id);
			return new ModelAndView(successView, "content", e.html());
		} catch (Exception e) {
			// Any failure gives the fallback text instead of an error, including an unknown id,
			// for which getElementById returns null.
			return new ModelAndView(successView, "content", "No content currently available");
		}
	}

	private ModelAndView getHints(HttpServletRequest request, HttpServletResponse response) throws Exception {
		List<String> hints = Lists.newArrayList();
		String attrName = WebUtils.getParameter(request, "attrName", "");
		RepositoryService rs = DatabaseManager.getInstance().getRepositoryService();
		log.trace(String.format("getting hints for %s", attrName));

		// EventAttribute.fromString maps the attribute name, and attributes without a case get an
		// empty list. Level hints come from the known levels, thrown gets the two booleans, and
		// names come from the repository service.
		switch (EventAttribute.fromString(attrName)) {
		case loggerLevel:
			for (LfsLevel level : LfsLevel.toList()) {
				hints.add(level.toString());
			}
			break;
		case thrown:
			hints.add(Boolean.TRUE.toString());
			hints.add(Boolean.FALSE.toString());
			break;
		case domainName:
			hints = rs.getDomainNames();
			// The name _LFS_EXCEPTION_ is taken out of the application names before they are
			// offered.
			hints.remove("_LFS_EXCEPTION_");
			break;
		case hostName:
			hints = rs.getHostNames();
			break;
		case loggerName:
			hints = rs.getLoggerNames();
			break;
		case throwableInfo:
			hints = rs.getExceptionLoggerNames();
			break;
		default:
			break;
		}

		return new ModelAndView(successView, "hints", hints);
	}

	private ModelAndView setBlackList(HttpServletRequest request, HttpServletResponse response) throws Exception {

		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}

		log.info("setting blacklist");
		String json = WebUtils.getParameter(request, "json");
		LogEventConverter conv = new LogEventConverter();

		// The JSON criteria is parsed before anything changes, so a parse failure leaves the
		// current blacklist in place.
		CriteriaFilter f = conv.parseCriteriaFilter(json);

		BlacklistHandler.getInstance().setFilter(f);

		config.save2();

		return new ModelAndView(successView, "response", "ok");
	}

	private ModelAndView pair(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}

		String paired = WebUtils.getParameter(request, "id");
		String host = WebUtils.getParameter(request, "pairHost");
		String port = WebUtils.getParameter(request, "pairPort");
		String usessl = WebUtils.getParameter(request, "pairSsl");

		// Integer.parseInt throws for a missing or non-numeric port, and pairSsl counts as secure
		// only when it equals yes, case ignored.
		NodeAddress node = new NodeAddress(host, Integer.parseInt(port), "yes".equalsIgnoreCase(usessl));

		log.info(String.format("pairing with %s", node));

		// A non-empty id means an edit: the old pairing is dropped before the new address is
		// paired, so the edit does not leave both pairings.
		if (!StringUtils.isEmpty(paired)) { // unpair
			PairingManager.getInstance().unpair(paired);
		}

		PairingManager.getInstance().pair(node);

		config.save2();

		// With sync set, the new pair immediately receives this server's configuration through
		// syncPairConfig.
		if (WebUtils.getBoolean(request, "sync")) {
			return syncPairConfig(request, response);
		}

		return new ModelAndView(successView, "response", "ok");
	}

	private ModelAndView unpair(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}

		// Without pairHost, null goes to PairingManager.unpair, which the log line reports as
		// removing all paired nodes.
		String id = WebUtils.getParameter(request, "pairHost", null);
		log.info(id != null ? String.format("removing paired node %s", id) : "removing all paired nodes");
		PairingManager.getInstance().unpair(id);
		config.save2();

		return new ModelAndView(successView, "response", "ok");
	}

	private ModelAndView getPairs(HttpServletRequest request, HttpServletResponse response) throws Exception {
		PairingManager pm = PairingManager.getInstance();

		List<PairModel> list = Lists.newArrayList();

		for (NodeAddress n : pm.getPairedNodes()) {
			PairModel m = new PairModel();
			m.setHost(n.getHost());
			m.setPort(n.getPort());
			m.setSecure(n.isSecure());
			m.setConnected(pm.isPaired(n));
			// The admin URL reuses the pairing host and port: host node2, port 8050 and secure
			// give the https scheme followed by node2:8050.
			m.setAdminUrl(String.format("http%s://%s:%d", m.isSecure() ? "s" : "", n.getHost(), m.getPort()));
			list.add(m);
		}

		return new ModelAndView(successView, "pairs", list);
	}

	/**
	 * Sends this server's configuration dump to a connected pair, then waits for that node to
	 * reconnect.
	 */
	private ModelAndView syncPairConfig(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}

		String paired = WebUtils.getParameter(request, "pairHost");
		log.info(String.format("synchronizing %s pair configuration", paired));

		PairingManager pm = PairingManager.getInstance();

		PairedNode pr = pm.findConnection(paired);

		if (pr != null && pr.isConnected()) {
			int times = 30;

			try {
				// The dump is uploaded with the flag true, and after a 5 second pause the
				// connection is re-established. Any Throwable in these steps becomes one message
				// naming only the error class.
				final File file = new ServerDumper().createConfigDump();
				pr.getRemote().uploadConfiguration(true, new FileInputStream(file));
				MiscUtils.sleep(5000);
				pr.reconnect();
			} catch (Throwable e) {
				throw new Exception(String.format("Unable to deploy configuration to paired node, see internal logs for more details.%n(%s)", e.getClass().getSimpleName()));
			}

			// Decrementing times before the test gives 29 polls of 2 seconds, so the wait ends
			// about 58 seconds after the 5 second pause.
			while (--times > 0) {
				MiscUtils.sleep(2000);

				PairedNode nn = pm.findConnection(paired);
				if (nn != null && nn.isConnected()) {
					return new ModelAndView(successView, "response", "ok");
				}
			}

			throw new Exception("Paired node seems to have failed to restart with new configuration, see internal logs for more details");

		}

		// Reached when no connection is found for pairHost or it is not connected.
		throw new Exception(String.format("pair %s is not connected at this moment", paired));
	}
	
	private ModelAndView addMdc(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}

		String mdcs = WebUtils.getParameter(request, "mdc");
		log.info("adding mdc mapping " + mdcs);

		// mdc holds comma-separated names, each trimmed, so user, session adds the two mappings
		// user and session.
		for (String m : StringUtils.split(mdcs, ",")) {
			MdcMapping.addMapping(m.trim());
		}

		config.save2();

		return new ModelAndView(successView, "response", "ok");
	}

	private ModelAndView removeMdc(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}

		// Removal is allowed only for document-based or dynamic-schema databases; other database
		// types are refused.
		if (!database.getDatabaseType().isDocumentBased() && !database.getDatabaseType().isDynamicSchema()) {
			throw new Exception("Can not remove mapped names for this database type.");
		}

		int idx = WebUtils.getInt(request, "mdc", -1);
		log.info("removing mdc mapping {}", idx);

		// Removal blanks the mapping at index idx rather than deleting the entry, so later
		// mappings keep their indexes. applyMappings then passes the change to the database.
		MdcMapping.setMapping(idx, "");
		MdcMapping.applyMappings();

		config.save2();

		return new ModelAndView(successView, "response", "ok");
	}

	private ModelAndView updateMdc(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}

		log.info("updating mdc mapping");

		// The number of existing mappings decides which parameters are read: with 3 mappings these
		// are mdc0, mdc1 and mdc2. New mappings come in through addMdc.
		int size = MdcMapping.getMappings().size();
		for (int i = 0; i < size; i++) {
			MdcMapping.setMapping(i, WebUtils.getParameter(request, "mdc" + i));
		}

		// The mappings reach the database only when it is ready, but the configuration is saved
		// either way.
		if (database.isReady())
			MdcMapping.applyMappings();

		config.save2();

		return new ModelAndView(successView, "response", "MDC mapping applied");
	}

	private ModelAndView updateRepo(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}

		request.getSession().setAttribute("subtab", 1);

		log.info("updating repository configuration");

		// repoCap defaults to -1 when missing. After the save, ADMIN_DB_GEN is posted on the event
		// bus so listeners pick up the new repository settings.
		config.setDbRepoCap(WebUtils.getInt(request, "repoCap", -1));
		config.setDbRepoHosts(WebUtils.getBoolean(request, "repoHosts", "Auto"));
		config.save2();
		EventBus.getInstance().post(new LfsEvent(LfsEventType.ADMIN_DB_GEN));

		return new ModelAndView(successView, "response", "Repository settings applied");
	}

	private ModelAndView updateHosts(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}

		log.info("updating hosts mapping");

		String hosts = WebUtils.getParameter(request, "hosts");
		// HostMappings stores the submitted text and returns the set of names, which is applied to
		// the current database; config.save2 is not called here.
		Set<String> names = HostMappings.getInstance().saveHosts(hosts);
		database.getDatabase().applyHostNames(names);

		return new ModelAndView(successView, "response", "Host names applied");
	}

	private ModelAndView updateLevel(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}

		log.info("updating custom logger level");

		String name = WebUtils.getParameter(request, "name");
		int value = WebUtils.getInt(request, "value", 0);
		
		// A level needs a non-empty name and a value above 0; value defaults to 0, so a missing
		// value is refused.
		if (StringUtils.isEmpty(name)) {
			throw new Exception("Level should have a name");
		}
		if (value <= 0) {
			throw new Exception("Level value should be positive");
		}
		
		// An existing level with this name is first removed by its numeric value, so a level can
		// move to a new value: redefining TRACE2 from 450 to 550 removes 450 and then registers
		// 550.
		LfsLevel l = LfsLevel.getLevel(name);
		if (l!=null)
			LfsLevel.removeLevel(l.intLevel());
		
		LfsLevel.forName(name, value);

		ConfigManager.getInstance().save2();

		return new ModelAndView(successView, "response", "Host names applied");
	}

	private ModelAndView removeLevel(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}

		log.info("removing custom logger level");

		// Levels are removed by numeric value, and a missing value passes 0.
		LfsLevel.removeLevel(WebUtils.getInt(request, "value", 0));

		ConfigManager.getInstance().save2();

		return new ModelAndView(successView, "response", "Host names applied");
	}

	private ModelAndView getAIProvider(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String type = WebUtils.getParameter(request, "type", null);
		// The type name looks up a configured provider; when there is none, an unsaved default
		// provider of that type is returned for the form.
		AiProvider p = AiSummarizer.getInstance().findProvider(type);

		if (p == null) {
			p = new AiProvider(AiProviderType.valueOf(type));
		}

		return new ModelAndView(successView, "provider", new AiProviderModel(p));
	}

	private ModelAndView updateAIProvider(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}

		AiSummarizer mgr = AiSummarizer.getInstance();
		// WebUtils builds the provider from the request. It is installed, the proxy settings are
		// applied, and the summarizer is stopped and started, so it runs with the new settings
		// before the configuration is saved.
		AiProvider p = WebUtils.getAiProvider(request);

		mgr.setProvider(p);
		mgr.applyProxySettings(config.getProxySettings());
		mgr.stop();
		mgr.start();

		config.save2();

		log.info("AI provider '{}' updated", p.getName());

		return new ModelAndView(successView, "provider", new AiProviderModel(p));
	}

	private ModelAndView getAIPrompt(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// id defaults to 0, and an unknown id gives an empty new prompt for the form.
		int id = WebUtils.getInt(request, "id", 0);
		AiPrompt p = AiSummarizer.getInstance().getPrompt(id);
		if (p == null) {
			p = new AiPrompt();
		}

		return new ModelAndView(successView, "prompt", new AiPromptModel(p));
	}

	private ModelAndView updateAIPrompt(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}

		int id = WebUtils.getInt(request, "id", 0);
		AiSummarizer mgr = AiSummarizer.getInstance();

		// An unknown id creates a new prompt, otherwise the existing one is edited. Missing fields
		// fall back to the name My prompt, a maxPayload of 512 and a fixed body text.
		AiPrompt p = mgr.getPrompt(id);

		if (p == null) {
			p = new AiPrompt();
		}

		p.setName(WebUtils.getParameter(request, "name", "My prompt"));
		p.setMaxPayload(WebUtils.getInt(request, "maxPayload", 512));
		p.setBody(WebUtils.getParameter(request, "body", "This content will be sent to the AI provider"));

		mgr.savePrompt(p);

		log.info("AI prompt '{}' updated", p.getName());
		
		config.save2();

		return new ModelAndView(successView, "prompt", new AiPromptModel(p));
	}

	private ModelAndView removeAIPrompt(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}

		AiSummarizer mgr = AiSummarizer.getInstance();
		int id = WebUtils.getInt(request, "id", 0);
		AiPrompt p = mgr.removePrompt(id);

		// Logging, the promptRemoved event and the save happen only when a prompt was actually
		// removed; an unknown id changes nothing.
		if (p != null) {
			log.info("AI prompt '{}' removed", p.getName());
			EventBus.getInstance().post(LfsEvent.promptRemoved(id));
			config.save2();
		}

		return new ModelAndView(successView, "prompt", new AiPromptModel(p));
	}

	private ModelAndView testAIPrompt(HttpServletRequest request, HttpServletResponse response) throws Exception {

		int id = WebUtils.getInt(request, "id", 0);
		AiSummarizer mgr = AiSummarizer.getInstance();
		AiPrompt p = mgr.getPrompt(id);

		if (p == null) {
			throw new Exception("Prompt doesn't exist");
		}

		// The payload is run through the prompt by the summarizer, and Markdown output is rendered
		// to HTML for display.
		String text = mgr.runPrompt(p, WebUtils.getParameter(request, "payload", ""));

		if (MailRenderer.isMarkdown(text)) {
			text = MailRenderer.getInstance().renderHtml(text);
		}

		return new ModelAndView(successView, "content", text);
	}
	
	private ModelAndView enableAuthorization(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}
		
		// Authorization depends on LDAP authentication, so the toggle is refused until LDAP is on.
		if (!config.getAuthentication().isLdap()) {
			throw new IllegalStateException("Please enable LDAP authentication first");
		}
		
		boolean enabled = config.isAuthorization();
		
		log.info(String.format("%s authorization", enabled ? "disabling" : "enabling"));
		
		// Inverts the stored flag, saves it, and then applies it to the service through
		// applyAuthorization; the response carries the new state.
		config.setAuthorization(!enabled);
		config.save2();
		
		LfsService.getInstance().applyAuthorization();
		
		return new ModelAndView(successView, "enabled", !enabled);
	}
	
	private ModelAndView listGroups(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String filter = WebUtils.getParameter(request, "filter");
		
		log.info(String.format("listing user groups, filter: %s", filter!=null ? filter : "none"));
		
		List<String> list = AccessGroups.getInstance().listGroups(filter);
		
		log.info(String.format("listed %d user groups", list.size()));
		
		return new ModelAndView(successView, "groups", list);
	}
	
	private ModelAndView importGroups(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}
		
		log.info("importing user groups");
		
		// groups may repeat. Each name not yet known gets the all-inclusive criteria from
		// JexlCriteria, and known groups keep their criteria. With no values at all, the call
		// returns ok without saving.
		String[] gs = request.getParameterValues("groups");
		
		if (gs == null)
			return new ModelAndView(successView, "response", "ok");
		
		for (String g : gs) {
			if (!authorizer.hasGroup(g)) {
				authorizer.setGroupCriteria(g, JexlCriteria.makeAllInclusiveCriteria());
			}
		}
		
		// Every group change is saved and then applied through LfsService.applyAuthorization, in
		// that order.
		config.save2();
		LfsService.getInstance().applyAuthorization();
		
		return new ModelAndView(successView, "response", "ok");
	}
	
	private ModelAndView clearGroups(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}
		
		log.info("removing all user groups");
		
		authorizer.clearGroups();
		
		config.save2();
		LfsService.getInstance().applyAuthorization();
		
		return new ModelAndView(successView, "response", "ok");
	}

	private ModelAndView removeGroup(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}
		
		// id is a numeric index that AccessControl resolves to a group name; Integer.parseInt
		// throws for a non-numeric id.
		int id = Integer.parseInt(WebUtils.getParameter(request, "id"));
		String g = authorizer.getGroupName(id);
		log.info("removing user group " + g);
		
		authorizer.removeGroup(g);
		
		config.save2();
		LfsService.getInstance().applyAuthorization();
		
		return new ModelAndView(successView, "response", "ok");
	}
	
	private ModelAndView updateGroup(HttpServletRequest request, HttpServletResponse response) throws Exception {

		HttpSession session = request.getSession();
		// The group comes from the session attribute groupName and not from the request, so this
		// call needs that attribute set earlier in the same session. The request supplies only the
		// criteria JSON.
		String groupName = (String)session.getAttribute("groupName");
		
		session.setAttribute("subtab", 1);
		
		LogEventConverter conv = new LogEventConverter();
		CriteriaFilter f = conv.parseCriteriaFilter(WebUtils.getParameter(request, "criteria"));

		authorizer.setGroupCriteria(groupName, f);

		config.save2();
		LfsService.getInstance().applyAuthorization();

		return new ModelAndView(successView, "response", "ok");
	}
	

	/**
	 * Applies general database settings; each value read below has a default used when its
	 * parameter is missing.
	 */
	private ModelAndView updateDb(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}

		// schemaManaged is applied only when present, and any value containing Auto sets true:
		// Auto gives true, Manual gives false.
		String autoOrManaged = WebUtils.getParameter(request, "schemaManaged");
		if (!StringUtils.isEmpty(autoOrManaged))
			config.setDbSchemaManaged(autoOrManaged.contains("Auto"));

		String capacity = WebUtils.getParameter(request, "capacity");
		if (!StringUtils.isEmpty(capacity)) {
			// retentionDays defaults to 3. A time-based policy is always stored, while a
			// size-based one is stored only when the database has no fixed capacity.
			RetentionPolicy policy = RetentionPolicy.parse(capacity, WebUtils.getInt(request, "retentionDays", 3));

			if (policy.isTimeBased() || !database.getDatabase().hasFixedCapacity()) {
				config.setDbCapacity(policy);
			}
		}

		config.setDbCommitBuffer(WebUtils.getInt(request, "commitBuffer", 100));
		config.setDbMaxNofFailures(WebUtils.getInt(request, "maxNofFailures", 3));
		// recoveryRate arrives in minutes and is stored in milliseconds: 5 becomes 300000, and the
		// default of 1 gives 60000.
		config.setDbRecoveryRate(WebUtils.getInt(request, "recoveryRate", 1) * 60000L);
		config.setDbNofRecoveryAttempts(WebUtils.getInt(request, "nofRecoveryAttempts", 3));
		config.setDbRepoCap(WebUtils.getInt(request, "repoCap", -1));
		config.setDbRepoHosts(WebUtils.getBoolean(request, "repoHosts", "Auto"));
		config.setDbMessageCap(WebUtils.getInt(request, "msgCap", 128));
		config.setDbMaintCron(WebUtils.getParameter(request, "maintCron"));
		// The count option is applied only for dialects that lack a native count.
		if (!database.getDatabase().getDialect().hasNativeCount()) {
			config.setDbCount(WebUtils.getBoolean(request, "countEnabled", "Enabled"));
		}

		// Settings are saved and ADMIN_DB_GEN is posted before the connection check, so when that
		// check throws, the new settings are already in place.
		config.save2();
		EventBus.getInstance().post(new LfsEvent(LfsEventType.ADMIN_DB_GEN));

		if (!database.getDatabase().isConnected()) {
			throw new Exception("Database connection is not operational");
		}

		return new ModelAndView(successView, "response", "ok");
	}

	private ModelAndView updateMongo(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}

		// The current database is cast to the MongoDB handler, and its settings are edited on a
		// copy that only CommandApplyMongoSettings applies.
		MongoDatabaseHandler mhandler = (MongoDatabaseHandler) database.getDatabase();
		LogfacesConfig mc = mhandler.getSettings().copy();

		// With auth off, user name, user database and password are all set to null.
		boolean auth = WebUtils.getBoolean(request, "auth", "yes");
		String dbName = WebUtils.getParameter(request, "databaseName");

		if (!StringUtils.isEmpty(dbName)) {
			mc.setDbName(dbName);
		}

		mc.setCredentials(auth ? WebUtils.getParameter(request, "userName") : null, auth ? WebUtils.getParameter(request, "userDB") : null,
				auth ? WebUtils.getParameter(request, "password") : null);
		mc.setSsl(WebUtils.getBoolean(request, "ssl", "yes"));
		mc.setReadPreference(WebUtils.getParameter(request, "readPref"));
		mc.setForceSorting(WebUtils.getBoolean(request, "forceSorting", "yes"));
		mc.setWriteConcern(WebUtils.getParameter(request, "writeConcern"));
		mc.setReadConcern(WebUtils.getParameter(request, "readConcern"));

		// The size parameter depends on the collection kind: cappedSize, ttlSize or partitionSize.
		// Non-standard kinds need a value above 0, so a capped collection with cappedSize 0 or abc
		// is refused with one message. When fromString gives null, the storage type is left as it
		// was.
		CollectionType c = CollectionType.fromString(WebUtils.getParameter(request, "collection"));

		try {
			int p = 0;
			if (c != null) {
				if (c.isCapped())
					p = Integer.parseInt(request.getParameter("cappedSize"));
				else if (c.isTtl())
					p = Integer.parseInt(request.getParameter("ttlSize"));
				else if (c.isPartitioned())
					p = Integer.parseInt(request.getParameter("partitionSize"));

				if (!c.isStandard() && p <= 0) {
					throw new NumberFormatException();
				}

				mc.setStorageType(c, p);
			}
		} catch (NumberFormatException e) {
			throw new Exception("Collection parameter must be a positive non zero value");
		}

		try {
			mc.setConnectionString(WebUtils.getParameter(request, "connections"));
		} catch (Exception e) {
			throw new Exception("Failed setting connections: " + e.getMessage());
		}

		// The command applies the copied settings. An OK status returns its progress text, and any
		// other status throws that text as the error.
		Command cmd = new CommandApplyMongoSettings(mc, "");

		cmd.process();

		if (cmd.getStatus().equals(Command.STATUS.OK)) {
			return new ModelAndView(successView, "response", cmd.getProgressInfo());
		}

		throw new Exception(cmd.getProgressInfo());
	}

	/**
	 * Unlike most calls, errors come back in the response map as rc false with the message instead
	 * of being thrown.
	 */
	private ModelAndView updateBQ(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}

		String msg = "Applied successfully";
		boolean ok = true;
		boolean reconnect = false;

		BigQuerySettings settings = ((BigQueryDatabase)database.getDatabase()).getConfig();

		try {

			// The multipart form is read by position: items 1 to 3 are project, dataset and
			// location, item 4 the credentials file, item 5 the writer choice and item 6 the
			// thread pool size. Item 0 is not read.
			DiskFileItemFactory factory = DiskFileItemFactory.builder().setPath(EnvironmentPaths.getTempDir()).get();
			JakartaServletDiskFileUpload upload = new JakartaServletDiskFileUpload(factory);

			@SuppressWarnings("unchecked")
			List<DiskFileItem> form = upload.parseRequest(request);

			String s = form.get(1).getString();
			// Each field changes the settings only when it is non-empty and differs from the
			// current value, and then marks a reconnect.
			if (!StringUtils.isEmpty(s) && !s.equals(settings.getProject())) {
				settings.setProject(s);
				reconnect = true;
			}

			s = form.get(2).getString();
			if (!StringUtils.isEmpty(s) && !s.equals(settings.getDataset())) {
				settings.setDataset(s);
				reconnect = true;
			}

			s = form.get(3).getString();
			if (!StringUtils.isEmpty(s) && !s.equals(settings.getLocation()) ) {
				settings.setLocation(s);
				reconnect = true;
			}

			FileItem credsFile = form.get(4);
			// A file part counts as uploaded when it has a content type, and its stream is saved
			// as the new credentials.
			if (credsFile.getContentType()!=null) {
				settings.saveCredentials(form.get(4).getInputStream());
				reconnect = true;
			}
			
			s = form.get(5).getString();
			// The gRPC writer is chosen when the value contains grpc, case ignored, and only a
			// change of that choice marks a reconnect.
			if (!StringUtils.isEmpty(s) && settings.isGrpcWriter()!=Strings.CI.contains(s, Protocol.grpc.name())) {
				settings.setGrpcWriter(Strings.CI.contains(s, Protocol.grpc.name()));
				reconnect = true;
			}
			
			try {
				// The pool size must be 1 to 100. Values of 0, 150 or abc all end in the same
				// range message, which the outer catch returns as rc false.
				int t = Integer.parseInt(form.get(6).getString());
				if (t>0 && t<=100) {
					if (t!=settings.getThreadPool()) {
						settings.setThreadPool(t);
						reconnect = true;
					}
				} else {
					throw new Exception();
				}
			} catch (Exception e) {
				throw new Exception("Positive whole number in range of 1-100 is expected for the thread pool size");
			}

			// Settings are saved and the database reconnected only if a field changed.
			if (reconnect) {
				settings.save();
				database.reconnect();
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			msg = e.getMessage();
			ok = false;
		}

		Map<String, Object> map = Maps.newHashMap();
		map.put("rc", ok);
		map.put("message", msg);

		return new ModelAndView(successView, "response", map);
	}

	private ModelAndView updateDbCriteria(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}

		DatabaseBound db = database.getDatabaseBound();
		String json = WebUtils.getParameter(request, "json");
		LogEventConverter conv = new LogEventConverter();

		// The filter is parsed before it is set, so invalid JSON leaves the current database
		// filter unchanged.
		CriteriaFilter f = conv.parseCriteriaFilter(json);

		db.setFilter(f);

		config.save2();

		return new ModelAndView(successView, "response", "ok");
	}

	/**
	 * Checks the SMTP form and stores it; nothing is sent, which is what testEmail is for.
	 */
	private ModelAndView updateEmail(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}

		String emailFrom = WebUtils.getParameter(request, "emailFrom");
		String emailServer = WebUtils.getParameter(request, "emailServer");
		String emailAccount = WebUtils.getParameter(request, "emailAccount");
		int port = 0;

		if (StringUtils.isEmpty(emailServer)) {
			throw new Exception("Invalid server address");
		}
		// The server must be non-empty, and the from address must be non-empty and contain @.
		if (StringUtils.isEmpty(emailFrom) || !emailFrom.contains("@")) {
			throw new Exception("Invalid from e-mail address");
		}
		try {
			// The port must be 1 to 65535; a missing port defaults to -1 and fails, as do 0 and
			// 70000.
			port = WebUtils.getInt(request, "emailPort", -1);
			if (port <= 0 || port > 65535) {
				throw new Exception();
			}
		} catch (Exception e) {
			throw new Exception("SMTP port must be numeric value in range 1 - 65535");
		}

		// The settings are set only after every check has passed, so a rejected request changes
		// nothing.
		config.setEmailServer(emailServer);
		config.setEmailAccount(emailAccount);
		config.setEmailFrom(emailFrom);
		config.setEmailPassword(WebUtils.getParameter(request, "emailPassword"));
		config.setEmailSecurity(WebUtils.getParameter(request, "emailSecurity"));
		config.setEmailHtml(WebUtils.getBoolean(request, "emailHtml", "HTML"));
		config.setEmailPort(port);

		config.save2();

		return new ModelAndView(successView, "response", "SMTP settings applied");
	}

	private ModelAndView testEmail(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String email = WebUtils.getParameter(request, "email");
		log.info("sending test mail to " + email);

		try {
			
			HtmlEmail hm = MiscUtils.createEmail(
					"logFaces email test", 
					String.format("%s%n%s%n%s", 
						"This e-mail is sent to you to verify outgoing e-mail settings on logFaces server.", 
						"If you received this message, it means that your settings are correct", 
						"and you are ready to receive e-mails from this server instance."
					), 
					email, 
					Priority.NORMAL
			);
			
			// Mail debug output is switched on only while this logger has trace enabled.
			hm.setDebug(log.isTraceEnabled());
			hm.send();
			
			log.info("test mail sent to " + email);
			String msg = String.format("Testing e-mail is sent to %s", email);
			
			return new ModelAndView(successView, "response", msg);
			
		} catch (Throwable e) {
			// Any Throwable becomes an Exception whose message is the cause's toString when there
			// is a cause, otherwise the error's own message.
			throw new Exception(e.getCause()!=null ? e.getCause().toString() : e.getMessage());
		}
	}
	
	private ModelAndView addReport(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}
		
		request.getSession().setAttribute("subtab", 1);
		
		String id = WebUtils.getParameter(request, "id");
		
		// An empty id creates a default report, otherwise a copy of the report with that id; the
		// new report's id is returned for the edit form.
		Report r = StringUtils.isEmpty(id) ? reps.createDefaultReport() : reps.duplicateReport(Long.parseLong(id));
		
		return new ModelAndView(successView, "id", r.getId());
	}
	
	private ModelAndView testReport(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Runs the report once with the flag true and names the recipients in the reply; a missing
		// id passes -1 to getReport.
		Report r = reps.getReport(WebUtils.getInt(request, "id", -1));
		new ReportJob().test(r, true);
		String html = String.format(
				"Report was executed and resulting e-mail is sent to %s. Check if e-mail is received and contains expected log data.", r.getRecipients()
		);
		return new ModelAndView(successView, "response", html);
	}

	private ModelAndView updateReport(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}
		
		request.getSession().setAttribute("subtab", 1);

		Report r = reps.findReport(WebUtils.getParameter(request, "id"));

		if (r == null)
			throw new Exception();

		// Cancel removes the report only while isScheduled is true, and the save at the end of
		// this method sets it to false.
		if (WebUtils.getParameter(request, "cancel", null) != null) {
			if (r.isScheduled()) {
				reps.removeReport(r.getId());
				return new ModelAndView(successView, "response", "ok");
			}
			return new ModelAndView(successView, "response", "ok");
		}

		String s = WebUtils.getParameter(request, "name");
		if (s.isEmpty())
			throw new Exception("Please specify report name");
		
		r.setName(s);

		s = WebUtils.getParameter(request, "cron");
		// Quartz checks the cron text: 0 0 8 * * ? passes, while the five-field form 0 8 * * *
		// fails because Quartz requires a seconds field.
		if (!CronExpression.isValidExpression(s))
			throw new Exception("'" + s + "' doesn't appear to be a valid cron expression");
		
		r.setCron(s);

		s = WebUtils.getParameter(request, "mailTo");
		if (s.isEmpty())
			throw new Exception("Please specify at least one e-mail recipient");
		
		// Spaces are removed before validation, so a list written with comma and space is stored
		// separated by commas alone.
		s=StringUtils.remove(s, ' ');
		MiscUtils.validateEmails(s);
		
		r.setRecipients(s);

		// Time coverage must be 0 or more, and the -1 default makes a missing value fail; zipLimit
		// follows the same rule.
		float sizeInHours = WebUtils.getFloat(request, "sizeInHours", -1f);
		if (sizeInHours<0)
			throw new Exception("Please specify 'Time coverage' as numeric positive value");
		
		r.setSizeInHours(sizeInHours);
		
		int cutoff = WebUtils.getInt(request, "zipLimit", -1);
		if (cutoff<0)
			throw new Exception("Please specify 'zip threshold' as numeric positive value");
		
		r.setZipLimit(cutoff);

		LogEventConverter conv = new LogEventConverter();
		CriteriaFilter f = conv.parseCriteriaFilter(WebUtils.getParameter(request, "criteria"));

		// A filter without rules is refused.
		if (f.getRules().isEmpty()) {
			throw new Exception("Please specify some rules in 'database query', otherwise this report is pointless");
		}
		
		r.setFilter(f);
		
		r.setEnabled(WebUtils.getBoolean(request, "enabled", "yes"));
		r.setSubject(WebUtils.getParameter(request, "subject"));
		r.setPriority(WebUtils.getParameter(request, "mailPriority"));
		r.setLayout(WebUtils.getParameter(request, "layoutFormat"));
		
		// The ai parameter names a prompt, and when none matches, 0 is stored to mean no prompt.
		AiPrompt p = AiSummarizer.getInstance().findPrompt(WebUtils.getParameter(request, "ai", null));
		r.setAiPrompt(p!=null ? p.getId() : 0L);
		
		r.setScheduled(false);
		reps.saveReport(r);
		
		config.save2();

		return new ModelAndView(successView, "response", "ok");
	}

	/**
	 * Creates an email trigger when id is empty, otherwise calls trigs.enableTrigger with that id.
	 * The createdAt value returned serves as the trigger's id in later calls.
	 */
	private ModelAndView addTrigger(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}
		
		request.getSession().setAttribute("subtab", 2);
		
		String id = WebUtils.getParameter(request, "id");
		
		TriggerConfig tc = StringUtils.isEmpty(id) ? trigs.createEmailTrigger() : trigs.enableTrigger(Long.parseLong(id));
		
		return new ModelAndView(successView, "id", tc.getCreatedAt());
	}
	
	/**
	 * Checks every trigger field from the form and stores them on the trigger found for id.
	 */
	private ModelAndView updateTrigger(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}
		
		request.getSession().setAttribute("subtab", 2);
		
		TriggerConfig t = trigs.findTrigger(WebUtils.getParameter(request, "id"));

		if (t == null)
			throw new Exception("trigger not found");
		
		// Cancel removes the trigger only while it is flagged, and the save below clears the flag.
		if (WebUtils.getParameter(request, "cancel", null) != null) {
			if (t.isFlagged()) {
				trigs.removeTrigger(t.getCreatedAt());
				return new ModelAndView(successView, "response", "ok");
			}
			return new ModelAndView(successView, "response", "ok");
		}
		
		String descr = WebUtils.getParameter(request, "description");

		if (descr.length() == 0) {
			throw new Exception("Please specify trigger description, it will be included in email so that you know what notification is this");
		}
		
		t.setName(descr);
		
		// Do-not-disturb is optional, but when given it must be a valid cron expression.
		String dnd = WebUtils.getParameter(request, "dnd");
		if (!StringUtils.isEmpty(dnd) && !CronExpression.isValidExpression(dnd))
			throw new Exception("Please specify 'Counter' as a whole positive non-zero number");
		
		t.setDoNotDisturb(dnd);
		
		// type must name a TriggerType constant after trimming; anything else, a missing value
		// included, gives one message.
		try {
			t.setMode(TriggerType.valueOf(WebUtils.getParameter(request, "type").trim()));
		} catch (Exception e) {
			throw new Exception("Please specify 'Trigger type'");
		}
		
		try {
			// Silence mode takes no counter; every other mode needs a counter of 1 or more.
			if (!t.getMode().isSilence()) {
				int counter = WebUtils.getInt(request, "counter", -1);
				if (counter<=0) 
					throw new Exception();
				t.setCounter(counter);
			}
		} catch (Exception e) {
			throw new Exception("Please specify 'Counter' as a whole positive non-zero number");
		}

		try {
			// timespan and frequency may be 0 but not negative, and their -1 defaults make missing
			// values fail.
			long timespan = WebUtils.getLong(request, "timespan", -1);
			if (timespan<0) 
				throw new Exception();
			t.setTimespan(timespan);
		} catch (Exception e) {
			throw new Exception("Please specify 'Time window' as a whole positive number");
		}

		try {
			long frequency = WebUtils.getLong(request, "frequency", -1);
			if (frequency<0) 
				throw new Exception();
			t.setFrequency(frequency);
		} catch (Exception e) {
			throw new Exception("Please specify 'Frequency limit' as a whole non-negative value");
		}
		
		try {
			// In split mode sexpr is checked by the pattern library before both the split
			// attribute and the expression are stored.
			if (t.getMode().isSplit()) {
				PatternLibrary.getInstance().validate(WebUtils.getParameter(request, "sexpr"));
				t.setSplit(WebUtils.getParameter(request, "sattr"));
				t.setSplitExpression(WebUtils.getParameter(request, "sexpr"));
			}
		} catch (Exception e) {
			throw new Exception("Parameter 'Split regex' doesn't appear to be a valid regular expression");
		}
		
		LogEventConverter conv = new LogEventConverter();
		CriteriaFilter f = conv.parseCriteriaFilter(WebUtils.getParameter(request, "criteria"));
		
		if (f.getRules().isEmpty()) {
			throw new Exception("Please specify some rules in 'Capture criteria', otherwise this trigger is pointless");
		}
		
		t.setCriteria(f);
		
		// The trigger is enabled only if it has at least one destination and the form asks for it,
		// the same rule that enable applies.
		t.setEnabled(!t.getActions().isEmpty() && WebUtils.getBoolean(request, "enabled", "yes"));
		t.setVariableExpression(WebUtils.getParameter(request, "pattern"));
		t.setSubject(WebUtils.getParameter(request, "subject"));
		t.setMessage(WebUtils.getParameter(request, "message"));
		
		AiPrompt p = AiSummarizer.getInstance().findPrompt(WebUtils.getParameter(request, "ai", null));
		t.setAiPrompt(p!=null ? p.getId() : 0L);
		
		t.setFlagged(false);
		
		trigs.updateTrigger(t);
		config.save2();

		return new ModelAndView(successView, "response", "ok");
	}

	private ModelAndView getTriggerDestinations(HttpServletRequest request, HttpServletResponse response) throws Exception {
		TriggerConfig t = trigs.findTrigger(WebUtils.getParameter(request, "id"));
		
		if (t == null)
			throw new Exception("trigger not found");
		
		List<DestinationModel> destinations = Lists.newArrayList();
		
		// One entry per DestinationType: configured ones come from the trigger and the rest are
		// blank models, so the client always sees the full set.
		for (DestinationType type : DestinationType.values()) {
			Destination a = t.getAction(type);
			if (a==null) {
				destinations.add(new DestinationModel(type));
			} else {
				destinations.add(new DestinationModel(a));
			}
		}
		
		return new ModelAndView(successView, "destinations", destinations);
	}
	
	@SuppressWarnings("rawtypes")
	private ModelAndView getTriggerDestination(HttpServletRequest request, HttpServletResponse response) throws Exception {
		DestinationType action = DestinationType.valueOf(WebUtils.getParameter(request, "type"));
		TriggerConfig t = trigs.findTrigger(WebUtils.getParameter(request, "id"));
		
		if (t == null)
			throw new Exception("trigger not found");

		List<OptionModel> options = Lists.newArrayList();
		
		switch (action) {
		case email:

			Destination e = t.getAction(action);
			if (e==null)
				e = new DestinationEmail();
			
			// Values come from bean properties through BeanUtils.getProperty, which returns them
			// as strings, and an attachment value of true is shown as Yes.
			options.add(new OptionModel("Priority", "priority",
					BeanUtils.getProperty(e, "priority"), 
					Lists.newArrayList("highest", "high", "normal", "low", "lowest"), 
					"Email message will be tagged with this priority")
			);
			options.add(new OptionModel("Recipients", "recipients", BeanUtils.getProperty(e, "recipients"), "Email to these addresses, use ; for separation"));
			options.add(new OptionModel("Attachment", "attachment", 
					BeanUtils.getProperty(e, "attachment").equals("true") ? "Yes" : "No", 
					Lists.newArrayList("Yes", "No"), "Always attach log file with the email", "trigger.attachment")
			);
			options.add(new OptionModel("Layout", "layout", 
					BeanUtils.getProperty(e, "layout"),
					"Attached log files format",
					"report.layout"
			));
			
			break;
		case slack:
			
			Destination s = t.getAction(action);
			if (s==null)
				s = new DestinationSlack();
			
			options.add(new OptionModel("URL", "url", BeanUtils.getProperty(s, "url"), "Slack web hook url", "slack.url"));
			options.add(new OptionModel("Channel", "channel", BeanUtils.getProperty(s, "channel"), "Slack channel", "slack.channel"));
			options.add(new OptionModel("Format", "pattern", BeanUtils.getProperty(s, "pattern"), "Pattern layout for relay", "slack.pattern"));

			break;
		case webhook:
			
			Destination h = t.getAction(action);
			if (h==null)
				h = new DestinationWebHook();
			
			options.add(new OptionModel("URL", "url", BeanUtils.getProperty(h, "url"), "Web hook url", "webhook.url"));

			break;
		case plugin:
			DestinationPlugin p = (DestinationPlugin)t.getAction(action);
			if (p==null)
				p = new DestinationPlugin();
			
			// The empty first name adds a none entry, so list positions run one ahead of
			// getPlugins: position 2 is plugin index 1, the rule getPluginArgs applies.
			List<String> names = Lists.newArrayList();
			names.add("");
			
			PluginManager pm = PluginManager.getInstance();
			for (PluginInstance pt : pm.getPlugins()) {
				names.add(pt.getName());
			}
			
			PluginInstance pi = pm.findById(p.getPid());
			options.add(new OptionModel("Plugin", "plugin", pi!=null ? pi.getName() : "-", names, "Plugin to invoke"));
			
			// Each argument of the chosen plugin gets a field named arg. followed by the argument
			// name, filled from the destination's saved arguments.
			if (pi!=null) {
				for (String arg : (List<String>)pi.getArgs()) {
					options.add(new OptionModel(arg, "arg." + arg, (String) p.getArgs().get(arg), "invocation argument"));
				}
			}
			
			break;
		case alert:
			
			Destination ad = t.getAction(action);
			if (ad==null)
				ad = new DestinationAlert();
			
			options.add(new OptionModel("Level", "level", BeanUtils.getProperty(ad, "level"), Lists.newArrayList("info", "warn", "error"), "Alert severity level"));

			break;
		default:
		}

		log.info(String.format("getting '%s' destination in trigger '%s'", action, t.getName()));
		
		return new ModelAndView(successView, "options", options);
	}
	
	
	private ModelAndView updateTriggerDestination(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}
		
		TriggerConfig t = trigs.findTrigger(WebUtils.getParameter(request, "id"));
		
		if (t == null)
			throw new Exception("trigger not found");
		
		// DestinationFactory builds the destination from request parameters, and addAction puts it
		// on the trigger in memory; config.save2 is not called in this method.
		Destination d = DestinationFactory.createFromRequest(request);
		
		t.addAction(d);
		
		log.info(String.format("updated '%s' destination in trigger '%s'", d.getType(), t.getName()));
		
		return new ModelAndView(successView, "destination", new DestinationModel(d));
	}
	
	
	private ModelAndView removeTriggerDestination(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}
		
		DestinationType type = DestinationType.valueOf(WebUtils.getParameter(request, "type"));
		TriggerConfig t = trigs.findTrigger(WebUtils.getParameter(request, "id"));
		
		if (t == null)
			throw new Exception("trigger not found");
		
		// The removed destination is the response, null when the trigger had none of that type.
		Destination d = t.removeAction(type);
		
		log.info(String.format("removed '%s' destination from trigger '%s'", type, t.getName()));
		
		return new ModelAndView(successView, "response", d);
	}
	
	
	private ModelAndView addFloodDetector(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}
		
		request.getSession().setAttribute("subtab", 3);
		
		String id = WebUtils.getParameter(request, "id");
		
		// An empty id creates a default detector, otherwise a clone of the detector with that id;
		// its creation time is returned as the id.
		FloodDetector f = StringUtils.isEmpty(id) ? flood.createDefaultDetector() : flood.cloneDetector(Long.parseLong(id));
		
		return new ModelAndView(successView, "id", f.getCreatedTime());
	}
	
	
	private ModelAndView updateFloodDetector(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}
		
		FloodDetector d = flood.findDetector(WebUtils.getParameter(request, "id"));
		
		if (d == null)
			throw new Exception("detector not found");
		
		request.getSession().setAttribute("subtab", 3);
		
		// Cancel removes the detector only while it is dirty, and the save below sets dirty to
		// false.
		if (WebUtils.getParameter(request, "cancel", null) != null) {
			if (d.isDirty())
				flood.removeDetector(d.getCreatedTime());
			return new ModelAndView(successView, "response", "ok");
		}
		
		d.setName(WebUtils.getParameter(request, "name"));
		d.setEnabled(WebUtils.getBoolean(request, "enabled", "yes"));
		
		try {
			// window is entered in seconds and stored in milliseconds, so 30 becomes 30000; both
			// window and threshold must be above 0.
			int window = WebUtils.getInt(request, "window", -1);
			if (window<=0)
				throw new Exception();
			d.setWindow(window * 1000);
		} catch (Exception e) {
			throw new Exception("Please specify 'window' as numeric positive value");
		}
		
		try {
			int threshold = WebUtils.getInt(request, "threshold", -1);
			if (threshold<=0)
				throw new Exception();
			d.setThreshold(threshold);
		} catch (Exception e) {
			throw new Exception("Please specify 'threshold' as numeric positive value");
		}
		
		LogEventConverter conv = new LogEventConverter();
		CriteriaFilter f = conv.parseCriteriaFilter(WebUtils.getParameter(request, "criteria"));
		d.setCriteria(f);
		
		d.setDirty(false);
		// With the dirty flag cleared, the detector goes to addDetector and the configuration is
		// saved.
		flood.addDetector(d);
		config.save2();
		
		return new ModelAndView(successView, "response", "ok");
	}
	

	/**
	 * Parses the multipart request into the temp directory and copies every part to a file named
	 * after the base name of its client file name, so dir/plugin.jar becomes plugin.jar in the
	 * temp directory. The callers delete these copies.
	 */
	private List<File> getUploadedFiles(HttpServletRequest request) throws Exception {
		
		DiskFileItemFactory factory = DiskFileItemFactory.builder().setPath(EnvironmentPaths.getTempDir()).get();
		JakartaServletDiskFileUpload upload = new JakartaServletDiskFileUpload(factory);
		
		@SuppressWarnings({ "unchecked"})
		List<DiskFileItem> form = upload.parseRequest(request);

		if (form.isEmpty()) {
			throw new Exception("no files selected");
		}

		List<File> list = Lists.newArrayList();

		for (DiskFileItem file : form) {
			File src = new File(file.getName());
			File dst = new File(String.format("%s%s%s", EnvironmentPaths.getTempDir(), File.separator, src.getName()));
			FileUtils.copyInputStreamToFile(file.getInputStream(), dst);
			list.add(dst);
		}
		
		return list;
	}
	
	
	private ModelAndView addPlugin(HttpServletRequest request, HttpServletResponse response) throws Exception {
		log.info("adding plugin");
		
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}
		
		List<File> files = getUploadedFiles(request);
		
		// The finally block deletes the temporary copies whether installation succeeds or fails;
		// the catch only rethrows.
		try {
			PluginManager.getInstance().installFiles(files);
			return new ModelAndView(successView, "response", "ok");
		} catch (Exception e) {
			throw e;
		} finally {
			for (File f : files) {
				FileUtils.deleteQuietly(f);
			}
		}
	}
	
	
	private ModelAndView updatePlugin(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}
		
		List<File> files = getUploadedFiles(request);
		
		int pid = WebUtils.getInt(request, "pid", -1);
		
		log.info("updating plugin " + pid);
		
		try {
			// The plugin's files are replaced first, then pluginUpdated is posted with its id.
			PluginManager.getInstance().replace(pid, files);
			EventBus.getInstance().post(LfsEvent.pluginUpdated(pid));
			return new ModelAndView(successView, "response", "ok");
		} catch (Exception e) {
			throw e;
		} finally {
			for (File f : files) {
				FileUtils.deleteQuietly(f);
			}
		}
	}
	
	
	private ModelAndView listPlugins(HttpServletRequest request, HttpServletResponse response) throws Exception {
		List<PluginModel> list = Lists.newArrayList();
		
		for (PluginInstance p : PluginManager.getInstance().getPlugins()) {
			// A plugin is active when the pivot chain or any trigger uses it; the
			// non-short-circuit | evaluates both checks.
			boolean active = PivotChain.getInstance().hasPlugin(p.getId()) | TriggerManager.getInstance().hasPlugin(p.getId());
			list.add(new PluginModel(p.getId(), p.getName(), p.getArgs(), active));
		}
		
		// Sorted by id in ascending order; the comparator subtracts the ids.
		Collections.sort(list, new Comparator<PluginModel>() {
			@Override
			public int compare(PluginModel o1, PluginModel o2) {
				return o1.getId()-o2.getId();
			}
		});
		
		return new ModelAndView(successView, "response", list);
	}
	
	
	private ModelAndView removePlugin(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}

		int pid = WebUtils.getInt(request, "pid", -1);
		log.info("removing plugin " + pid);

		// The plugin is removed before pluginRemoved is posted with its id.
		PluginManager.getInstance().remove(pid);

		EventBus.getInstance().post(LfsEvent.pluginRemoved(pid));

		return new ModelAndView(successView, "response", "ok");
	}

	
	private ModelAndView getPluginArgs(HttpServletRequest request, HttpServletResponse response) throws Exception {
		PluginManager pm = PluginManager.getInstance();
		
		PluginInstance pi = null;
		int id = WebUtils.getInt(request, "plugin", -1);
		int pid = WebUtils.getInt(request, "pid", -1);
		
		// pid, a plugin id, wins when given. Otherwise plugin is a 1-based position matching the
		// choice list in getTriggerDestination, where 0 is the empty entry: plugin 0 returns an
		// empty list, and plugin 3 reads getPlugins().get(2).
		if (pid>=0) {
			pi = pm.findById(pid);
		} else {
			if (id<=0) {
				return new ModelAndView(successView, "response", Lists.newArrayList());
			}
			pi = pm.getPlugins().get(id-1);
		}
		
		return new ModelAndView(successView, "response", pi!=null ? pi.getArgs() : Lists.newArrayList());
	}
	
	
	private ModelAndView testPlugin(HttpServletRequest request, HttpServletResponse response) throws Exception {
		PluginManager pm = PluginManager.getInstance();

		int pluginId = WebUtils.getInt(request, "pid", -1);
		PluginInstance pi = pm.findById(pluginId);

		if (pi == null) {
			throw new Exception("no plugin");
		}
		
		Map<String, String> map = Maps.newLinkedHashMap();

		@SuppressWarnings("unchecked")
		List<String> argNames = pi.getArgs();

		if (argNames != null) {
			// Argument values are read here by their bare names, while the pivot node calls use
			// the arg. prefix; missing values become empty strings.
			for (String a : argNames) {
				map.put(a, WebUtils.getParameter(request, a, ""));
			}
		}

		log.info("testing plugin " + pluginId);

		// validate receives the argument map, and the text of its result is returned, or a default
		// message when it returns null.
		Object result = pi.validate(map);

		String rc = result != null ? result.toString() : "This plugin didn't provide any response but validated OK.";

		return new ModelAndView(successView, "response", rc);
	}

	private ModelAndView addPivotNode(HttpServletRequest request, HttpServletResponse response) throws Exception {

		PluginManager pm = PluginManager.getInstance();
		int pid = WebUtils.getInt(request, "pid", -1);

		PluginInstance pi = pm.findById(pid);

		if (pi == null) {
			throw new IllegalArgumentException("no plugin");
		}

		@SuppressWarnings("unchecked")
		List<String> argNames = pi.getArgs();
		// A LinkedHashMap keeps the arguments in the order the plugin lists them.
		Map<String, String> map = Maps.newLinkedHashMap();

		for (String a : argNames) {
			map.put(a, WebUtils.getParameter(request, "arg." + a, ""));
		}

		log.info("adding pivot node plugin " + pid);

		PivotNode nn = PivotChain.getInstance().addNode(pi.getId(), map);
		config.save2();

		return new ModelAndView(successView, "response", new PivotNodeModel(nn));
	}

	private ModelAndView updatePivotNode(HttpServletRequest request, HttpServletResponse response) throws Exception {
		int node = WebUtils.getInt(request, "node", -1);

		// updatePivotNode also adds and removes: node -1 adds and pid -1 removes. Both checks come
		// before the guard on internal nodes.
		if (node == -1) {
			return addPivotNode(request, response);
		}

		int pid = WebUtils.getInt(request, "pid", -1);
		if (pid == -1) {
			return removePivotNode(request, response);
		}

		// Nodes 0 and 1 are internal and cannot be changed here.
		if (node < 2) {
			throw new IllegalArgumentException("can't modify internal nodes");
		}

		log.info(String.format("updating pivot node %d, plugin %d", node, pid));

		PluginInstance pi = PluginManager.getInstance().findById(pid);

		if (pi == null) {
			throw new IllegalArgumentException("no plugin");
		}

		@SuppressWarnings("unchecked")
		List<String> argNames = pi.getArgs();
		Map<String, String> map = Maps.newLinkedHashMap();

		for (String a : argNames) {
			map.put(a, WebUtils.getParameter(request, "arg." + a, ""));
		}

		PivotNode nn = PivotChain.getInstance().updateNode(node, pid, map);
		config.save2();

		return new ModelAndView(successView, "response", new PivotNodeModel(nn));
	}

	private ModelAndView getPivotNode(HttpServletRequest request, HttpServletResponse response) throws Exception {
		int node = WebUtils.getInt(request, "node", -1);
		int pid = WebUtils.getInt(request, "pid", -1);

		// node is an index into the chain's plugin list. A pid naming a plugin other than the
		// node's returns a model built from that plugin, so the form shows its arguments: node 3
		// holding plugin 4, asked with pid 5, returns plugin 5's model, and pid -1 returns node 3
		// itself.
		PivotNode pn = node >= 0 ? PivotChain.getInstance().getPlugins().get(node) : null;

		if (pid >= 0 && pn == null) {
			PluginInstance pi = PluginManager.getInstance().findById(pid);
			return new ModelAndView(successView, "response", new PivotNodeModel(pi));
		}

		if (pid >= 0 && pn != null && pn.getPid() != pid) {
			PluginInstance pi = PluginManager.getInstance().findById(pid);
			return new ModelAndView(successView, "response", new PivotNodeModel(pi));
		}

		return new ModelAndView(successView, "response", new PivotNodeModel(pn));
	}

	private ModelAndView movePivotNode(HttpServletRequest request, HttpServletResponse response) throws Exception {
		int node = WebUtils.getInt(request, "node", -1);
		// direction is read as a boolean against the token up.
		boolean up = WebUtils.getBoolean(request, "direction", "up");

		log.info(String.format("moving pivot node %d %s the chain", node, up ? "up" : "down"));

		PivotChain.getInstance().moveNode(node, up);
		config.save2();

		return new ModelAndView(successView, "response", "ok");
	}

	private ModelAndView removePivotNode(HttpServletRequest request, HttpServletResponse response) throws Exception {
		int node = WebUtils.getInt(request, "node", -1);

		log.info(String.format("removing pivot node %d", node));

		PivotChain.getInstance().removeNode(node);
		config.save2();

		return new ModelAndView(successView, "response", "ok");
	}

	private ModelAndView togglePivotNode(HttpServletRequest request, HttpServletResponse response) throws Exception {
		int node = WebUtils.getInt(request, "node", -1);

		PivotNode nn = PivotChain.getInstance().getNode(node);

		log.info(String.format("toggling pivot node %d", node));

		// The enabled flag is flipped on the live node held by the chain, and then the
		// configuration is saved.
		nn.setEnabled(!nn.isEnabled());
		config.save2();

		return new ModelAndView(successView, "response", "ok");
	}
	

	private ModelAndView importKeyStoreCert(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}

		boolean ok = false;
		String msg = "";

		try {
			// The import flag chooses between importing an uploaded key and certificate and
			// generating a key store. An upload must have exactly 3 parts, of which parts 1 and 2
			// are the key and the certificate.
			if (WebUtils.getBoolean(request, "import")) {
				DiskFileItemFactory factory = DiskFileItemFactory.builder().setPath(EnvironmentPaths.getTempDir()).get();
				JakartaServletDiskFileUpload upload = new JakartaServletDiskFileUpload(factory);
				@SuppressWarnings({ "unchecked" })
				List<DiskFileItem> form = upload.parseRequest(request);
				if (form.size() != 3) {
					throw new Exception("no files selected");
				}

				FileItem key = form.get(1);
				FileItem cert = form.get(2);
				KeyStoreUtils.importPrivateKey(key.get(), cert.get());
			} else {
				KeyStoreUtils.generateKeyStore();
			}

			// Both paths share the success message; any failure is logged and returned as rc false
			// with its message.
			ok = true;
			msg = "key store is created, this server can now accept secure connections";

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			msg = e.getMessage();
		}

		Map<String, Object> map = Maps.newHashMap();
		map.put("rc", ok);
		map.put("message", msg);

		return new ModelAndView(successView, "response", map);
	}

	private ModelAndView importTrustStoreCert(HttpServletRequest request, HttpServletResponse response) throws Exception {
		boolean ok = false;
		String msg = "";

		try {
			DiskFileItemFactory factory = DiskFileItemFactory.builder().setPath(EnvironmentPaths.getTempDir()).get();
			JakartaServletDiskFileUpload upload = new JakartaServletDiskFileUpload(factory);
			@SuppressWarnings({ "unchecked" })
			List<DiskFileItem> form = upload.parseRequest(request);
			if (form.size() != 2) {
				throw new Exception("no files selected");
			}

			// The upload must have exactly 2 parts: the alias text, decoded with the platform
			// charset, and the certificate.
			String alias = new String(form.get(0).get());
			FileItem cert = form.get(1);
			KeyStoreUtils.importTrustedCertificate(alias, cert.get());

			ok = true;
			msg = "The certificate is imported succesfully into the local trust store";

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			msg = "Failed to import certificate, error: '" + e.getMessage() + "'";
		}

		Map<String, Object> map = Maps.newHashMap();
		map.put("rc", ok);
		map.put("message", msg);

		return new ModelAndView(successView, "response", map);
	}

	private ModelAndView clearKeyStore(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}

		// store selects the key store when it matches keystore and the trust store otherwise; the
		// message names which one was cleared.
		boolean keyStore = WebUtils.getBoolean(request, "store", "keystore");

		KeyStoreUtils.clearEntries(keyStore);

		Map<String, Object> map = Maps.newHashMap();
		map.put("rc", true);
		map.put("message", String.format("The local %s store is cleared", keyStore ? "key" : "trust"));

		return new ModelAndView(successView, "response", map);
	}
	

	private ModelAndView handleControl(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// what selects the action. Actions without a result of their own fall through to getState,
		// so the client receives the engine status after the action.
		String what = WebUtils.getParameter(request, "what");

		if ("status".equalsIgnoreCase(what) || "restartStatus".equalsIgnoreCase(what))
			return getState(request, response);

		if ("resetErrors".equalsIgnoreCase(what)) {

			ErrorReporter.getInstance().reset();

		} else if ("stop".equalsIgnoreCase(what)) {

			engine.stop();

		} else if ("start".equalsIgnoreCase(what)) {

			engine.start();
			// start waits up to about 60 seconds for the engine to report running and throws if it
			// does not.
			waitEngine(60, true);

		} else if ("restart".equalsIgnoreCase(what)) {

			// Restart runs in a new thread (stop, a 5 second pause, start), so the request returns
			// before the engine is back, and the client must poll the status.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						engine.stop();
						MiscUtils.sleep(5000);
						engine.start();
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
			}).start();

			ConfigManager cm = ConfigManager.getInstance();

			BasicDBObject rc = new BasicDBObject();

			// rebound tells the client whether its current connection will fail to reach the
			// server after the restart. With any-address binding only SSL mode and port count;
			// with a specific binding the host name must match too. For example, a plain request
			// on port 8050 while SSL is configured gives true.
			if (cm.getExternalBinding().equals("any-address")) {
				rc.put("rebound", cm.isExternalSsl() != request.isSecure() || cm.getRemotingPort() != request.getServerPort());
				rc.put("url", cm.getUrlForHost(request.getServerName()));
			} else {
				rc.put("rebound",
						!request.getServerName().equalsIgnoreCase(cm.getHost()) || cm.isExternalSsl() != request.isSecure() || cm.getRemotingPort() != request.getServerPort());
				rc.put("url", cm.getBaseUrl());
			}

			return new ModelAndView(successView, "response", rc);

		} else if ("drop".equalsIgnoreCase(what)) {

			Database db = database.getDatabase();

			if (db != null) {
				// Data is dropped and the disk size refreshed with the true flag; the CRC cache is
				// cleared as well.
				db.dropData();
				db.getDiskSize(true);
			}

			CrcCache.getInstance().clear();

		} else if ("maint".equalsIgnoreCase(what)) {

			Database db = database.getDatabase();

			if (db != null) {
				db.runMaintenance();
			}

		} else if ("count".equalsIgnoreCase(what)) {

			Database db = database.getDatabase();

			if (db != null) {
				db.getDiskSize(true);
				db.countDocuments(true);
			}

		} else if ("resetStats".equalsIgnoreCase(what)) {

			DatabaseBound dbd = database.getDatabaseBound();
			// Statistics are reset on the database-bound component when it implements
			// DatabaseStats, and on the event router in every case.
			if (dbd != null && dbd instanceof DatabaseStats) {
				((DatabaseStats) dbd).resetStatistics();
			}

			EventRouter.getInstance().resetStatistics();

		} else if ("loglevel".equalsIgnoreCase(what)) {

			LogConfigUtils.toggleRootLogLevel();

		} else if ("getlog".equalsIgnoreCase(what)) {

			File f = new File(EnvironmentPaths.getServerLogFile());
			// The log file is copied into the temp directory and returned as a temp/ link.
			FileUtils.copyFileToDirectory(f, new File(EnvironmentPaths.getTempDir()));
			return new ModelAndView(successView, "link", String.format("temp/%s", f.getName()));

		} else if ("getstack".equalsIgnoreCase(what)) {

			return dumpThreads();

		} else if ("gc".equalsIgnoreCase(what)) {

			System.gc();

		} else if ("version".equalsIgnoreCase(what)) {

			return checkVersion(request, response);

		} else if ("serverdump".equalsIgnoreCase(what)) {

			return sendServerDump(request, response);

		} else if ("purgeOverflow".equalsIgnoreCase(what)) {
			
			// The purge result is not used; control falls through to getState.
			purgeOverflow(request, response);
			
		}

		return getState(request, response);

	}
	
	/**
	 * Polls once a second until engine.isRunning() equals wait. With limit 60, the 60th sleep
	 * brings the count to 0 and throws, so the wait lasts about 60 seconds at most.
	 */
	private void waitEngine(int limit, boolean wait) throws Exception {
		int cnt = limit;
		do {
			MiscUtils.sleep(1000);
			if (--cnt==0)
				throw new Exception(String.format("engine failed to %s, see internal log for details.", wait ? "start" : "stop"));
		} while (engine.isRunning()!=wait);
	}
	
	private ModelAndView purgeOverflow(HttpServletRequest request, HttpServletResponse response) throws Exception {
		OverflowHandler handler = database.getOverflowHandler();
		if (handler!=null) {
			handler.purge();
		}
		return new ModelAndView(successView, "response", "ok");
	}

	private ModelAndView getVersion(HttpServletRequest request, HttpServletResponse response) throws Exception {

		DBObject rc = new BasicDBObject();

		// Server, OS and Java versions are always included. Database product and driver details
		// are added when available, and any error while reading them is ignored.
		Revision currentRevision = Revision.getRevision();
		rc.put("serverVersion", currentRevision.toString());
		rc.put("osVersion", String.format("%s (%s), %s", System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch")));
		rc.put("javaVersion", System.getProperty("java.version"));

		try {
			Database db = database.getDatabase();
			rc.put("dbProduct", db.getProperties().get("databaseProductName"));
			rc.put("dbDriverVersion", db.getProperties().get("driverVersion"));
			rc.put("dbDriverName", db.getProperties().get("driverName"));
			rc.put("dbVersion", db.getProperties().get("databaseProductVersion"));
		} catch (Exception e) {
			// ignore it
		}

		return new ModelAndView(successView, "response", rc);
	}

	private ModelAndView getState(HttpServletRequest request, HttpServletResponse response) throws Exception {

		DBObject rc = EngineManager.getInstance().getStatus();

		// When an overflow handler exists, the engine status gains a line with the cached event
		// count and the disk usage passed through MiscUtils.formatBytes.
		OverflowHandler handler = database.getOverflowHandler();

		if (handler != null) {
			rc.put("overflowBuffer", String.format("cached events: %s, disk space: %s", handler.getSize(), MiscUtils.formatBytes(handler.getDiskUsage())));
		}

		return new ModelAndView(successView, "response", rc);

	}

	private ModelAndView dumpThreads() throws Exception {
		// Fixed file name in the temp directory; an earlier dump is deleted first so the new one
		// starts empty.
		File f = new File(EnvironmentPaths.getTempDir() + File.separator + "lfs-threads.txt");
		if (f.exists())
			FileUtils.forceDelete(f);

		FileWriter fw = new FileWriter(f);

		String LSEP = System.getProperty("line.separator");

		try {
			Set<Thread> threads = Thread.getAllStackTraces().keySet();
			// Layout: a header with the total and active thread counts, the thread list, a
			// separator line, and then each thread's name followed by its indented stack frames.
			fw.write(String.format("*** Total threads: %d, active: %d ***%n%n", threads.size(), Thread.activeCount()));
			fw.write(String.format("%s%n%n", StringUtils.join(threads, LSEP)));
			fw.write(String.format("%s%n", "******** Thread dumps **********"));

			for (Thread t : threads) {
				fw.write(LSEP + t.getName() + LSEP);
				for (StackTraceElement el : t.getStackTrace()) {
					fw.write("\t" + el.toString() + LSEP);
				}
			}

			return new ModelAndView(successView, "link", String.format("temp/%s", f.getName()));

		} catch (Exception e1) {
			log.error(e1.getMessage(), e1);
			throw e1;
		} finally {
			// The writer is flushed and closed on both success and failure, and the link is to
			// this file in the temp directory.
			if (fw != null) {
				fw.flush();
				fw.close();
				fw = null;
			}
		}

	}

	private ModelAndView checkVersion(HttpServletRequest request, HttpServletResponse response) throws Exception {

		DBObject map = new BasicDBObject();

		try {
			// Paths are reloaded before checking for updates.
			EnvironmentPaths.reload();

			UpdateInfo info = LfsInstaller.getInstance().checkForUpdates();

			Date maint = LicenseManager.getInstance().getMaintenanceDate();
			Revision repoVersion = info.getRevision();

			// A maintenance date of time 0 is treated as unlicensed. Otherwise expired is true
			// when the available revision's date is later than the maintenance date, both in epoch
			// milliseconds.
			if (maint.getTime() == 0) {
				map.put("available", false);
				map.put("expired", false);
				map.put("error", "This installation is not licensed");
			} else {
				map.put("available", info.isAvailable());
				map.put("expired", info.getRevision().getDate() > maint.getTime());
				map.put("maintDate", new SimpleDateFormat("dd-MM-yyyy").format(maint));
				map.put("revision", String.format("%s (build #%d)", repoVersion.toShortString(), repoVersion.getBuild()));
				// The notes URL comes from a system property, with a built-in default when it is
				// not set.
				map.put("notesUrl", System.getProperty("com.braterio.logfaces.url.notes", "http://www.vendor.example/downloads/release-notes.txt"));
				map.put("size", MiscUtils.formatBytes(info.getSize()));
			}

		} catch (Exception e) {
			// Failures come back as available=false and expired=false with the error class and
			// message, not as an exception.
			log.error(e.getMessage(), e);
			map.put("available", false);
			map.put("expired", false);
			map.put("error", String.format("%s ( %s )", e.getClass().getName(), e.getMessage()));
		}

		return new ModelAndView(successView, "version", map);
	}

	/**
	 * Writes a server dump file and returns it as a temp/ link, like getlog and getstack.
	 */
	private ModelAndView sendServerDump(HttpServletRequest request, HttpServletResponse response) throws Exception {
		File f = new ServerDumper().createServerDump();
		return new ModelAndView(successView, "link", String.format("temp/%s", f.getName()));
	}

	/**
	 * Handles exceptions thrown by this controller's handlers. It logs them and returns the JSON
	 * view with error set to ExceptionUtils' root cause message, class short name and message such
	 * as Exception: Invalid server address. It also sets status 500 and stores the exception on
	 * the request.
	 */
	@ExceptionHandler
	public ModelAndView handleError(HttpServletRequest request, HttpServletResponse response, Exception e) {
		log.error(e.getMessage(), e);
		ModelAndView result = new ModelAndView(successView);
		result.addObject("error", ExceptionUtils.getRootCauseMessage(e));
		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		request.setAttribute("exception", e);
		return result;
	}

}
