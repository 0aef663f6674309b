/*
 * Compares the running server's revision with the newest published one and redirects the browser
 * to a result page with a status message. getPublicRevision asks the update service over HTTP,
 * identifying itself with the license id. makeRevision uses getTagValue to turn the reply's tagged
 * fields into a Revision. The message, the failure flag and the continue view are stored in the
 * session under params before the redirect. Both SimpleDateFormat fields are touched only while
 * holding this controller's monitor, since SimpleDateFormat is not thread-safe.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.license.LicenseManager;
import com.braterio.logfaces.server.util.Revision;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * Check update controller.
 */
public class CheckUpdateController implements Controller {
    private String resultView;
    private String continueView;
    private SimpleDateFormat publicFormat = new SimpleDateFormat("dd MMM yyyy");
    private SimpleDateFormat localFormat = new SimpleDateFormat("ddMMyy");
    private Logger log = Logger.getLogger(this.getClass().getName());

    public ModelAndView handleRequest(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        log.info("user from " + request.getRemoteAddr() + " checks for updates");
        Map params = new HashMap();

        Revision publicRevision = getPublicRevision();
        Revision localRevision = Revision.getRevision();
        // The system property overrides the download page address used in both the failure message
        // and the update-available message.
        String url = System.getProperty("com.braterio.logfaces.url.downloads", "http://www.vendor.example/logfaces/web/download/index.php");
        // Null means the site could not be reached or its reply could not be turned into a
        // revision. The user is then pointed to the download page instead.
        if (publicRevision == null) {
            params.put("failed", true);
            params.put("progressInfo", "Unable to contact update site at this moment, please check for the <a target='new' href='" + url + "'>updates</a> manually.");
        } 
        else {
            int compare = publicRevision.compareTo(localRevision);
            // Zero or negative means the published revision is not newer than the local one, so
            // the server counts as up to date.
            if (compare <= 0) {
                params.put("failed", false);
                params.put("progressInfo", "Your server is up to date.");
            }
            else {
                String since;
                // Locks on this, the same monitor that the synchronized makeRevision holds,
                // because publicFormat is shared with it.
                synchronized (this) {
                    since = publicFormat.format(new Long(publicRevision.getDate()));
                }
                params.put("failed", false);
                params.put("progressInfo", "Version " + publicRevision.toShortString() + " (build #" + publicRevision.getBuild() + ") is available since " + since + ".<br>Please check our <a target='new' href='" + url + "'>download page</a> for binaries and instructions.");
            }
        }

        params.put("returnView", continueView);
        // Returning null after sendRedirect tells Spring the response is already handled. The
        // result page reads the model from the session.
        request.getSession().setAttribute("params", params);
        response.sendRedirect(resultView);
        return null;
    }
    
    private Revision getPublicRevision() {
        try {
            // The license id comes from the license's extra properties and is sent both as the
            // lfslic query parameter and in the From header.
            Properties props = (Properties) LicenseManager.getInstance().getLicenseContent().getExtra();
            String id = props.getProperty("id");
            String url = System.getProperty("com.braterio.logfaces.url.revision", "http://www.vendor.example/logfaces/web/includes/getrevision.php");
            URLConnection uc = new URL(url + "?lfslic=" + id).openConnection();
            // must have
            uc.setRequestProperty("User-agent", "logfaces");
            uc.setRequestProperty("From", id);
            
            // Reply lines are re-joined with the platform line separator. getTagValue searches the
            // whole text, so line breaks do not affect it.
            StringBuffer buffer = new StringBuffer();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(uc.getInputStream()))) {
            String inputLine;
            String nl = System.getProperty("line.separator");
            while ((inputLine = in.readLine()) != null) 
                buffer.append(inputLine + nl);
            in.close();
            }

            return makeRevision(buffer.toString());
        }
        catch (Exception ex) {
            // Any failure here, from the license lookup through the HTTP read to revision parsing,
            // is logged and yields null, which handleRequest reports as an unreachable site.
            log.error("getPublicRevision failed: " + ex.getMessage());
            return null;
        }
    }
    
    private synchronized Revision makeRevision(String revisionData) {
        String version = getTagValue(revisionData, "lfsversion");
        String build = getTagValue(revisionData, "lfsbuild");
        String date = getTagValue(revisionData, "lfsdate");
        // The published date, in dd MMM yyyy form, is reformatted to ddMMyy so the combined string
        // reads version.build.ddMMyy. If parsing fails, the stack trace is printed and the raw
        // text is kept.
        try {
            // convert public date format to local ddMMyy format
            date = localFormat.format(publicFormat.parse(date));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // A missing tag leaves its part as the text null in this string.
        String s = version + "." + build + "." + date;
        return Revision.parse(s);
    }

    /**
     * Returns the text between the first > after the first occurrence of the tag name and the next
     * <, or null if any of the three is absent. For <lfsbuild>123</lfsbuild> the tag is at index
     * 1, > at 9 and < at 13, which gives 123.
     */
    private String getTagValue(String data, String tag) {
        int tagPos = data.indexOf(tag);
        if (tagPos == -1)
            return null;
        int closePos = data.indexOf(">", tagPos);
        if (closePos == -1)
            return null;
        int endPos = data.indexOf("<", closePos);
        if (endPos == -1) 
            return null;
        return data.substring(closePos + 1, endPos);
    }

    public void setResultView(String resultView) {
        this.resultView = resultView;
    }
    
    public void setContinueView(String continueView) {
        this.continueView = continueView;
    }
}
