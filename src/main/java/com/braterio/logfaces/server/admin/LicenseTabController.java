/*
 * Shows and installs the license for a session-scoped admin controller. render reads the license
 * content and manager limits into a "params" map, filling every key with empty strings when no
 * license is installed. install takes a multipart upload, stores a Result in the session and
 * redirects to "result". Any failure is rethrown unchecked so that handleError records an error
 * Result and redirects the same way.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.admin.models.MenuModel;
import com.braterio.logfaces.server.admin.models.PageType;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.EngineManager;
import com.braterio.logfaces.server.license.LicenseManager;

import de.schlichtherle.license.LicenseContent;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.fileupload2.core.DiskFileItem;
import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.jakarta.JakartaServletDiskFileUpload;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * License tab controller for Spring.
 */
@Controller
@Scope("session")
@RequestMapping("")
public class LicenseTabController
    {
    private Logger log = LogManager.getLogger( getClass().getName() );

    @RequestMapping(value = "/licenseTab", method = RequestMethod.GET)
    public ModelAndView render( HttpServletRequest request, HttpServletResponse response )
        {
        LicenseManager manager = LicenseManager.getInstance();
        LicenseContent content = manager.getLicenseContent();

        Map map = new HashMap();
        map.put( "menu", MenuModel.build( PageType.license ) );

        if( content != null )
            {
            // A new formatter is created on each call, so no SimpleDateFormat instance is shared
            // between requests.
            SimpleDateFormat format = new SimpleDateFormat( "dd-MMM-yyyy" );

            map.put( "licenseHolder", content.getHolder() );
            // A null end date means the license has no expiry and is shown as "unlimited".
            map.put( "validUntil", content.getNotAfter() == null ? "unlimited" : format.format( content.getNotAfter() ) );
            map.put( "validSince", format.format( content.getIssued() ) );

            // The license's extra data must be a Properties object; any other type throws
            // ClassCastException here.
            map.put( "licenseType", ( (Properties) content.getExtra() ).getProperty( "licenseType" ) );
            // Integer.MAX_VALUE is the manager's value for no limit, so it displays as
            // "unlimited"; other values show as numbers, and the inflow limit is shown in MB.
            map.put( "nofApplications", manager.getMaxApplications() == Integer.MAX_VALUE ?
                "unlimited" : manager.getMaxApplications() + "" );
            map.put( "nofClients", manager.getMaxClients() == Integer.MAX_VALUE ?
                "unlimited" : manager.getMaxClients() + "" );
            map.put( "inflow", manager.getMaxUsers() == Integer.MAX_VALUE ?
                "unlimited" : String.format( "%d MB", manager.getMaxUsers() ) );

            String id = ( (Properties) content.getExtra() ).getProperty( "id" );
            // A license without an "id" property shows "-".
            map.put( "licenseID", id == null ? "-" : id );

            // Only OK, WARN and EXPIRED set the support message; any other status leaves
            // "maintPeriod" out of the map.
            switch( manager.getLicenseStatus() )
            {
            case OK:
                map.put( "maintPeriod", String.format( "<font color='green'>support for this license will end on %s</font>",
                    format.format( manager.getMaintenanceDate() ) ) );
                break;

            case WARN:
                map.put( "maintPeriod", String.format( "<span class='blinkwarn'>support for this license expires on %s</span> " +
                        "<a target='new' href='%s'>Click here to make an enquiry</a>",
                    format.format( manager.getMaintenanceDate() ),
                    System.getProperty( "com.braterio.logfaces.url.support",
                        "https://helpdesk.example/servicedesk/customer/portals" ) ) );
                break;

            case EXPIRED:
                map.put( "maintPeriod", String.format(
                    "<font color='red'>support for this license is expired on %s</font> " +
                        "<a target='new' href='%s'>Click here to make an enquiry</a>",
                    format.format( manager.getMaintenanceDate() ),
                    System.getProperty( "com.braterio.logfaces.url.support",
                        "https://helpdesk.example/servicedesk/customer/portals" ) ) );
                break;

            default:
                break;
            }

            }
        else
            {
            // Without a license, every key the view reads is still set, to empty strings, except
            // the type, which says no license.
            map.put( "licenseType", "no license" );
            map.put( "licenseID", "" );
            map.put( "licenseHolder", "" );
            map.put( "validUntil", "" );
            map.put( "validSince", "" );
            map.put( "maintPeriod", "" );

            map.put( "nofApplications", "" );
            map.put( "nofClients", "" );
            map.put( "inflow", "" );
            }

        return new ModelAndView( "license", "params", map );
        }

    @RequestMapping(value = "/licenseInstall", method = RequestMethod.POST)
    public void install( HttpServletRequest request, HttpServletResponse response )
        {
        try
            {
            // Read-only instances are rejected before the upload is parsed; that exception also
            // reaches handleError, which reports the immutable message.
            if( ConfigManager.isReadOnly() )
                throw new Exception( "This server instance is immutable" );

            request.getSession().setAttribute( "licenseInstallMessage", null );

            // Uploaded parts are written through a factory rooted in the environment's temp
            // directory.
            DiskFileItemFactory factory = DiskFileItemFactory.builder().setPath( EnvironmentPaths.getTempDir() ).get();
            JakartaServletDiskFileUpload upload = new JakartaServletDiskFileUpload( factory );
            List<DiskFileItem> items = upload.parseRequest( request );
            // Only the first uploaded part is used; an upload with no parts makes next() throw
            // NoSuchElementException, which ends up in handleError.
            DiskFileItem item = items.iterator().next();

            if( item == null )
                throw new Exception( "invalid content" );

            byte[] data = item.get();
            // Empty file content is rejected before it reaches the license manager.
            if( data == null || data.length == 0 )
                throw new Exception( "invalid content" );

            LicenseManager.getInstance().installLicenseData( data );
            log.info( "new license installed successfully" );

            Result r = new Result();
            r.addLink( "licenseTab", "Continue" );
            request.getSession().setAttribute( "result", r );

            // The info text adds a start-the-engine hint only when the engine is not running.
            r.setInfo( "License is installed successfully, thank you for using logFaces!" +
                ( EngineManager.getInstance().isRunning() ? "" : "<br>Please start the engine from status tab." ) );

            // "result" is a relative redirect to the page that displays the Result stored in the
            // session.
            response.sendRedirect( "result" );
            }
        catch( Throwable t )
            {
            // Catching Throwable and rethrowing it unchanged keeps the original exception type for
            // the exception handler without a throws clause.
            throw sneakyThrow( t );
            }
        }

    /**
     * Every failure produces the same generic message: the immutable notice on read-only
     * instances, otherwise "This license is invalid"; the real cause appears only in the log.
     */
    @ExceptionHandler(Exception.class)
    public ModelAndView handleError( HttpServletRequest req, HttpServletResponse response, Exception ex )
        {
        log.error( ex.getMessage(), ex );

        Result r = new Result();
        r.addLink( "licenseTab", "Continue" );
        r.setError( ConfigManager.isReadOnly() ? "This server instance is immutable" : "This license is invalid" );
        req.getSession().setAttribute( "result", r );

        try
            {
            // An IOException from the redirect is ignored, and null is returned because the
            // response has already been handled by the redirect.
            response.sendRedirect( "result" );
            }
        catch( IOException e )
            {
            // nop
            }

        return null;
        }

    // rethrows any throwable without declaring it, so the exception handler receives it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
        {
        // Because of type erasure, the cast to T does nothing at run time, so the original
        // throwable propagates as is, and the RuntimeException return type lets callers write it
        // as a throw statement.
        throw (T) thrown;
        }
    }
