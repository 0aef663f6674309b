/*
 * Starts the database clear command and hands off to a progress page. The new CommandDatabaseClear
 * goes into the session under 'command' and its initial message into 'params'. It is then started
 * on its own thread, and the browser is redirected to progressView.
 */
package com.braterio.logfaces.server.admin;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * Starts task that clears database.
 * 
 */
public class DatabaseClearController implements Controller 
{
  private Logger log = Logger.getLogger( this.getClass().getName() );
  
  private String resultView;
  private String progressView;
  
  public ModelAndView handleRequest( HttpServletRequest req, HttpServletResponse res ) throws Exception
  {
    log.info( "user from " + req.getRemoteAddr() + " recreates database" );

    Command cmd = new CommandDatabaseClear( resultView );
    // Stored before execute(), so the progress page polls the same object the worker thread
    // updates. A later command replaces this attribute.
    req.getSession().setAttribute( "command", cmd );
    
    Map<String,Object> params = new HashMap<String,Object>();
    // Read before execute(), so this holds the constructor's stand-by message rather than a
    // result.
    params.put( "progressInfo", cmd.getProgressInfo() );
    
    cmd.execute();
    
    req.getSession().setAttribute( "params", params );
    res.sendRedirect( progressView );
    
    return null;
  }
  
  public void setResultView( String resultView )
  {
    this.resultView = resultView;
  }
  
  public void setProgressView( String progressView )
  {
    this.progressView = progressView;
  }
}
