/*
 * Builds the admin login page. The view named by loginView gets a 'params' map holding two
 * booleans, databaseEnabled and reportingEnabled, each the result of b.a().a() for the matching i
 * constant.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.l.b;
import com.braterio.logfaces.server.l.i;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * Admin console entry controller. Shows login page with credential fields.
 * 
 */
public class AdminController implements Controller
{
  /**
   * Set through setLoginView; handleRequest passes it unchanged as the view name.
   */
  private String loginView;
  
  public ModelAndView handleRequest( HttpServletRequest req, HttpServletResponse res )
  {
    // return login view with enabled features
    Map<String,Object> params = new HashMap<String,Object>();
    params.put( "databaseEnabled", b.a().a( i.DATABASE ));
    params.put( "reportingEnabled", b.a().a( i.REPORTING ));
    return new ModelAndView( loginView, "params", params );
  }
  
  public void setLoginView( String loginView )
  {
    this.loginView = loginView;
  }
}
