/*
 * Reads from the server configuration the remoting port and, for the two XML receivers (TCP and
 * UDP), their ports and enabled flags, and hands them to the configured view as one map named
 * params.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.config.ServerConfig;
import com.braterio.logfaces.server.vo.ReceiverVO;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * Connectivity tab controller.
 */
public class ConnectivityTabController implements Controller {
    private String successView;

    public ModelAndView handleRequest(HttpServletRequest request,
            HttpServletResponse response) {
        Map params = new HashMap();
        // Both "XMLTCP" and "XMLUDP" entries must exist in this map. If one is missing, get
        // returns null and the following getPort or isEnabled call throws NullPointerException.
        Map receivers = ServerConfig.getInstance().getReceivers();
        params.put("externalPort", new Integer(ServerConfig.getInstance().getRemotingPort()));
        params.put("xmlTcpPort", ((ReceiverVO)receivers.get("XMLTCP")).getPort());
        params.put("xmlUdpPort", ((ReceiverVO)receivers.get("XMLUDP")).getPort());
        params.put("xmlTcpEnabled", new Boolean(((ReceiverVO)receivers.get("XMLTCP")).isEnabled()));
        params.put("xmlUdpEnabled", new Boolean(((ReceiverVO)receivers.get("XMLUDP")).isEnabled()));
        // The view name comes only from setSuccessView, and the view sees every value through the
        // single model key params.
        return new ModelAndView(successView, "params", params);
    }

    public void setSuccessView(String successView) {
        this.successView = successView;
    }
}
