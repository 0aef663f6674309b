/*
 * Gathers a snapshot of server health for the admin status tab and passes it to the configured
 * view as one map named "params". Each request reads live values from process-wide singletons:
 * engine state, JVM memory and thread counts, client and appender connections, repository counts,
 * and event rates. Database details are filled in only when the database is initialized and the
 * engine is running. Otherwise the database keys get empty strings, so the view can render them
 * without checks.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.EngineService;
import com.braterio.logfaces.server.LogEventRouter;
import com.braterio.logfaces.server.ReceiverHub;
import com.braterio.logfaces.server.alerts.RepositoryPerspective;
import com.braterio.logfaces.server.config.LfsConstants;
import com.braterio.logfaces.server.cursor.DatabaseManager;
import com.braterio.logfaces.server.cursor.LogDatabase;
import com.braterio.logfaces.server.remoting.LfsService;
import com.braterio.logfaces.server.util.Revision;
import com.braterio.logfaces.server.util.Utils;

import java.io.File;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class StatusTabController implements Controller {

    private String successView;
    /**
     * Shared formatter for the event-rate figures; with zero fraction digits a rate of 12.7 is
     * shown as "13", and digit grouping follows the default locale, e.g. "1,234".
     */
    private NumberFormat nf = NumberFormat.getInstance();

    /**
     * The formatter's precision is fixed once here, so every request reuses the same settings.
     */
    public StatusTabController() {
        nf.setMaximumFractionDigits(0);
    }

    public ModelAndView handleRequest(HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse) {

        LogDatabase database = LogDatabase.getInstance();
        DatabaseManager dbManager = DatabaseManager.getInstance();
        Map params = new HashMap();
        params.put("version", Revision.getRevision().toString());
        params.put("jreVersion", System.getProperty("java.version"));
        params.put("status", EngineService.getInstance().isRunning());
        params.put("nofLastErrors", EngineService.getInstance().getLastErrors().size());
        // Bytes become whole megabytes by integer division, so 536870912 gives "512" and any
        // remainder below one megabyte is dropped.
        params.put("maxMemory", Long.toString(Runtime.getRuntime().maxMemory() / 1024 / 1024));
        params.put("totalMemory", Long.toString(Runtime.getRuntime().totalMemory() / 1024 / 1024));
        params.put("freeMemory", Long.toString(Runtime.getRuntime().freeMemory() / 1024 / 1024));
        params.put("nofThreads", Long.toString(Thread.activeCount()));
        params.put("nofClients", LfsService.getInstance().getClientsCounter());
        params.put("nofAppenders", ReceiverHub.getInstance().getConnectionCount());
        params.put("nofDomains", RepositoryPerspective.getInstance().countDomains());
        params.put("nofHosts", RepositoryPerspective.getInstance().countHosts());
        params.put("nofLoggers", RepositoryPerspective.getInstance().countLoggers());
        params.put("loadAvg", nf.format(LogEventRouter.getInstance().getEventRate()));
        params.put("loadMax", nf.format(LogEventRouter.getInstance().getMaxEventRate()));
        // Starts false so the view hides maintenance info unless the embedded-database branch
        // below sets it to true.
        params.put("maintRelevant", false);

        if (database.isInitialized() && EngineService.getInstance().isRunning()) {
            params.put("databaseOK", true);
            params.put("nofRecords", database.getDatabaseSize());
            // The next run of the maintenance job is shown only for an embedded database, and a
            // null result is shown as "not scheduled".
            Date nextFire = Utils.getJobNextFireTime("DatabaseMaintenance", "lfs");
            if (database.isEmbedded()) {
                // Size is measured on disk as the directory formed from the lfs.home system
                // property plus the database folder constant, then formatted into a readable unit;
                // an external database gets no size or maintenance time entry.
                params.put("databaseSize", FileUtils.byteCountToDisplaySize(FileUtils.sizeOfDirectory(new File(
                        System.getProperty("lfs.home") + LfsConstants.DB_DIR))));
                params.put("maintRelevant", true);
                params.put("maintTime", nextFire != null ? Utils.timeStamp(nextFire) : "not scheduled");
            }
            // Product and driver details are copied from the database manager's info map under the
            // same key names used in the model.
            params.put("databaseProductName", dbManager.getDatabaseInfo().get("databaseProductName"));
            params.put("driverVersion", dbManager.getDatabaseInfo().get("driverVersion"));
            params.put("driverName", dbManager.getDatabaseInfo().get("driverName"));
            params.put("databaseProductVersion", dbManager.getDatabaseInfo().get("databaseProductVersion"));
        } else {
            params.put("databaseOK", false);
            // These empty strings keep the keys present when the database is not available.
            params.put("maintTime", "");
            params.put("databaseSize", "");
            params.put("nofRecords", "");
        }
        return new ModelAndView(successView, "params", params);
    }

    /**
     * @param successView The successView to set.
     */
    public void setSuccessView(String successView) {
        this.successView = successView;
    }
}
