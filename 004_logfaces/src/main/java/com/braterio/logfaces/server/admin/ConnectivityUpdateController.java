/*
 * Applies the connectivity form in three guarded stages: the external port, then the XMLTCP and
 * XMLUDP receivers, then c.d().c() and the hand-off of the receiver map to c_2. A failing stage
 * puts 'params' with failed=true and a message into the session, redirects to resultView and
 * stops. Changes made by earlier stages stay in the objects returned by c.d(). On success the
 * message asks for a server restart only when the external port changed.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.c.c;
import com.braterio.logfaces.server.c_2;
import com.braterio.logfaces.server.f;
import com.braterio.logfaces.server.vo.ReceiverVO;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * Connectivity settings update controller.
 * 
 */
public class ConnectivityUpdateController implements Controller
{
  /** base service log */
  private static Logger log = Logger.getLogger( ConnectivityUpdateController.class.getName() );
  
  private String resultView;
  
  /** use this in page with "continue" button (one capable to exit to main) */
  private String continueView;
  
  public ModelAndView handleRequest( HttpServletRequest req, HttpServletResponse res ) throws Exception
  {
    log.info( "user from " + req.getRemoteAddr() + " modifies connectivity settings" );
    
    boolean restartRequired = false;
    Map<String,Object> result = new HashMap<String,Object>();
    // continueView goes into every result map, on success and on failure alike, so the result page
    // always has a continue target.
    result.put( "returnView", continueView );
    
    c_2 hubManager = c_2.a();
    
    // collect new values
    try {
      // The old port is read before c.d().b() stores the new one, so the comparison sees the
      // previous value. A missing or non-numeric parameter makes parseInt throw
      // NumberFormatException, which lands in this catch.
      int oldExternalPort = c.d().i();
      int externalPort = Integer.parseInt( req.getParameter( "externalPort" ) );
      c.d().b( externalPort );
      if( externalPort != oldExternalPort ) restartRequired = true;
    }
    catch( Exception e ) {
      log.error( "Failed configuring remote port, error: " + e.getMessage() );
      result.put( "progressInfo", "clients port must be numeric value in range 1 - 65000" );
      result.put( "failed", true );
      req.getSession().setAttribute( "params", result );
      res.sendRedirect( resultView );
      return null;
    }
    
    // collect new values
    try {
      ReceiverVO receiver = (ReceiverVO) c.d().n().get( "XMLTCP" );
      int xmlTcpPort = Integer.parseInt( req.getParameter( "xmlTcpPort" ));
      // Accepts 1 to 65000 inclusive. Zero, negative values and 65001 or more are turned into
      // NumberFormatException, so they reach the same catch as non-numeric text.
      if( xmlTcpPort > 65000 || xmlTcpPort <= 0 ) throw new NumberFormatException();
      receiver.setPort( xmlTcpPort );
      // A present parameter, whatever its value, means enabled. A browser sends no field for an
      // unchecked checkbox, so unchecking disables the receiver.
      receiver.setEnabled( req.getParameter( "xmlTcpEnabled" ) != null );

      // If the XMLUDP value then fails validation, the XMLTCP receiver keeps the port and flag
      // already set above. For example, xmlTcpPort=5000 with xmlUdpPort=70000 leaves TCP at 5000
      // and shows the error page.
      receiver = (ReceiverVO) c.d().n().get( "XMLUDP" );
      int xmlUdpPort = Integer.parseInt( req.getParameter( "xmlUdpPort" ));
      if( xmlUdpPort > 65000 || xmlUdpPort <= 0 ) throw new NumberFormatException();
      receiver.setPort( xmlUdpPort );
      receiver.setEnabled( req.getParameter( "xmlUdpEnabled" ) != null );
    }
    catch( NumberFormatException e ) {
      log.error( "receiver port number is not valid" );
      result.put( "progressInfo", "application port must be numeric value in range 1 - 65000" );
      result.put( "failed", true );
      req.getSession().setAttribute( "params", result );
      res.sendRedirect( resultView );
      return null;
    }
    catch( Exception e ) {
      log.error( "Failed configuring receivers, error: " + e.getMessage() );
      result.put( "progressInfo", "Failed configuring receivers, error: " + e.getMessage() );
      result.put( "failed", true );
      req.getSession().setAttribute( "params", result );
      res.sendRedirect( resultView );
      return null;
    }

    // apply settings and restart hub
    try {
      // c.d().c() runs first. Then the current receiver map goes to hubManager.b and f.a() goes to
      // hubManager.a.
      c.d().c();
      
      hubManager.b( c.d().n() );
      hubManager.a( f.a() );
      
      log.info( "new connectivity settings applied successfully" );
    }
    catch( Exception e ) {
      result.put( "progressInfo", "Failed restarting hub, error: " + e.getMessage() );
      result.put( "failed", true );
      req.getSession().setAttribute( "params", result );
      res.sendRedirect( resultView );
      return null;
    }
    
    // message output at result-pane
    if( !restartRequired )
      result.put( "progressInfo", "Communication settings are applied successfully" );
    else
      result.put( "progressInfo", "Communication settings are applied successfully.<br>Please restart the server and re-login to continue." );
    result.put( "failed", false );
    
    req.getSession().setAttribute( "params", result );
    
    res.sendRedirect( resultView );
    
    // Returning null tells Spring the response was already handled by the redirect.
    return null;
  }
  
  public void setResultView( String resultView )
  {
    this.resultView = resultView;
  }
  
  public void setContinueView( String continueView )
  {
    this.continueView = continueView;
  }
}
