/*
 * Fills the connectivity tab. It reads the receiver map from c.d().n(), keyed by receiver name,
 * and the external port from c.d().i(). The external port, plus the XMLTCP and XMLUDP ports and
 * enabled flags, go to successView as 'params'.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.c.c;
import com.braterio.logfaces.server.vo.ReceiverVO;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * Connectivity settings show controller.
 * 
 */
public class ConnectivityTabController implements Controller 
{
  private String successView;
  
  public ModelAndView handleRequest( HttpServletRequest req, HttpServletResponse res ) 
  {
    // get old values
    Map<String,Object> params = new HashMap<String,Object>();
    Map<String, ReceiverVO> receivers = c.d().n();
    
    params.put( "externalPort", new Integer( c.d().i() ) );
    // The map must hold both 'XMLTCP' and 'XMLUDP'. If one is missing, get() returns null and the
    // call throws NullPointerException.
    params.put( "xmlTcpPort", receivers.get( "XMLTCP" ).getPort() );
    params.put( "xmlUdpPort", receivers.get( "XMLUDP" ).getPort() );
    params.put( "xmlTcpEnabled", new Boolean( receivers.get( "XMLTCP" ).isEnabled() ) );
    params.put( "xmlUdpEnabled", new Boolean( receivers.get( "XMLUDP" ).isEnabled() ) );
    
    return new ModelAndView( successView, "params", params );
  }

  public void setSuccessView( String successView )
  {
    this.successView = successView;
  }
}
