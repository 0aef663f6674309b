/*
 * Shows the database tab only when b.a().a(i.DATABASE) is true; otherwise it shows
 * notfeaturedView. The perspective settings are cached in the session so the update controller
 * edits the same object. The filters, the multi-day flag and the capacity converted to days go to
 * successView.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.c.c;
import com.braterio.logfaces.server.l.b;
import com.braterio.logfaces.server.l.i;
import com.braterio.logfaces.server.vo.PerspectiveSettingsVO;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * Show database task group panel.
 * 
 */
public class DatabaseTabController implements Controller 
{
  private String successView;
  private String notfeaturedView;
  
  public ModelAndView handleRequest( HttpServletRequest req, HttpServletResponse res ) 
  {
    if( !b.a().a( i.DATABASE ) ) {
      return new ModelAndView( notfeaturedView );
    }
    
    // get old values, kept in session
    PerspectiveSettingsVO settings = (PerspectiveSettingsVO)req.getSession().getAttribute( "perspectiveSettings" );
    // Only the first visit in a session fetches c.d().e(). Later visits, and
    // DatabaseUpdateController, reuse and change that same object.
    if( settings == null ) {
      settings = c.d().e();
      req.getSession().setAttribute( "perspectiveSettings", settings );
    }
    
    Map<String,Object> params = new HashMap<String,Object>();
    long capacity = c.d().f();
    
    params.put( "multiDayDatabase", b.a().a( i.MULTIDAY_DATABASE ) );
    params.put( "filters", settings.getFilters() );
    // capacity in days
    params.put( "capacity", capacity > 0 ? (capacity / 86400000L) : -1 );

    return new ModelAndView( successView, "params", params );
  }
  
  public void setSuccessView( String successView )
  {
    this.successView = successView;
  }
  
  public void setNotfeaturedView( String notfeaturedView )
  {
    this.notfeaturedView = notfeaturedView;
  }
}
