/*
 * Starts database maintenance in the background, following the same session hand-off as the clear
 * controller. The CommandDatabaseMaint is kept under 'command' for the progress page, its first
 * message is put into 'params', and the browser is redirected to progressView while the job runs.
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
 * Starts database maintenance task.
 * 
 */
public class DatabaseMaintController implements Controller
{
  private String resultView;
  private String progressView;
  
  /** base service log */
  private static Logger log = Logger.getLogger( DatabaseMaintController.class.getName() );
  
  public ModelAndView handleRequest( HttpServletRequest req, HttpServletResponse res ) throws Exception
  {
    log.info( "user from " + req.getRemoteAddr() + " runs database maintenance" );

    // resultView becomes the command's returnView, the page to show once the command is no longer
    // BUSY.
    Command cmd = new CommandDatabaseMaint( resultView );
    req.getSession().setAttribute( "command", cmd );
    
    Map<String,Object> params = new HashMap<String,Object>();
    params.put( "progressInfo", cmd.getProgressInfo() );
    
    // Returns at once; the job runs on the thread that Command.execute starts.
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
