/*
 * Writes the submitted database form back into the filter objects held in the session, then calls
 * c.d() with the capacity string and the settings, and finally c.d().c(). There is no catch here,
 * so any exception leaves handleRequest before the result page is set up.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.c.c;
import com.braterio.logfaces.server.vo.FilterEntryVO;
import com.braterio.logfaces.server.vo.PerspectiveSettingsVO;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * Database settings update controller.
 * 
 */
public class DatabaseUpdateController implements Controller 
{
  private String resultView;
  
  /** use this in page with "continue" button (one capable to exit to main) */
  private String continueView;
  
  private Logger log = Logger.getLogger( this.getClass().getName() );
  
  public ModelAndView handleRequest( HttpServletRequest req, HttpServletResponse res ) throws Exception
  {
    log.info( "user from " + req.getRemoteAddr() + " updates database capacity/filters" );
    
    Map<String,Object> result = new HashMap<String,Object>();
    
    // get old values, kept in session
    PerspectiveSettingsVO settings = (PerspectiveSettingsVO)req.getSession().getAttribute( "perspectiveSettings" );
    
    // collect new values
    FilterEntryVO[] filters = settings.getFilters();
    // Form fields are indexed to match the filter array, for example filterType.0 and
    // filterSeverity.0 for filters[0]. The session must already hold 'perspectiveSettings' from
    // DatabaseTabController, and each filterType.i must be present; otherwise a
    // NullPointerException is thrown.
    for( int i=0; i< filters.length; i++ ) {
      String typeStr = req.getParameter( "filterType." + i );
      String serverityStr = req.getParameter( "filterSeverity." + i );
      String domainStr = req.getParameter( "filterDomains." + i );
      String loggerStr = req.getParameter( "filterLoggers." + i );

      // Any type value starting with 'EX' sets the excluder flag; any other value clears it.
      filters[ i ].setExcluder( typeStr.startsWith( "EX" ) );
      // Level.toLevel falls back to DEBUG for an unknown or missing name, so a bad severity is
      // stored as 10000 rather than failing.
      filters[ i ].setSeverity( Level.toLevel( serverityStr ).toInt() );
      filters[ i ].setApplication( domainStr );
      filters[ i ].setLogger( loggerStr );
    }
    
    c config = c.d();

    // set capacity and filters, then apply
    config.a( req.getParameter( "capacity" ) );
    
    // The filters were changed in place, so this passes the same session object that the loop
    // above edited.
    config.a( settings );

    // Runs last, after both the capacity and the settings have been set.
    config.c();
    
    result.put( "progressInfo", "Database settings are successfully applied." );
    result.put( "failed", false );
    result.put( "returnView", continueView );
    
    req.getSession().setAttribute( "params", result );
    
    res.sendRedirect( resultView );
    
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
