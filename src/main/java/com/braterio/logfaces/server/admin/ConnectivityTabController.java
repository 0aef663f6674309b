/*
 * Builds and processes the connectivity admin tab, which covers external binding, SSL, admin
 * credentials, receivers, pairing, blacklist and flood detectors. The session carries state
 * between requests: updateConnectivity stores the active subtab and a Result, handleExernals reads
 * that Result and fills it, and renderFloodDetector stores the chosen detector. renderConnectivity
 * clears these attributes, so each stored value survives one render only. Every failure, including
 * those thrown through @SneakyThrows, reaches handleError, which puts the message in a Result and
 * redirects to the result page.
 */
package com.braterio.logfaces.server.admin;

import com.google.common.collect.Lists;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.NodeAddress;
import com.braterio.logfaces.server.access.AccessGroups;
import com.braterio.logfaces.server.admin.models.FloodDetectorModel;
import com.braterio.logfaces.server.admin.models.MenuModel;
import com.braterio.logfaces.server.admin.models.OptionModel;
import com.braterio.logfaces.server.admin.models.PageType;
import com.braterio.logfaces.server.admin.models.PairModel;
import com.braterio.logfaces.server.admin.models.ReceiverModel;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.core.Receiver;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.edition.PairingManager;
import com.braterio.logfaces.server.EngineManager;
import com.braterio.logfaces.server.ingest2.BlacklistHandler;
import com.braterio.logfaces.server.ingest2.FloodDetector;
import com.braterio.logfaces.server.ingest2.FloodManager;
import com.braterio.logfaces.server.ingest2.ReceiverHub;
import com.braterio.logfaces.server.license.Feature;
import com.braterio.logfaces.server.license.LicenseManager;
import com.braterio.logfaces.server.remoting.LfsService;
import com.braterio.logfaces.server.util.KeyStoreUtils;
import com.braterio.logfaces.server.util.LogEventConverter;
import com.braterio.logfaces.server.util.AddressUtils;
import com.braterio.logfaces.server.util.Password;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for the connectivity tab page.
 */
@Controller
@Scope("session")
@RequestMapping("")
public class ConnectivityTabController
{
	/**
	 * With session scope, Spring creates one controller per HTTP session, so these fields belong
	 * to that session's instance.
	 */
	private Logger log = LogManager.getLogger(getClass().getName());
	/**
	 * handleExernals reads and writes settings through this reference.
	 */
	private ConfigManager configurator = ConfigManager.getInstance();
	
	@RequestMapping(value={"/connectivityTab"}, method = RequestMethod.GET)
	public ModelAndView renderConnectivity(HttpServletRequest request, HttpServletResponse response)
	{
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("menu", MenuModel.build(PageType.connectivity));

		// engine not running
		if (!EngineManager.getInstance().isRunning())
		{
			// The engine check comes first, so none of the services queried below are touched
			// while the engine is stopped.
			model.put("message", "Engine is not running, please start the engine from status tab or restart the server.");
			return new ModelAndView("notfeatured", "params", model);
		}

		// active sub-tab
		Object subtab = request.getParameter("subtab");
		// An explicit subtab parameter wins, then a value left in the session by
		// updateConnectivity or renderFloodDetector, and 0 otherwise.
		if (subtab == null)
		{
			Object sessionId = request.getSession().getAttribute("subtab");
			subtab = sessionId != null ? sessionId : 0;
		}
		model.put("subtab", subtab);
		
		// remove data from prior sub-tab actions
		HttpSession session = request.getSession();
		// Removing the attribute here makes a stored subtab apply once: after a POST with subtab
		// 2, the Continue link opens tab 2, and the next plain visit falls back to 0.
		session.removeAttribute("subtab");
		session.removeAttribute("fd");
		
		ConfigManager config = ConfigManager.getInstance();
		// The stored "admin" account supplies the user name shown in the form below.
		User adminAccess = AccessGroups.getInstance().findUser("admin");
		
		// externals
		List<OptionModel> externals = Lists.newArrayList();
		externals.add(new OptionModel("Address", "externalBinding", config.getExternalBinding(), AddressUtils.getAddresses(), "Binding address to be used by external clients to reach this server", "conn.address"));
		externals.add(new OptionModel("Port", "externalPort", "" + config.getRemotingPort(), "Listening port number"));
		// The SSL choice is offered only when a private key is available.
		if (KeyStoreUtils.hasPrivateKey())
		{
			externals.add(new OptionModel("SSL", "ssl", config.isExternalSsl() ? "Yes" : "No", Lists.newArrayList("Yes", "No"), "Access to this server from outside will be strictly over SSL", "conn.ssl"));
		}
		externals.add(new OptionModel("Admin user", "adminUser", adminAccess.getUsername(), "User name for administrator login"));
		// The field starts empty on purpose; handleExernals treats a blank value as keeping the
		// current password.
		OptionModel op = new OptionModel("Admin password", "adminPwd", "", "Password for administrator login, leave empty to keep the current one");
		op.setPassword(true);
		externals.add(op);
		// The delegate choice only matters under LDAP authentication, so it appears only there.
		if (config.getAuthentication().isLdap())
		{
			externals.add(new OptionModel("Admin authentication", "adminDelegate", config.isAdminDelegate() ? "ldap" : "local", Lists.newArrayList("ldap", "local"), "How to authenticate administrators", "conn.adminDelegate"));
		}
		model.put("external", externals);
		
		// receivers
		ReceiverHub hub = ReceiverHub.getInstance();
		List<ReceiverModel> rcvrs = Lists.newArrayList();
		for (Receiver receiver: hub.getReceivers())
		{
			rcvrs.add(new ReceiverModel(receiver));
		}
		// Collections.sort relies on ReceiverModel's natural ordering.
		Collections.sort(rcvrs);
		model.put("receivers", rcvrs);
		
		// pairs
		boolean pairingEnabled = LicenseManager.getInstance().supportsFeature(Feature.PAIRING) && !DatabaseManager.getInstance().isDisabled() && LfsService.getInstance().getPairs().isEmpty();
		model.put("pairingEnabled", pairingEnabled);
		if (pairingEnabled)
		{
			PairingManager manager = PairingManager.getInstance();
			List<PairModel> pairs = Lists.newArrayList();
			for (NodeAddress address: manager.getPairedNodes())
			{
				PairModel pair = new PairModel();
				pair.setHost(address.getHost());
				pair.setPort(address.getPort());
				pair.setSecure(address.isSecure());
				pair.setConnected(manager.isPaired(address));
				pair.setAdminUrl(String.format("http%s://%s:%d", (pair.isSecure() ? "s" : ""), address.getHost(), pair.getPort()));
				pairs.add(pair);
			}
			model.put("pairs", pairs);
		}
		
		// blacklist
		LogEventConverter converter = new LogEventConverter();
		DBObject filter = converter.criteriaFilterToDbObject(BlacklistHandler.getInstance().getFilter());
		// The filter attributes are added under "meta" next to the blacklist criteria. The whole
		// JSON is HTML-escaped because the page embeds it in its markup.
		filter.put("meta", converter.getFilterAttributes(true));
		model.put("blacklist", StringEscapeUtils.escapeHtml4(filter.toString()));
		
		// flood detection
		List<FloodDetectorModel> fds = Lists.newArrayList();
		for (FloodDetector fd: FloodManager.getInstance().getDetectors())
		{
			fds.add(new FloodDetectorModel(fd));
		}
		model.put("fds", fds);

		// This is always false here.
		model.put("bouncersEnabled", false); 
		
		return new ModelAndView("connectivity", "params", model);
	}

	@SneakyThrows
	@RequestMapping(value={"/updateConnectivity"}, method = RequestMethod.POST)
	public ModelAndView updateConnectivity(HttpServletRequest request, HttpServletResponse response)
	{
		// Read-only instances refuse every update before any session state is touched.
		if (ConfigManager.isReadOnly()) throw new Exception("This server instance is immutable");
		Result result = new Result();
		result.addLink("connectivityTab", "Continue");
		HttpSession session = request.getSession();
		int subtab = WebUtils.getInt(request, "subtab", 0);
		// The subtab and a Result with a Continue link are stored first, because handleExernals
		// and the later connectivity render both read them from the session.
		session.setAttribute("subtab", subtab);
		session.setAttribute("result", result);
		// Only subtab 0, the externals form, is processed by this method.
		if (subtab == 0) {				
			return handleExernals(request, response);
		}
		return null;
	}
	
	@RequestMapping(value={"/fd"}, method = RequestMethod.GET)
	public ModelAndView renderFloodDetector(HttpServletRequest request, HttpServletResponse response)
	{
		HttpSession session = request.getSession();
		// Index 3 is stored so the Continue link back to the connectivity tab opens the flood
		// detection sub-tab.
		session.setAttribute("subtab", 3);
		
		// A missing or non-numeric id throws NumberFormatException, which handleError reports.
		long fid = Long.parseLong(request.getParameter("id"));
		FloodDetector fd = FloodManager.getInstance().getDetector(fid);
		
		Map<String, Object> attrs = new HashMap<String, Object>();
		attrs.put("fid", fd.getCreatedTime());
		
		// criteria
		LogEventConverter converter = new LogEventConverter();
		DBObject filter = converter.criteriaFilterToDbObject(fd.getCriteria());
		// Unlike the blacklist, which always passes true, the meta attributes here depend on the
		// database's read-only flag.
		filter.put("meta", converter.getFilterAttributes(DatabaseManager.getInstance().getDatabase().isReadOnly()));
		attrs.put("criteria", StringEscapeUtils.escapeHtml4(filter.toString()));
		
		List<OptionModel> detector = Lists.newArrayList();
		detector.add(new OptionModel("Enabled", "enabled", fd.isEnabled() ? "Yes" : "No", Lists.newArrayList("Yes", "No"), "Will not be used to detect flood when disabled"));
		detector.add(new OptionModel("Description", "name", StringEscapeUtils.escapeHtml4(fd.getName()), "For management purposes"));
		// The window is stored in milliseconds and shown in whole seconds: 60000 shows "60", and
		// 1500 truncates to "1".
		detector.add(new OptionModel("Time window (sec)", "window", "" + (fd.getWindow() / 1000), "Time window for determining if flood occurs", "flood.window"));
		detector.add(new OptionModel("Threshold", "threshold", "" + fd.getThreshold(), "How many events in time window to consider as flood", "flood.threshold"));
		attrs.put("detector", detector);
		
		attrs.put("title", fd.getName());
		
		// The detector stays in the session for follow-up requests until the next connectivity
		// render removes it.
		session.setAttribute("fd", fd);
		
		return new ModelAndView("fdView", "params", attrs);
	}
	
	@SneakyThrows
	private ModelAndView handleExernals(HttpServletRequest request, HttpServletResponse response)
	{
		// This is the Result that updateConnectivity placed in the session just before calling
		// this method.
		Result result = (Result) request.getSession().getAttribute("result");
		boolean restartRequired = false;
		
		// binding address
		String externalBinding = WebUtils.getParameter(request, "externalBinding", "any-address");
		// A restart is flagged only when the value actually changes, and the same holds for port
		// and SSL below.
		if (!configurator.getExternalBinding().equals(externalBinding))
		{
			configurator.setExternalBinding(externalBinding);
			restartRequired = true;
		}
		
		int port = WebUtils.getInt(request, "externalPort", 8050);
		if (port != configurator.getRemotingPort())
		{
			configurator.setRemotingPort(port);
			restartRequired = true;
		}
		
		// SSL
		boolean ssl = WebUtils.getBoolean(request, "ssl", "yes");
		// Turning SSL on requires that the key store file named by the system property exists.
		// When this throws, the binding and port changes above are already set on the
		// configurator, and save2 is never reached.
		if (ssl && !configurator.isExternalSsl() && !new File(System.getProperty("com.braterio.logfaces.security.keyStore", "null")).exists())
		{
			throw new Exception("SSL key store file doesn't exist.<p>"
					+ "SSL connection can only be enabled when key and trust store containing valid SSL certificate are configured in server environment. For more information about setting up SSL please refer to user manual.</p>");
		}
		if (ssl != configurator.isExternalSsl())
		{
			configurator.setExternalSsl(ssl);
			restartRequired = true;
		}
		
		// admin user and password
		try
		{
			String adminUser = WebUtils.getParameter(request, "adminUser");
			String adminPwd = WebUtils.getParameter(request, "adminPwd");
			String keptHash = null;
			if (StringUtils.isBlank(adminPwd))
			{
				User currentAdmin = AccessGroups.getInstance().findUser("admin");
				if (currentAdmin != null && currentAdmin.getPassword() != null)
				{
					// a kept hash is saved as it is; a kept older encoding is decoded to be hashed
					if (AccessGroups.isHashed(currentAdmin.getPassword()))
					{
						adminPwd = keptHash = currentAdmin.getPassword();
					}
					else
					{
						adminPwd = Password.decode(currentAdmin.getPassword());
					}
				}
			}
			if (StringUtils.isBlank(adminUser))
			{
				throw new Exception("administrator user name may not be an empty string");
			}
			// An empty password is accepted only under LDAP authentication.
			if (StringUtils.isBlank(adminPwd))
			{
				if (!configurator.getAuthentication().isLdap())
				{
					throw new Exception("administrator password may not be an empty string");
				}
			}
			boolean adminDelegate = WebUtils.getBoolean(request, "adminDelegate", "ldap");
			// The directory check runs only when delegating admin login to LDAP under LDAP
			// authentication.
			if (adminDelegate && configurator.getAuthentication().isLdap())
			{
				testAdminLdapAccess(adminUser);
			}
			List<GrantedAuthority> aList = Lists.newArrayList();
			aList.add(new SimpleGrantedAuthority(AccessGroups.ADMIN_ROLE));
			// The user is rebuilt with the admin role alone, from either the kept hash or a fresh
			// hash of the given password.
			User adminUserNew = new User(adminUser, keptHash != null ? keptHash : AccessGroups.hashPassword(adminPwd), aList);
			AccessGroups.getInstance().saveUser(adminUserNew);
			configurator.setAdminDelegate(adminDelegate);
			// Configuration is saved only after the admin user has been saved successfully.
			configurator.save2();
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			// Every failure in this block, including the checks above, is rethrown with an
			// HTML-prefixed message for handleError.
			throw new Exception("Failed configuring admin credentials, error:<br>" + e.getMessage());
		}

		result.setInfo("Settings applied, no restart is required");
		if (restartRequired)
		{
			result.clear();
			result.setInfo(String.format("Server is now bound to <b>%s</b><br>For the changes to take effect the server must be restarted", configurator.getBaseUrl()));
			String scheme = request.isSecure() ? "https" : "http";
			String url = String.format("%s://%s:%d", scheme, request.getServerName(), request.getServerPort()); 
			result.addLink("restartServer", url, "Restart server now");
		}
		// The relative redirect shows the result page, and returning null tells Spring the
		// response is already handled.
		response.sendRedirect("result");
		return null;
	}
	
	@SneakyThrows
	private void testAdminLdapAccess(String userName)
	{
		AccessGroups accessGroups = AccessGroups.getInstance();
		// The user name must appear exactly in the directory list, or the new admin could not log
		// in.
		if (!accessGroups.getDirectoryList().contains(userName))
		{
			log.warn(String.format("user [%s] is not found in directory list", userName));
			throw new Exception(String.format("User '%s' is not found in name directory, you will not be able to login into administration with this user name", userName));
		}
	}

	/**
	 * With no exception types listed, this handles Exception from any handler method of this
	 * controller.
	 */
	@ExceptionHandler
	public ModelAndView handleError(HttpServletRequest request, HttpServletResponse response, Exception exception)
	{
		log.error(exception.getMessage(), exception);
		Result result = new Result();

		result.addLink("connectivityTab", "Continue");
		result.setError(exception.getMessage());

		// The error travels in the session so the result page can show it after the redirect.
		request.getSession().setAttribute("result", result);

		try
		{
			// If the redirect itself fails, nothing else is attempted and the response is left as
			// it is.
			response.sendRedirect("result");
		}
		catch (IOException e)
		{
			// ignore
		}

		return null;
	}
}
