/*
 * Session-scoped REST controller under /api/server reporting license and version facts, engine
 * status with JVM memory figures, and a health check. Each handler reads singletons directly and
 * returns a map or response entity that Spring serializes. Exceptions thrown by these handlers
 * become a 500 response carrying the error message.
 */
package com.braterio.logfaces.server.api;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.EngineManager;
import com.braterio.logfaces.server.core.EngineState;
import com.braterio.logfaces.server.database.Database;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.license.LicenseManager;
import com.braterio.logfaces.server.util.Revision;

import de.schlichtherle.license.LicenseContent;

import java.text.SimpleDateFormat;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@Scope("session")
@RequestMapping("/api/server")
public class ServerController {
  
  private Logger log = LogManager.getLogger(getClass());
  
  @ResponseBody
  @RequestMapping(value = "/about", method = RequestMethod.GET)
  public Object about() {
    Database ds = DatabaseManager.getInstance().getDatabase();
    
    DBObject m = new BasicDBObject();
    
    LicenseManager ls = LicenseManager.getInstance();
    LicenseContent lc = ls.getLicenseContent();
    // Day, abbreviated month name and four-digit year, used for both license dates.
    SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
    m.put("licenseType", ls.getLicenseType());
    m.put("licenseHolder", lc.getHolder().getName());
    // The license's extra data is read as Properties to get the license id.
    Properties props = (Properties) lc.getExtra();
    m.put("licenseID", props.getProperty("id"));
    m.put("licenseIssueDate", sdf.format(lc.getIssued()));
    m.put("licenseMaintPlanCoverage", sdf.format(ls.getMaintenanceDate()));
    
    m.put("serverVersion", Revision.getRevision().toString());
    m.put("osVersion", String.format("%s (%s), %s", System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch")));
    m.put("javaVersion", System.getProperty("java.version"));
    // Database properties are passed through as reported by the database.
    m.put("dbInfo", ds.getProperties());
    return m;
  }
  
  @ResponseBody
  @RequestMapping(value = "/state", method = RequestMethod.GET)
  public Object status() {
    EngineManager engine = EngineManager.getInstance();
    DBObject rs = engine.getStatus();
    rs.put("uptime", engine.getUptime());
    // Byte counts from the JVM: the heap ceiling, the heap currently reserved, and the unused part
    // of that reserve.
    rs.put("maxMemory", Runtime.getRuntime().maxMemory());
    rs.put("totalMemory", Runtime.getRuntime().totalMemory());
    rs.put("freeMemory", Runtime.getRuntime().freeMemory());
    return rs;
  }

  
  /**
   * Checks the engine health status.
   */
  @ResponseBody
  @RequestMapping(value = "/health", method = RequestMethod.GET)
  public Object health() {
    EngineManager engine = EngineManager.getInstance();
    EngineState ss = engine.getState();
    // Body is the state name; the status is 200 only while the engine is running and 503
    // otherwise.
    return new ResponseEntity(ss.name(), engine.isRunning() ? HttpStatus.OK : HttpStatus.SERVICE_UNAVAILABLE);
  }
  
  @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
  @ExceptionHandler(Exception.class)
  public @ResponseBody Object exceptionHandler(Exception e) {
    // Logged with its stack trace before the message is returned to the client.
    log.error(e.getMessage(), e);
    DBObject result = new BasicDBObject();
    result.put("error", e.getMessage());
    return result;
  }
  
}
