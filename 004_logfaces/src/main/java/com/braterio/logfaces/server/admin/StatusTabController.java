/*
 * Gathers server status values into one map and hands it to the configured Spring MVC view under
 * the model name "params". Runtime figures come straight from the JVM, and counts come from the
 * client and engine singletons. Database fields take one of three shapes. Real values appear only
 * when both engine.p() and a_2.a().d() are true, and engine.g() then decides whether maintenance
 * time and disk size are shown or replaced by "-".
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.a.e;
import com.braterio.logfaces.server.a_2;
import com.braterio.logfaces.server.remoting.LfsService;
import com.braterio.logfaces.server.util.Utils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * Collects server status information for the status view
 * 
 * Spring controller, MVC
 */
public class StatusTabController implements Controller {

	/**
	 * The view to render the result
	 */
	private String successView;
	
	
	/**
	 * Do real work
	 */
	public ModelAndView handleRequest(HttpServletRequest pHttpServletRequest, HttpServletResponse pHttpServletResponse) {
		
		e engine = e.a();
		
		// collect server status values
		Map params = new HashMap();
		
		params.put("version", Utils.getRevision());
		params.put("jreVersion", System.getProperty("java.version"));
		params.put("status", a_2.a().d());
		
		// Integer division truncates to whole megabytes, so 1572863 bytes reports as "1" and
		// 536870912 as "512".
		params.put("maxMemory", Long.toString(Runtime.getRuntime().maxMemory() / 1024 / 1024));
		params.put("totalMemory", Long.toString(Runtime.getRuntime().totalMemory() / 1024 / 1024));
		params.put("freeMemory", Long.toString(Runtime.getRuntime().freeMemory() / 1024 / 1024));
		params.put("nofThreads", Long.toString(Thread.activeCount()));
		
		params.put("nofClients", LfsService.getInstance().getClientsCounter());
		params.put("nofDomains", com.braterio.logfaces.server.b.e.f().j());
		params.put("nofHosts", com.braterio.logfaces.server.b.e.f().k());
		params.put("nofLoggers", com.braterio.logfaces.server.b.e.f().l());
		
		params.put("serverTime", Utils.timeStamp(System.currentTimeMillis()));
		
		params.put("databaseDialect", engine.h());
		// The same a_2.a().d() value stored under "status" also gates this branch.
		if (engine.p() && a_2.a().d()) {
			params.put("databaseOK", true);
			params.put("maintRelevant", true);
			params.put("nofRecords", engine.n());
			if (engine.g()) {
				Date nmt = Utils.getJobNextFireTime("DatabaseMaintenance", "lfs");
				// Takes the next fire time of the "DatabaseMaintenance" job in group "lfs", or
				// "not scheduled" when none is returned.
				params.put("maintTime", (nmt != null	? Utils.timeStamp(nmt) : "not scheduled"));
				// Sums the bytes under the db folder of the lfs.home property, and
				// byteCountToDisplaySize rounds down, so 1536000 bytes shows as "1 MB".
				params.put("databaseSize", FileUtils.byteCountToDisplaySize(FileUtils.sizeOfDirectory(new File(System.getProperty("lfs.home") + "/db"))));
			}
			else {
				params.put("maintTime", "-");
				params.put("databaseSize", "-");
			}
		}
		else {
			// Empty placeholders keep every database key that the other branch sets present in the
			// map.
			params.put("databaseOK", false);
			params.put("maintRelevant", false);
			params.put("maintTime", "");
			params.put("databaseSize", "");
			params.put("nofRecords", "");
		}

		return new ModelAndView(successView, "params", params);
	}


	public void setSuccessView(String successView) {
		this.successView = successView;
	}
}
