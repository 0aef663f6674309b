/*
 * Backs the admin page that configures how remote clients authenticate and shows the access groups
 * they are mapped to. The GET handler collects the saved settings into a page model for the
 * "security" view, and the POST handlers change or test those settings and report back through a
 * Result object. The handlers talk to each other through HTTP session attributes: "subtab" picks
 * the sub-tab shown on the next render, "result" carries the outcome to the result page, and
 * "ldapFailed" with "ldapSettings" keep a rejected LDAP form so it can be shown again. LDAP
 * settings are saved only after a live test against the directory succeeds.
 */
package com.braterio.logfaces.server.admin;

import com.google.common.collect.Lists;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.EngineManager;
import com.braterio.logfaces.server.access.AccessControl;
import com.braterio.logfaces.server.access.AccessFilter;
import com.braterio.logfaces.server.access.AccessGroups;
import com.braterio.logfaces.server.admin.models.GroupModel;
import com.braterio.logfaces.server.admin.models.MenuModel;
import com.braterio.logfaces.server.admin.models.OptionModel;
import com.braterio.logfaces.server.admin.models.PageType;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.core.AuthType;
import com.braterio.logfaces.server.criteria.Condition;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.criteria.Rule;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.license.Feature;
import com.braterio.logfaces.server.license.LicenseManager;
import com.braterio.logfaces.server.remoting.LfsService;
import com.braterio.logfaces.server.util.KeyStoreUtils;
import com.braterio.logfaces.server.util.LogEventConverter;
import com.braterio.logfaces.server.util.Password;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.directory.SearchControls;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.ldap.SizeLimitExceededException;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.filter.LikeFilter;
import org.springframework.ldap.filter.OrFilter;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.ldap.SpringSecurityLdapTemplate;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.ModelAndView;

/**
 * Session scope gives each HTTP session its own controller instance. Cross-session state still
 * exists, though: the singletons used here and the JVM system property set in trySecurityContext.
 */
@Controller
@Scope("session")
@RequestMapping(value="")
public class SecurityTabController {

	Logger log = LogManager.getLogger(getClass());
	
	/**
	 * Builds the security page. It falls back to the "notfeatured" view if the engine is stopped
	 * or the license lacks the security feature. Otherwise it fills the LDAP form from either the
	 * saved configuration or a rejected submission, and lists the access groups when
	 * authentication is enabled.
	 */
	@RequestMapping(value = "/securityTab", method = RequestMethod.GET)
	public ModelAndView render(HttpServletRequest request, HttpServletResponse response) {

		Map<String,Object> pageModel = new HashMap<>();
		pageModel.put("menu", MenuModel.build(PageType.security));
		
		// The engine check runs first, so a stopped engine hides the license message.
		if(!EngineManager.getInstance().isRunning()) {
			pageModel.put("message", "Engine is not running, please start the engine from status tab or restart the server.");
			return new ModelAndView("notfeatured", "params", pageModel);
		}

		if(!LicenseManager.getInstance().supportsFeature(Feature.SECURITY)) {
			pageModel.put("message", "This feature is not enabled");
			return new ModelAndView("notfeatured", "params", pageModel);
		}

		Properties userProps = null;
		
		ConfigManager configManager = ConfigManager.getInstance();
		
		// Sub-tab precedence runs from 0, to the value left in the session by a POST handler, to
		// the request parameter. For example, a session value of 2 with "?subtab=3" shows 3. A
		// non-numeric parameter makes Integer.parseInt throw NumberFormatException.
		pageModel.put("subtab", 0);
		if (request.getSession().getAttribute("subtab") != null) {
			pageModel.put("subtab",
					request.getSession().getAttribute("subtab"));
		}
		if (request.getParameter("subtab") != null) {
			pageModel.put("subtab",
					Integer.parseInt(request.getParameter("subtab").toString()));
		}
		
		// The session value is cleared once it has been read, so a sub-tab chosen by an earlier
		// POST applies to one render only.
		request.getSession().removeAttribute("subtab");
		
		// After a failed LDAP update, the form is filled from the properties the user submitted
		// rather than the saved ones, so their entries are not lost.
		if (request.getSession().getAttribute("ldapFailed") !=null) {
			pageModel.put("ldapFailed",true);
			userProps = (Properties) request.getSession().getAttribute("ldapSettings");
		}
		else {
			userProps = configManager.getLdapSettings();
		}

		pageModel.put("keyStoreOK", KeyStoreUtils.hasPrivateKey());
		pageModel.put("nofTrustCerts", KeyStoreUtils.countEntries(false));
		pageModel.put("authorizationEnabled", configManager.isAuthorization());
		pageModel.put("ldapEnabled", configManager.getAuthentication().isEnabled());

		List<OptionModel> authOptions = Lists.newArrayList();
		
		// The authentication selector takes its current value from the configured AuthType and its
		// choices from AuthType.options().
		authOptions.add(new OptionModel(
				"Authentication", "authentication", configManager.getAuthentication().name(),Lists.newArrayList(AuthType.options()),
				"Authentication method to use with remote clients","auth.type"));

		
		// The simple-auth realm user is looked up under the key "client". If no such user exists,
		// the form shows the defaults "client" and "guest".
		User su = AccessGroups.getInstance().getUser("client");		
		authOptions.add(new OptionModel(
				"User name", "com.logfaces.auth.user", su!=null ? su.getUsername():"client",
				"Authentication method to use with remote clients", "com.logfaces.auth.user"));							
		
		// The stored password goes through Password.decode before it is placed in the form.
		// setPassword(true) marks this option as a password field.
		OptionModel opmpw = new OptionModel(
				"Password", "com.logfaces.auth.pwd", su!=null ? Password.decode(su.getPassword()) : "guest",
				"Access password", "com.logfaces.auth.user");
		
		opmpw.setPassword(true);
		authOptions.add(opmpw);
		
		

		authOptions.add(new OptionModel(
				"LDAP server", "com.logfaces.ldap.serverHost", userProps.getProperty("com.logfaces.ldap.serverHost"),
				"LDAP server host name"));	
		authOptions.add(new OptionModel(
				"LDAP port", "com.logfaces.ldap.serverPort", userProps.getProperty("com.logfaces.ldap.serverPort"),
				"LDAP server port number"));		
		// Only a value Boolean.parseBoolean accepts as true shows "Yes". A missing key defaults to
		// "false", which shows "No".
		boolean ldapSsl = Boolean.parseBoolean(userProps.getProperty("com.logfaces.ldap.encryption", "false"));
		authOptions.add(new OptionModel(
				"Use SSL", "com.logfaces.ldap.encryption",ldapSsl?"Yes":"No",Lists.newArrayList("No","Yes"),
				"Use SSL to communicate with this LDAP server", "ldap.ssl"));
		authOptions.add(new OptionModel(
				"Bind DN", "com.logfaces.ldap.managerDn", userProps.getProperty("com.logfaces.ldap.managerDn"),
				"Distinguished name for binding, e.g. administrator.",
				"com.logfaces.ldap.managerDn"));
		OptionModel ombpw = new OptionModel(
				"Password", "com.logfaces.ldap.managerPw", userProps.getProperty("com.logfaces.ldap.managerPw"),
				"Password for binding",
				"com.logfaces.ldap.managerPw");
		ombpw.setPassword(true);
		authOptions.add(ombpw);
		authOptions.add(new OptionModel(
				"User base DN", "com.logfaces.ldap.userSearchBase", userProps.getProperty("com.logfaces.ldap.userSearchBase"),
				"Location of LDAP users, specified by the DN of user subtree.",
				"com.logfaces.ldap.userSearchBase"));
		authOptions.add(new OptionModel(
				"User filter", "com.logfaces.ldap.userSearchFilter", userProps.getProperty("com.logfaces.ldap.userSearchFilter"),
				"LDAP filter for matching users in user base DN.",
				"com.logfaces.ldap.userSearchFilter"));
		authOptions.add(new OptionModel(
				"Group base DN", "com.logfaces.ldap.groupSearchBase", userProps.getProperty("com.logfaces.ldap.groupSearchBase"),
				"Location of LDAP groups, specified by the DN of group subtree.",
				"com.logfaces.ldap.groupSearchBase"));
		authOptions.add(new OptionModel(
				"Group filter", "com.logfaces.ldap.groupSearchFilter", userProps.getProperty("com.logfaces.ldap.groupSearchFilter"),
				"LDAP filter for matching user membership in groups",
				"com.logfaces.ldap.groupSearchFilter"));

		pageModel.put("ldap", authOptions);
		
		
		// Groups are listed only while authentication is enabled. Without them, the template
		// receives no "groups" entry at all.
		if(configManager.getAuthentication().isEnabled()) {
			
			List<GroupModel> groups = Lists.newArrayList();
			
			Map<String,CriteriaFilter> filters = AccessControl.getInstance().getFilters();
			// Each group gets an index based on its position while iterating the filter map's
			// keys. renderGroup later turns an "id" parameter back into a name through
			// AccessControl.getGroupName.
			int i=0;
			for(String k:filters.keySet()) {
				GroupModel gm = new GroupModel(k, i++);
				CriteriaFilter cf = filters.get(k);
				// The note comes from the filter's shape. With no rules, the group is excluded.
				// With exactly one rule holding one condition "loggerLevel emore TRACE", the group
				// has full access. Any other shape gets no note.
				if(cf.getRules().isEmpty()) {
					gm.setNote("not authorized to access log data", "exclude.gif");
				}
				else if(cf.getRules().size()==1) {
					Rule rule = cf.getRules().get(0);
					if(rule.getConditions().size()==1) {
						Condition cc1 = rule.getConditions().get(0);
						if(cc1.getAttribute().equals(EventAttribute.loggerLevel.toString()) &&
							cc1.getOperation().equals(Operation.emore) &&
							cc1.getValue().toString().equals("TRACE") ) {
							gm.setNote("full access to any log data", "enabled.gif");
						}
					}
				}
				groups.add(gm);
			}
			pageModel.put("groups", groups);
		}
		
		return new ModelAndView("security", "params", pageModel);		
	}
	
	
	/**
	 * Shows one access group's criteria filter. The "id" parameter is parsed with
	 * Integer.parseInt, so a missing or non-numeric id throws.
	 */
	@RequestMapping(value = "/group", method = RequestMethod.GET)
	public ModelAndView renderGroup(HttpServletRequest request, HttpServletResponse response) {
		
		HttpSession session = request.getSession();		
		AccessControl sc = AccessControl.getInstance();		
		
		// Makes the next render of the security tab open on sub-tab 2.
		session.setAttribute("subtab", 2);
		
		String gn = sc.getGroupName(Integer.parseInt(request.getParameter("id")));
		
		CriteriaFilter criteriaFilter = sc.getFilter(gn);
		
		Map<String,Object> pageModel = new HashMap<>();
				
		LogEventConverter converter = new LogEventConverter();
		
		// The filter is converted to a DBObject, and the repository entries are added under
		// "meta". The result is HTML-escaped because its string form is embedded in the page.
		DBObject dbl = converter.criteriaFilterToDbObject(criteriaFilter);
		dbl.put("meta", converter.repositoryEntriesToDbObjects(DatabaseManager.getInstance().getRepository().getRepositoryData()));
		
		pageModel.put("criteria", StringEscapeUtils.escapeHtml4(dbl.toString()));
		
		pageModel.put("title", gn);
		
		// The group name is kept in the session so later requests from this page know which group
		// is being edited.
		session.setAttribute("groupName", gn);
		
		return new ModelAndView("groupView", "params", pageModel);		
	}
	
	
	/**
	 * Tests a login with the submitted credentials and redirects to "result" whether it succeeds
	 * or fails. The Result and sub-tab 3 are put in the session before the attempt, so they are
	 * already there after either redirect.
	 */
	@RequestMapping(value = "/loginTest", method = RequestMethod.POST)
	public void loginTest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		Result result = new Result();
		result.addLink("securityTab", "Continue");
		request.getSession().setAttribute("result", result);
		request.getSession().setAttribute("subtab", 3);
		
		try {			
			String userName = request.getParameter("userName");
			// The password is passed through Password.encode before AccessGroups.login receives
			// it, just as updateRealmUser does before storing a user.
			String password = Password.encode(request.getParameter("password"));
			
			AccessFilter accessFilter = AccessGroups.getInstance().login(userName, password);
			
			// getAccessString turns the returned filter into the text that follows the filter's
			// own toString in the info message.
			String astr = getAccessString(accessFilter);
			
			result.setInfo("Logged in successfully.<br>"+accessFilter+"<hr>"+astr);
			
			response.sendRedirect("result");
			
		}
		catch(Exception e) {
			// Any failure, including one thrown by login, is shown as the exception message on the
			// result page.
			result.setError(e.getMessage());
			response.sendRedirect("result");
		}
	}
	
	
	/**
	 * Applies the chosen authentication type and returns the Result as the response body.
	 * Exceptions thrown here, such as for a read-only instance or an unknown type, go through
	 * handleError.
	 */
	@ResponseBody
	@RequestMapping(value = "/updateAuthentication", method = RequestMethod.POST)
	public Object updateAuthentication(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		if(ConfigManager.isReadOnly()) {
			throw new Exception("This server instance is immutable");
		}
		
		ConfigManager configManager = ConfigManager.getInstance();
		
		Result result = new Result();
		result.addLink("securityTab", "Continue");
		request.getSession().setAttribute("result", result);
		request.getSession().setAttribute("subtab", 1);

		// A missing "authentication" parameter means none. A name that is not an AuthType constant
		// makes valueOf throw IllegalArgumentException.
		AuthType authType = AuthType.valueOf(WebUtils.getParameter(request, "authentication", AuthType.none.name()));
		
		switch(authType) {
		
			// Turning authentication off also resets the access groups and turns off authorization
			// and admin delegation. The configuration is saved before LfsService applies it.
			case none:
				configManager.setAuthentication(authType);
				AccessGroups.getInstance().reset();
				configManager.setAuthorization(false);
				configManager.setAdminDelegate(false);
				configManager.save2();
				LfsService.getInstance().applyAuthorization();
				result.setInfo("Authentication is disabled");
				request.getSession().removeAttribute("ldapFailed");
				return result;
				
			// updateRealmUser runs first, so a missing user name or password throws before any
			// configuration changes.
			case simple:
				updateRealmUser(request);
				configManager.setAuthentication(authType);
				AccessGroups.getInstance().reset();
				configManager.setAuthorization(false);
				configManager.setAdminDelegate(false);
				configManager.save2();
				LfsService.getInstance().applyAuthorization();
				result.setInfo("Authentication settings applied");
				request.getSession().removeAttribute("ldapFailed");
				return result;
				
			// The properties are built outside the try block so the catch can keep them in the
			// session. Validation and the live directory test both come before any setting is
			// stored, so a failure leaves the saved configuration unchanged.
			case ldap:
				Properties ldapp = makeLdapProperties(request);
				try {
					validateLdapParams(request);
					trySecurityContext(ldapp);
					configManager.setAuthentication(authType);
					configManager.setLdapSettings(ldapp);
					configManager.save2();
					AccessGroups.getInstance().reload();					
					request.getSession().removeAttribute("ldapSettings");
					request.getSession().removeAttribute("ldapFailed");
					result.setInfo(String.format("Authentication settings applied successully. Don't forget to test them before actual use."));										
					return result;
				}							
				catch(Exception e) {
					log.error(e.getMessage(), e);
					result.setError(String.format("Failed applying LDAP setting. Error: %s", e.getMessage()));
					request.getSession().setAttribute("ldapSettings", ldapp);
					request.getSession().setAttribute("ldapFailed", true);
					return result;
				}				
			
			default:
				throw new Exception("authentication type not supported");				
		}
	}
	
	
	/**
	 * Copies the LDAP form fields into Properties under the same keys render reads. The protocol
	 * is derived from the SSL flag: true gives "ldaps" and false gives "ldap".
	 */
	protected Properties makeLdapProperties(HttpServletRequest request) {
		boolean ldapssl = WebUtils.getBoolean(request,"com.logfaces.ldap.encryption", "yes");
		Properties p = new Properties();		
		
		p.put("com.logfaces.ldap.serverHost", 
				WebUtils.getParameter(request,"com.logfaces.ldap.serverHost"));
		p.put("com.logfaces.ldap.encryption", Boolean.toString(ldapssl));
		p.put("com.logfaces.ldap.protocol", ldapssl?"ldaps":"ldap");
		p.put("com.logfaces.ldap.serverPort", 
				WebUtils.getParameter(request,"com.logfaces.ldap.serverPort"));
		p.put("com.logfaces.ldap.managerDn", 
				WebUtils.getParameter(request,"com.logfaces.ldap.managerDn"));
		p.put("com.logfaces.ldap.managerPw", 
				WebUtils.getParameter(request,"com.logfaces.ldap.managerPw"));
		p.put("com.logfaces.ldap.userSearchBase", 
				WebUtils.getParameter(request,"com.logfaces.ldap.userSearchBase"));
		p.put("com.logfaces.ldap.userSearchFilter", 
				WebUtils.getParameter(request,"com.logfaces.ldap.userSearchFilter"));
		p.put("com.logfaces.ldap.groupSearchBase", 
				WebUtils.getParameter(request,"com.logfaces.ldap.groupSearchBase"));
		p.put("com.logfaces.ldap.groupSearchFilter", 
				WebUtils.getParameter(request,"com.logfaces.ldap.groupSearchFilter"));
		
		return p;
	}
	
	
	/**
	 * Replaces the realm user with one holding only the CLIENT_ROLE authority. Its password is
	 * stored through Password.encode. An empty or missing name or password throws before anything
	 * changes.
	 */
	protected void updateRealmUser(HttpServletRequest request) throws Exception {
		
		String userName = WebUtils.getParameter(request,"com.logfaces.auth.user");
		String userPwd = WebUtils.getParameter(request,"com.logfaces.auth.pwd");
		
		if(StringUtils.isEmpty(userName)) {
			throw new Exception("User name is a mandatory parameter");
		}
		if(StringUtils.isEmpty(userPwd)) {
			throw new Exception("Password is a mandatory parameter");
		}

		List<GrantedAuthority> authorities = Lists.newArrayList();
		authorities.add(new SimpleGrantedAuthority(AccessGroups.CLIENT_ROLE));

		User user = new User(userName, Password.encode(userPwd), authorities);

		AccessGroups.getInstance().setUser(user);
	}
	
	
	/**
	 * Checks the LDAP fields in a fixed order and reports only the first one that fails.
	 */
	protected void validateLdapParams(HttpServletRequest request) throws Exception {
		
		if(StringUtils.isEmpty(WebUtils.getParameter(request,"com.logfaces.ldap.serverHost"))) {
			throw new Exception("LDAP server host name is a mandatory parameter");
		}
		
		// Every failure inside this block is replaced by the range message, including a parse
		// error raised by getInt. For example, "70000", "0" and a missing value (which defaults to
		// 0) all produce the same message.
		try {
			int lpn = WebUtils.getInt(request,"com.logfaces.ldap.serverPort", 0);
			if(lpn<=0 || lpn>65535)
				throw new Exception();
		}
		catch(Exception e) {
			throw new Exception("LDAP port number must be positive number in range 1 - 65535.");
		}
		if(StringUtils.isEmpty(WebUtils.getParameter(request,"com.logfaces.ldap.managerDn"))) {
			throw new Exception("Binding user DN is a mandatory parameter used for connecting to your organization directory.");
		}
		if(StringUtils.isEmpty(WebUtils.getParameter(request,"com.logfaces.ldap.managerPw"))) {
			throw new Exception("Binding user passowrd is a mandatory parameter used for connecting to your organization directory.");
		}
		if(StringUtils.isEmpty(WebUtils.getParameter(request,"com.logfaces.ldap.userSearchBase"))) {
			throw new Exception("User base DN is a mandatory parameter used for searching incoming users.");
		}
		if(StringUtils.isEmpty(WebUtils.getParameter(request,"com.logfaces.ldap.userSearchFilter"))) {
			throw new Exception("User filter is a mandatory parameter used for searching incoming users.");
		}
		if(StringUtils.isEmpty(WebUtils.getParameter(request,"com.logfaces.ldap.groupSearchBase"))) {
			throw new Exception("Group base DN is a mandatory parameter, if you don't intend to use authorization, leave default value");
		}
		if(StringUtils.isEmpty(WebUtils.getParameter(request,"com.logfaces.ldap.groupSearchFilter"))) {
			throw new Exception("Group filter is a mandatory parameter, if you don't intend to use authorization, leave default value");
		}
	}

	
	
	/**
	 * Proves the settings work by loading the Spring context file with them and running one user
	 * search and one group search. The lock is on the class because each call writes the same temp
	 * file name and sets the JVM-wide "ldap.properties" property, which concurrent sessions would
	 * otherwise overwrite.
	 */
	private void trySecurityContext(Properties ldapp) throws Exception {
		
		synchronized(SecurityTabController.class) {
		AbstractApplicationContext ctx = null;
		
		File temp = new File(EnvironmentPaths.getTempDir() + File.separator + "ldaptest.properties");
		try {								
			try (FileOutputStream out = new FileOutputStream(temp)) {
				ldapp.store(out,"ldap test properties");
			}
			// The system property points at the temp file. It is set before the context is created
			// from AccessGroups' context file.
			System.setProperty("ldap.properties", "file:"+temp.getPath());
			String contextFile = AccessGroups.getInstance().getContextFile();			
			ctx = new ClassPathXmlApplicationContext(contextFile);		
			
			// The context source comes from the freshly loaded context. Partial-result exceptions
			// are ignored so that referrals do not fail the test.
			LdapContextSource contextSource =  ctx.getBean(LdapContextSource.class);
			SpringSecurityLdapTemplate template = new SpringSecurityLdapTemplate(contextSource);
			template.setIgnorePartialResultException(true);

			// The user search matches entries with any of four person-like object classes that
			// also have a cn attribute.
			AndFilter filter = new AndFilter();
			OrFilter userDefOrFilter = new OrFilter();
			userDefOrFilter.or(new EqualsFilter("objectclass", "person"));
			userDefOrFilter.or(new EqualsFilter("objectclass", "posixAccount"));
			userDefOrFilter.or(new EqualsFilter("objectclass", "inetOrgPerson"));
			userDefOrFilter.or(new EqualsFilter("objectclass", "organizationalPerson"));			
			filter.and(userDefOrFilter);			
			filter.and(new LikeFilter("cn","*"));
			
			// A count limit of 0 means no client-side limit in JNDI. The subtree scope searches
			// below the base DN as well as at it.
			SearchControls ctrls = new SearchControls();
			ctrls.setCountLimit(0);
			ctrls.setReturningObjFlag(true);
			ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);				

			// A server-side size limit is only logged, because hitting it still shows that the
			// connection, bind and base DN worked.
			try {
				template.search(ldapp.getProperty("com.logfaces.ldap.userSearchBase"), 
					filter.encode(), 
					ctrls,
					new Mapper(this));
			}
			catch(SizeLimitExceededException e) {
				log.warn(e.getMessage());
			}
			
			// The group search uses the group search base and four common group object classes. It
			// has no cn clause.
			OrFilter userGroupFilter = new OrFilter();
			userGroupFilter.or(new EqualsFilter("objectclass", "group"));
			userGroupFilter.or(new EqualsFilter("objectclass", "groupOfNames"));
			userGroupFilter.or(new EqualsFilter("objectclass", "groupOfUniqueNames"));
			userGroupFilter.or(new EqualsFilter("objectclass", "posixGroup"));			
			try {
				template.search(ldapp.getProperty("com.logfaces.ldap.groupSearchBase"), 
					userGroupFilter.encode(), 
					ctrls,
					new Mapper(this));
			}
			catch(SizeLimitExceededException e) {
				log.warn(e.getMessage());
			}
		}
		catch(Exception me) {
			throw new Exception(me.getCause()!=null ? me.getCause().toString() : me.getMessage());
		}
		finally {
			if(ctx != null) 
				ctx.close();
			temp.delete();
		}
		}
	}
	
	/**
	 * Converts any exception from this controller into a Result with an error. It responds with
	 * HTTP 200, so the page receives the error in the body rather than as a failed request.
	 */
	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	@ExceptionHandler
	public Object handleError(HttpServletRequest request, HttpServletResponse response, Exception e) {
		log.error(e.getMessage(),e);
		Result r = new Result();
		r.setError(e.getMessage());
		return r;
	}


	/**
	 * Checks in order: no filter, authentication off, authorization off, then the groups the
	 * filter maps to. An earlier match wins.
	 */
	private String getAccessString(AccessFilter filter) {
		
		if(filter == null) {
			return "no access";
		}

		if(!ConfigManager.getInstance().getAuthentication().isEnabled()) {
			return "Access control is disabled, full access to all log data is granted to everyone, no login will be requested";
		}

		if(!ConfigManager.getInstance().isAuthorization()) {
			return "Authroization is disabled, full access to all log data is granted";
		}		
		
		List<String> user_groups = AccessControl.getInstance().getGroups(filter);
		
		// An empty group list means the user belongs to no groups mapped on this server. Otherwise
		// the group names are joined with commas into the message.
		if(user_groups.isEmpty())
			return "Not authorized to access log data because none of the user groups are mapped for this server to perform authorization. Try to import this user groups and map them to some criteria fitlers.";
		else
			return "Authorized to access logs matching criteria specified in those groups:<br>  <b>" + StringUtils.join(user_groups, ",") + "</b>";
	}
}
