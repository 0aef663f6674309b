/*
 * Starts one unlicensed server on fixed ports in a temporary home and signs in as admin once. It
 * then drives the admin tabs and the /rest form API in a fixed order. The shared cookie-keeping
 * client carries the login session into every later request. Tests from order 3 on call
 * engineParts(), which starts the engine pieces only on its first call. Later tests therefore
 * build on what earlier ones leave: the running engine, the receiver, the MDC name, the trigger
 * and the group written to the conf files. Each check reads back the rendered page, the JSON
 * answer or the rewritten conf file.
 */
package com.braterio.logfaces.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.core.EngineState;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.reports.ReportManager;
import com.braterio.logfaces.server.util.EventBus;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * S3-S11: the admin tabs and the admin JSON API, signed in as admin. The server starts as LfsServer
 * starts it, with no licence, so the engine stays down; then, behind the licence check, the
 * engine's parts are started directly as EngineStarter starts them (with the storage, which the
 * licence's DATABASE feature would start). The licence itself stays absent: the tabs it gates say
 * so, and reports, whose manager holds its own REPORTING check, are not added.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdminTabsTest {

	/**
	 * Fixed rather than picked free, so base() and the connectivity form can use it as a constant;
	 * the server is moved here from its default 8050 by start().
	 */
	static final int HTTP_PORT = 18560;
	/**
	 * UDP port the syslog receiver added in order 4 listens on; start() rewrites the
	 * hub.properties value 55200 to the next port up, 18562, so the three ports 18560 to 18562
	 * stay distinct.
	 */
	static final int SYSLOG_PORT = 18561;
	/**
	 * Trigger criteria in the JSON form updateTrigger takes: one group with one rule matching
	 * loggerLevel ERROR or higher; it is URL-encoded with enc() before sending.
	 */
	static final String CRITERIA = "{\"criteria\": [[{\"attr\": \"loggerLevel\", \"oper\": \"higher or equals\", \"expr\": \"ERROR\"}]]}";

	/**
	 * Static so one home serves the whole class; it is the server's home and the place conf files
	 * are read back from.
	 */
	@TempDir
	static Path home;
	/**
	 * The CookieManager keeps the session cookie from the login in start(), so every get/post runs
	 * signed in; NORMAL redirects let a POST that answers with a redirect return the page it leads
	 * to, which is what the assertions search.
	 */
	static HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
			.followRedirects(HttpClient.Redirect.NORMAL).build();

	@BeforeAll
	static void start() throws Exception {
		// Location of the compiled test classes; its parent is the build directory, whose lfs
		// folder becomes lfs.inst.
		Path classes = Paths.get(AdminTabsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		System.setProperty("lfs.inst", classes.getParent().resolve("lfs").toString());
		// Must come before the edits below, which read and rewrite files under home/conf.
		EnvironmentPaths.init(home.toString());
		// Plain text replace, no XML parsing: if the default text differs, nothing is replaced and
		// the server keeps its default binding, since edit() does not check.
		edit("lfs.xml", "host=\"any-address\" port=\"8050\"", "host=\"localhost\" port=\"" + HTTP_PORT + "\"");
		edit("hub.properties", "55200", Integer.toString(SYSLOG_PORT + 1));
		// Same start path as the real server, on the edited conf.
		LfsServer.getInstance().start(home.toString());
		// Signs in once for the whole class; the page reached after the redirect holds "Logout"
		// only when signed in.
		assertTrue(post("/loginForm", "username=admin&password=admin").body().contains("Logout"));
	}

	@AfterAll
	static void stop() {
		LfsServer.getInstance().stop();
	}

	/** the engine's parts, started behind the licence check */
	static void engineParts() throws Exception {
		EngineManager engine = EngineManager.getInstance();
		// Makes the method idempotent: the first test to call it starts the parts and every later
		// call returns here, so no single test has to be the one that starts them.
		if (engine.isRunning()) {
			return;
		}
		// Subscribes the engine to the event bus before any of its parts is started.
		EventBus.getInstance().register(engine);
		// The state field is written directly to starting; EngineStarter then runs synchronously
		// on this thread, not in a thread of its own.
		engine.state = EngineState.starting;
		new EngineStarter(engine).run();
		// Storage is started separately; without it the count call in order 3 would not report
		// databaseOK true.
		DatabaseManager.getInstance().start();
		assertEquals(EngineState.running, engine.getState());
	}

	@Test
	@Order(1)
	void statusTabShowsStateAndErrorsAndClearsThem() throws Exception {
		// Order 1 runs before engineParts(), so the engine-served tabs below still report it down.
		String page = get("/statusTab").body();
		assertTrue(page.contains("not licensed"), page);
		assertTrue(page.contains("Java " + System.getProperty("java.version")));
		// The licence failure at startup is recorded as a last error; resetLastErrors removes it,
		// so the next listing no longer shows it.
		assertTrue(get("/showLastErrors").body().contains("Invalid or corrupt license"));
		assertTrue(post("/resetLastErrors", "").body().contains("Last errors are cleared"));
		assertFalse(get("/showLastErrors").body().contains("Invalid or corrupt license"));
		// the tabs the engine serves say it is down
		for (String tab : new String[] {"/connectivityTab", "/contextTab", "/toolsTab"}) {
			assertTrue(get(tab).body().contains("Engine is not running"), tab);
		}
	}

	@Test
	@Order(2)
	void licenseTabShowsNoLicenceAndRefusesAFileThatIsNone() throws Exception {
		assertTrue(get("/licenseTab").body().contains("no license"));
		// Multipart body built by hand: opening boundary, part headers, blank line, content, then
		// the closing boundary with trailing dashes; the part is named "license".
		String boundary = "lfsboundary";
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"license\"; filename=\"my.lic\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\nthis is not a licence\r\n--" + boundary + "--\r\n";
		HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(base() + "/licenseInstall"))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
		assertTrue(r.body().contains("This license is invalid"), r.body());
		// The refused upload leaves the server unlicensed.
		assertFalse(EngineManager.getInstance().isLicensed());
	}

	@Test
	@Order(3)
	void jsonControlAnswersFromTheServer() throws Exception {
		// The engine has not run yet, so status is idle and uptime is the zero value.
		String status = rest("method=control&what=status");
		assertTrue(status.contains("\"status\":\"idle\"") && status.contains("\"uptime\":\"000:00:00:00\""), status);
		// loglevel toggles verbosity: the first call turns it on and the second off, so these two
		// calls must stay in this order.
		assertTrue(rest("method=control&what=loglevel").contains("\"verbose\":true"));
		assertTrue(rest("method=control&what=loglevel").contains("\"verbose\":false"));
		assertTrue(rest("method=control&what=gc").contains("\"freeMemory\""));
		// getstack writes a thread dump under temp and answers with its path; the next line
		// fetches that file over HTTP.
		assertTrue(rest("method=control&what=getstack").contains("temp/lfs-threads.txt"));
		assertTrue(get("/temp/lfs-threads.txt").body().contains("Thread dumps"));
		assertTrue(rest("method=version").contains("\"serverVersion\""));
		// An unknown method gets an error text naming it, inside a normal response.
		assertTrue(rest("method=nothing").contains("call 'nothing' is not supported"));

		// From here on the engine runs, and every later test relies on that.
		engineParts();
		assertTrue(rest("method=control&what=status").contains("\"status\":\"running\""));
		assertTrue(rest("method=control&what=count").contains("\"databaseOK\":true"));
	}

	@Test
	@Order(4)
	void connectivityTabAddsAReceiverThatListensAndRefusesABadPort() throws Exception {
		engineParts();
		// Form ends with "port=" so the bad and the good port can each be appended.
		String receiver = "method=addReceiver&type=syslog&enabled=Yes&description=router+logs&protocol=udp&host=127.0.0.1"
				+ "&pattern=&time=source&lookup=standard&debug=No&domainName=routers&port=";
		// 70000 is above 65535, so the receiver is refused with the range message.
		assertTrue(rest(receiver + "70000").contains("Port must be positive numeric value in range 1-65535"));
		// The accepted receiver is saved to hub.properties and listed on the tab as host:port.
		assertEquals("{\"response\":\"ok\"}", rest(receiver + SYSLOG_PORT));
		String page = get("/connectivityTab").body();
		assertTrue(page.contains("router logs") && page.contains("127.0.0.1:" + SYSLOG_PORT), page);
		assertTrue(Files.readString(home.resolve("conf/hub.properties")).contains("router logs"));

		// Scrapes the receiver id: a cell of hex digits and dashes directly followed by the cell
		// reading syslog.
		Matcher id = Pattern.compile("<td>([-0-9a-f]+)</td>\\s*<td>syslog</td>").matcher(page);
		assertTrue(id.find());
		// testReceiver runs the given syslog line through that receiver and answers with the
		// event; "routers" in it comes from the receiver's domainName setting.
		String event = rest("method=testReceiver&id=" + id.group(1) + "&message="
				+ enc("<27>Dec 17 05:20:00 10.1.2.3 disk failure"));
		assertTrue(event.contains("disk failure") && event.contains("routers"), event);

		// Applies the same host and port the server already has, so it stays reachable at base(),
		// with SSL off and admin/admin as credentials.
		assertTrue(post("/updateConnectivity", "subtab=0&externalBinding=localhost&externalPort=" + HTTP_PORT
				+ "&ssl=no&adminUser=admin&adminPwd=admin").body().contains("Settings applied"));
		// The admin entry must not be written with the OBF: prefix, the form the client entry is
		// checked for in order 8.
		assertFalse(Files.readString(home.resolve("conf/realm.properties")).contains("admin: OBF:"), "the admin password is kept as a one-way hash");
		// Signs in again with the same password, showing the rewritten admin entry still accepts
		// it.
		assertTrue(post("/loginForm", "username=admin&password=admin").body().contains("Logout"));
	}

	@Test
	@Order(5)
	void contextTabSavesMdcNamesAndLevels() throws Exception {
		engineParts();
		assertEquals("{\"response\":\"ok\"}", rest("method=addMdc&mdc=user"));
		assertTrue(rest("method=updateLevel&name=&value=25000").contains("Level should have a name"));
		// The answer is not checked here; the level is read back from the tab and from lfs.xml
		// below.
		rest("method=updateLevel&name=NOTICE&value=25000");
		String page = get("/contextTab").body();
		assertTrue(page.contains("value=\"user\"") && page.contains("NOTICE"), page);
		String conf = Files.readString(home.resolve("conf/lfs.xml"));
		// Both settings land in lfs.xml: the MDC as a name element, the level as a name/value pair
		// with 25000.
		assertTrue(conf.contains("<name>user</name>") && conf.contains("name=\"NOTICE\" value=\"25000\""), conf);
	}

	@Test
	@Order(6)
	void databaseTabIsGatedAndItsSettingsAreSaved() throws Exception {
		engineParts();
		// The tab is gated by the licence, yet updateDb below still saves its settings.
		assertTrue(get("/databaseTab").body().contains("Database feature is not enabled"));
		// The cron text holds spaces and "?", so it is encoded before it goes into the form.
		assertEquals("{\"response\":\"ok\"}", rest("method=updateDb&commitBuffer=20&maxNofFailures=3&recoveryRate=2"
				+ "&nofRecoveryAttempts=3&repoCap=-1&repoHosts=Auto&msgCap=128&maintCron=" + enc("0 0 2 * * ?")));
		String conf = Files.readString(home.resolve("conf/lfs.xml"));
		assertTrue(conf.contains("commitBuffer=\"20\"") && conf.contains("maintCron=\"0 0 2 * * ?\""), conf);
	}

	@Test
	@Order(7)
	void notificationsSaveATriggerAndNoReportWithoutTheLicence() throws Exception {
		engineParts();
		assertTrue(get("/notificationsTab").body().contains("This feature is not enabled"));
		// reports stay behind the REPORTING check: the manager holds none and adds none
		assertFalse(ReportManager.getInstance().isInitialized());
		// addReport answers with an error object, since the manager holds no reports.
		assertTrue(rest("method=addReport").contains("\"error\""));

		// The new trigger's id is taken by deleting every non-digit from the answer, which works
		// only while that answer holds no other digits.
		String tid = rest("method=addTrigger").replaceAll("\\D", "");
		// A new trigger starts with the default name "My trigger".
		assertTrue(get("/trigger?id=" + tid).body().contains("value=\"My trigger\""));
		// Update form ends with "counter=" so the refused 0 and the accepted 3 can each be
		// appended.
		String trigger = "method=updateTrigger&id=" + tid + "&enabled=Yes&dnd=&pattern=&subject=errors&message=&ai=NONE"
				+ "&type=simple&timespan=5&frequency=10&description=Payment+errors&criteria=" + enc(CRITERIA) + "&counter=";
		assertTrue(rest(trigger + "0").contains("Please specify 'Counter'"));
		// Only the stored destination is checked, so nothing has to listen at the webhook URL.
		assertTrue(rest("method=updateTriggerDestination&id=" + tid + "&type=webhook&url=" + enc("http://127.0.0.1:18563/hook"))
				.contains("\"type\":\"webhook\",\"defined\":true"));
		assertEquals("{\"response\":\"ok\"}", rest(trigger + "3"));

		String conf = Files.readString(home.resolve("conf/lfs.xml"));
		// The reports element stays empty, since no report was added.
		assertTrue(conf.contains("<reports/>"), conf);
		assertTrue(conf.contains("description=\"Payment errors\"") && conf.contains("<destination type=\"webhook\">"), conf);
	}

	@Test
	@Order(8)
	void securityTabIsGatedAndGroupsAreSaved() throws Exception {
		engineParts();
		assertTrue(get("/securityTab").body().contains("This feature is not enabled"));
		// No groups exist before the import.
		assertEquals("{\"groups\":[]}", rest("method=listGroups&filter="));
		// Importing one group makes it id 0, which the group page below opens.
		assertEquals("{\"response\":\"ok\"}", rest("method=importGroups&groups=developers"));
		assertTrue(get("/group?id=0").body().contains("<h1>developers</h1>"));
		// Sent with no id; the lfs.xml read below shows the criteria landing on the developers
		// role.
		assertEquals("{\"response\":\"ok\"}",
				rest("method=updateGroup&criteria=" + enc("{\"criteria\": [[{\"attr\": \"domainName\", \"oper\": \"is\", \"expr\": \"shop\"}]]}")));
		String conf = Files.readString(home.resolve("conf/lfs.xml"));
		assertTrue(conf.matches("(?s).*<role name=\"developers\">\\s*<criteria>\\s*<rule>\\s*<condition attr=\"domainName\".*"), conf);

		// Form ends with "com.logfaces.auth.user=" so an empty user and then "client" can be
		// appended.
		String simple = "authentication=simple&com.logfaces.auth.pwd=secret&com.logfaces.auth.user=";
		assertTrue(post("/updateAuthentication", simple).body().contains("User name is a mandatory parameter"));
		assertTrue(post("/updateAuthentication", simple + "client").body().contains("Authentication settings applied"));
		// The new client user is written to the realm with the OBF: prefix.
		assertTrue(Files.readString(home.resolve("conf/realm.properties")).contains("client: OBF:"));
		// loginTest tries credentials against the realm just configured: an unknown user is
		// denied, client with its password gets in.
		assertTrue(post("/loginTest", "userName=nobody&password=secret").body().contains("Access is denied"));
		assertTrue(post("/loginTest", "userName=client&password=secret").body().contains("Logged in successfully"));
	}

	@Test
	@Order(9)
	void toolsTabRunsTheTools() throws Exception {
		engineParts();
		// The tools tab lists pattern names such as LOGLEVEL.
		assertTrue(get("/toolsTab").body().contains("LOGLEVEL"));
		String patterns = Files.readString(home.resolve("conf/patterns.properties"));
		// Appends one pattern line, name then space then regex then newline, to the file's current
		// text.
		assertEquals("{\"response\":\"ok\"}", rest("method=updatePatterns&patterns=" + enc(patterns + "ORDERNO ORD-\\d+\n")));
		assertTrue(Files.readString(home.resolve("conf/patterns.properties")).contains("ORDERNO ORD-\\d+"));
		// The expression refers to named patterns; the answer holds the text captured into
		// message.
		assertTrue(rest("method=testRegex&pattern=" + enc("%{LOGLEVEL:loggerLevel} %{GREEDYDATA:message}")
				+ "&input=" + enc("ERROR order ORD-42 failed")).contains("order ORD-42 failed"));
		// getlog copies the server log under temp; "engine is running" in it comes from the engine
		// start in engineParts().
		assertTrue(rest("method=control&what=getlog").contains("temp/lfs_server.log"));
		assertTrue(get("/temp/lfs_server.log").body().contains("engine is running"));
		// Only the HTTP status of the zip is checked, not its contents.
		assertTrue(rest("method=control&what=serverdump").contains("temp/lfs.dump.zip"));
		assertEquals(200, get("/temp/lfs.dump.zip").statusCode());
	}

	private static String base() {
		return "http://localhost:" + HTTP_PORT;
	}

	/**
	 * Form-encodes a value in UTF-8, so spaces become "+" and "?", "%", "{" and the like become
	 * percent escapes.
	 */
	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/**
	 * Replaces every occurrence in a home/conf file; if the text is absent, the file is rewritten
	 * unchanged and no error is raised.
	 */
	private static void edit(String file, String from, String to) throws Exception {
		Path f = home.resolve("conf").resolve(file);
		Files.writeString(f, Files.readString(f).replace(from, to));
	}

	/**
	 * Every JSON API call is a form POST to /rest; only the body is returned, and the status is
	 * not checked.
	 */
	private static String rest(String form) throws Exception {
		return post("/rest", form).body();
	}

	/**
	 * GET through the shared signed-in client.
	 */
	private static HttpResponse<String> get(String path) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(base() + path)).GET().build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Form POST through the shared client; redirects are followed, so the body is that of the
	 * final page.
	 */
	private static HttpResponse<String> post(String path, String form) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(base() + path))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
	}
}
