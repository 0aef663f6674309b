/*
 * Serves the admin connectivity tab. It renders external binding, admin credential, receiver,
 * pairing, blacklist and flood detector data, and applies posted changes to binding, port, SSL and
 * the admin account. The controller is session-scoped, so result belongs to one user session.
 * updateConnectivity stores that result and the chosen subtab in the session, and handleExernals
 * fills the result before redirecting to the result page. renderConnectivity reads the subtab back
 * once and then clears it; renderFloodDetector also leaves a subtab there. Exceptions from the
 * handlers become error results through handleError.
 */
package com.braterio.logfaces.server.admin;

import com.google.common.collect.Lists;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.ServerAddress;
import com.braterio.logfaces.server.LfsEngine;
import com.braterio.logfaces.server.access.RealmManager;
import com.braterio.logfaces.server.admin.models.FloodDetectorModel;
import com.braterio.logfaces.server.admin.models.MenuModel;
import com.braterio.logfaces.server.admin.models.OptionModel;
import com.braterio.logfaces.server.admin.models.PageType;
import com.braterio.logfaces.server.admin.models.PairModel;
import com.braterio.logfaces.server.admin.models.ReceiverModel;
import com.braterio.logfaces.server.conf.ServerConfig;
import com.braterio.logfaces.server.core.ServerChannel;
import com.braterio.logfaces.server.database.DatabaseManager2;
import com.braterio.logfaces.server.features.LicenseFeature;
import com.braterio.logfaces.server.features.LicenseService;
import com.braterio.logfaces.server.pairing.PairingManager;
import com.braterio.logfaces.server.receivers.BlacklistStore;
import com.braterio.logfaces.server.receivers.FloodDetector;
import com.braterio.logfaces.server.receivers.FloodDetectorRegistry;
import com.braterio.logfaces.server.receivers.ReceiverRegistry;
import com.braterio.logfaces.server.remoting.LfsService;
import com.braterio.logfaces.server.util.AddressResolver;
import com.braterio.logfaces.server.util.DocumentConverter;
import com.braterio.logfaces.server.util.Password;
import com.braterio.logfaces.server.util.ServerInit;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@Scope("session")
@RequestMapping("")
public class ConnectivityTabController {

    private Logger log = LogManager.getLogger(getClass().getName());
    private ServerConfig configurator = ServerConfig.getInstance();
    /**
     * Outcome of the last update. It is the same object as the "result" session attribute, so
     * changes made after storing it reach the result page.
     */
    private Result result;

    @RequestMapping(value = "/connectivityTab", method = RequestMethod.GET)
    public ModelAndView renderConnectivity(HttpServletRequest request, HttpServletResponse response) {

        Map<String, Object> params = new HashMap<>();
        params.put("menu", MenuModel.build(PageType.connectivity));

        // Without a running engine, no registry below is read and the notfeatured view is returned
        // instead.
        if(!LfsEngine.getInstance().isActive()) {
            params.put("message", "Engine is not running, please start the engine from status tab or restart the server.");
            return new ModelAndView("notfeatured", "params", params);
        }

        // The subtab comes from the request first, then from a value an update or the flood
        // detector page left in the session, and otherwise defaults to 0.
        Object subtab = request.getParameter("subtab");
        if(subtab == null) {
            Object s = request.getSession().getAttribute("subtab");
            subtab = s != null ? s : 0;
        }
        params.put("subtab", subtab);

        HttpSession session = request.getSession();
        // Removing the attribute makes the stored subtab one-shot, so a later plain visit opens
        // subtab 0. The detector kept by renderFloodDetector is dropped as well.
        session.removeAttribute("subtab");
        session.removeAttribute("fd");

        ServerConfig config = ServerConfig.getInstance();

        // An admin-role user is expected to exist, because its user name is read below without a
        // null check.
        User adminUser = RealmManager.getInstance().findUserByRole("admin");

        List options = Lists.newArrayList();
        options.add(new OptionModel("Address", "externalBinding", config.getExternalBinding(), AddressResolver.listAddresses(),
                "Binding address to be used by external clients to reach this server", "conn.address"));
        options.add(new OptionModel("Port", "externalPort", "" + config.getRemotingPort(), "Listening port number"));
        if(ServerInit.isSslSupported()) {
            options.add(new OptionModel("SSL", "ssl", config.isExternalSsl() ? "Yes" : "No", Lists.newArrayList("Yes", "No"),
                    "Access to this server from outside will be strictly over SSL", "conn.ssl"));
        }
        options.add(new OptionModel("Admin user", "adminUser", adminUser.getUsername(), "User name for administrator login"));
        // The current password is never sent to the page; a blank submission keeps it, as handled
        // in handleExernals.
        OptionModel opt = new OptionModel("Admin password", "adminPwd", "",
                "Password for administrator login, leave empty to keep the current one");
        opt.setPassword(true);
        options.add(opt);
        if(config.getAuthentication().isLdap()) {
            options.add(new OptionModel("Admin authentication", "adminDelegate", config.isAdminDelegate() ? "ldap" : "local",
                    Lists.newArrayList("ldap", "local"), "How to authenticate administrators", "conn.adminDelegate"));
        }

        params.put("external", options);

        ReceiverRegistry registry = ReceiverRegistry.getInstance();
        List ds = Lists.newArrayList();
        for(ServerChannel d: registry.getChannels()) {
            ds.add(new ReceiverModel(d));
        }
        Collections.sort(ds);
        params.put("receivers", ds);

        // Pairing is offered only when the feature is licensed, no database is connected and no
        // pairs exist yet.
        boolean pairingEnabled = LicenseService.getInstance().isFeatureEnabled(LicenseFeature.PAIRING) &&
                (!DatabaseManager2.getInstance().isConnected()
                        && LfsService.getInstance().getPairs().isEmpty());

        params.put("pairingEnabled", pairingEnabled);
        if(pairingEnabled) {
            PairingManager mgr = PairingManager.getInstance();
            List ps = Lists.newArrayList();
            for(ServerAddress p: mgr.getKnownServers()) {
                PairModel m = new PairModel();
                m.setHost(p.getHost());
                m.setPort(p.getPort());
                m.setSecure(p.isSecure());
                m.setConnected(mgr.isConnected(p));
                m.setAdminUrl(String.format("http%s://%s:%d", m.isSecure() ? "s" : "", p.getHost(), m.getPort()));
                ps.add(m);
            }
            params.put("pairs", ps);
        }

        DocumentConverter c = new DocumentConverter();
        // The blacklist criteria become a document with meta attached. The document is
        // HTML-escaped so its JSON text can sit inside the page markup.
        DBObject list = c.toDocument(BlacklistStore.getInstance().getCriteria());

        list.put("meta", c.buildMeta(true));

        params.put("blacklist", StringEscapeUtils.escapeHtml4(list.toString()));

        List fdList = Lists.newArrayList();
        for(FloodDetector fd: FloodDetectorRegistry.getInstance().getDetectors()) {
            fdList.add(new FloodDetectorModel(fd));
        }

        params.put("fds", fdList);

        boolean bennabled = false ;

        params.put("bouncersEnabled", bennabled);

        return new ModelAndView("connectivity", "params", params);
    }

    @RequestMapping(value = "/updateConnectivity", method = RequestMethod.POST)
    public ModelAndView updateConnectivity(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // This exception reaches handleError, which shows it as an error result.
        if(ServerConfig.isReadOnly()) {
            throw new Exception("This server instance is immutable");
        }

        // A fresh Result is made for each update and shared with the result page through the
        // session.
        result = new Result();
        result.addLink("connectivityTab", "Continue");

        HttpSession session = request.getSession();
        int subtab = WebUtils.getInt(request, "subtab", 0);
        session.setAttribute("subtab", subtab);
        session.setAttribute("result", result);

        // Only subtab 0, the external settings, is applied. For any other value the subtab and
        // result are still stored, and null is returned.
        switch(subtab) {
            case 0:
                return handleExernals(request, response);
        }

        return null;
    }

    @RequestMapping(value = "/fd", method = RequestMethod.GET)
    public ModelAndView renderFloodDetector(HttpServletRequest request, HttpServletResponse response) {

        HttpSession session = request.getSession();
        // Stores subtab 3 so the next connectivity tab visit reopens that subtab.
        session.setAttribute("subtab", 3);

        // A missing or non-numeric id throws NumberFormatException, which handleError turns into
        // an error result.
        long id = Long.parseLong(request.getParameter("id"));
        FloodDetector fd = FloodDetectorRegistry.getInstance().getDetector(id);

        Map<String, Object> params = new HashMap<>();
        params.put("fid", fd.getId());

        DocumentConverter c = new DocumentConverter();
        DBObject list = c.toDocument(fd.getCriteria());
        list.put("meta", c.buildMeta(DatabaseManager2.getInstance().getStorage().isExtendedMeta()));

        params.put("criteria", StringEscapeUtils.escapeHtml4(list.toString()));
        
        List items = Lists.newArrayList();
        items.add(new OptionModel("Enabled", "enabled", fd.isEnabled() ? "Yes" : "No", Lists.newArrayList("Yes", "No"),
                "Will not be used to detect flood when disabled"));
        items.add(new OptionModel("Description", "name", StringEscapeUtils.escapeHtml4(fd.getName()), "For management purposes"));
        // The window is held in milliseconds and shown in seconds; for example, 30000 is shown as
        // "30".
        items.add(new OptionModel("Time window (sec)", "window", ""+fd.getWindow()/1000, "Time window for determining if flood occurs", "flood.window"));
        items.add(new OptionModel("Threshold", "threshold", ""+fd.getThreshold(), "How many events in time window to consider as flood", "flood.threshold"));
        params.put("detector", items);
        params.put("title", fd.getName());

        session.setAttribute("fd", fd);

        return new ModelAndView("fdView", "params", params);
    }

    /**
     * Applies binding, port and SSL, then rewrites the admin user and redirects to the result
     * page. Only a binding, port or SSL change sets changed, which replaces the message with a
     * restart notice and link. Admin changes alone keep the no-restart message.
     */
    private ModelAndView handleExernals(HttpServletRequest request, HttpServletResponse response) throws Exception {

        boolean changed = false;

        // An absent parameter falls back to "any-address" here and to 8050 for the port.
        String external = WebUtils.getParameter(request, "externalBinding", "any-address");
        if(!configurator.getExternalBinding().equals(external)) {
            configurator.setExternalBinding(external);
            changed = true;
        }

        int port = WebUtils.getInt(request, "externalPort", 8050);
        if(port != configurator.getRemotingPort()) {
            configurator.setRemotingPort(port);
            changed = true;
        }

        boolean ssl = WebUtils.getBoolean(request, "ssl", "yes");
        if(ssl) {
            // The key store file is checked only when SSL is being switched on; keeping SSL on
            // does not recheck it. If the system property is unset, the path checked is "null".
            if(!configurator.isExternalSsl()) {
                if(!new File(System.getProperty("com.braterio.logfaces.security.keyStore", "null")).exists()) {
                    throw new Exception("SSL key store file doesn't exist.<p>SSL connection can only be " +
                            "enabled when key and trust store containing valid SSL certificate are configured in server " +
                            "environment. For more information about setting up SSL please refer to " +
                            "user manual.</p>");
                }
            }
        }
        if(ssl != configurator.isExternalSsl()) {
            configurator.setExternalSsl(ssl);
            changed = true;
        }

        try {

            String adminUser = WebUtils.getParameter(request, "adminUser");
            String adminPwd = WebUtils.getParameter(request, "adminPwd");
            // the page shows no password, so an empty one keeps the current password
            if(StringUtils.isBlank(adminPwd)) {
                User currentAdmin = RealmManager.getInstance().findUserByRole("admin");
                if(currentAdmin != null && currentAdmin.getPassword() != null) {
                    adminPwd = Password.deobfuscate(currentAdmin.getPassword());
                }
            }
            if(StringUtils.isBlank(adminUser)) {
                throw new Exception("administrator user name may not be an empty string");
            }
            // A blank password is accepted only when authentication is LDAP.
            if(StringUtils.isBlank(adminPwd) && !configurator.getAuthentication().isLdap()) {
                throw new Exception("administrator password may not be an empty string");
            }
            boolean isLdapDelegate = WebUtils.getBoolean(request, "adminDelegate", "ldap");
            if(isLdapDelegate) {
                // The directory lookup runs only when both the LDAP delegate is chosen and LDAP
                // authentication is configured.
                if(configurator.getAuthentication().isLdap()) {
                    testAdminLdapAccess(adminUser);
                }
            }

            List roles = Lists.newArrayList();
            roles.add(new SimpleGrantedAuthority(RealmManager.ADMIN_ROLE));
            // The admin user is rebuilt with only the admin role and passed to addUser on every
            // update, even when nothing about it changed.
            User newAdminUser = new User(adminUser, Password.obfuscate(adminPwd), roles);
            RealmManager.getInstance().addUser(newAdminUser);
            configurator.setAdminDelegate(isLdapDelegate);

            configurator.save2();
        }
        catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            // Any failure in the admin block is rethrown with a prefix, so handleError shows it as
            // an HTML message.
            throw new Exception("Failed configuring admin credentials, error:<br>" + ex.getMessage());
        }

        result.setInfo("Settings applied, no restart is required");
        if(changed) {
            result.clear();
            result.setInfo(String.format("Server is now bound to <b>%s</b><br>" +
                    "For the changes to take effect the server must be restarted",
                    configurator.getServerUrl()));
            String url = String.format("%s://%s:%d",
                    request.isSecure() ? "https" : "http",
                    request.getServerName(),
                    request.getServerPort());
            result.addLink("restartServer", url, "Restart server now");
        }

        response.sendRedirect("result");
        // Null is returned because the redirect has already been sent on the response.
        return null;
    }

    /**
     * Fails when the admin name is not in the directory's user list. That failure, and any error
     * from listUsers itself, is rethrown unchanged through propagate.
     */
    private void testAdminLdapAccess(String adminUser) {

        try {
            List<String> uu = RealmManager.getInstance().listUsers();
            if(!uu.contains(adminUser)) {
                log.warn(String.format("user [%s] is not found in directory list", adminUser));
                throw new Exception(String.format("User '%s' is not found in name directory, you will " +
                        "not be able to login into administration with this user name", adminUser));
            }
        }
        catch (Throwable tt) {
            throw propagate(tt);
        }

    }

    @ExceptionHandler
    public ModelAndView handleError(HttpServletRequest request, HttpServletResponse response, Exception ex) {
        // Handles exceptions from this controller's handlers. It logs them, stores an error Result
        // with a Continue link back to the tab, and redirects to the result page. A failed
        // redirect is ignored, and null is returned either way.
        log.error(ex.getMessage(), ex);
        Result r = new Result();
        r.addLink("connectivityTab", "Continue");
        r.setError(ex.getMessage());
        request.getSession().setAttribute("result", r);
        try {
            response.sendRedirect("result");
        }
        catch (IOException ignored) {
        }
        return null;
    }

    // rethrows the given throwable as is, without wrapping checked exceptions
    private static <T extends Throwable> RuntimeException propagate(Throwable thrown) throws T {
        // The unchecked cast lets a checked Throwable leave a method that has no throws clause. At
        // the call site T is inferred as RuntimeException, and "throw propagate(...)" tells the
        // compiler that path ends.
        throw (T) thrown;
    }

}
