/*
 * Runs a LogFacesPlugin over a list of log events as a background Eclipse job and shows what it
 * returned. The constructor keeps the plugin, events and argument map, and run passes all three to
 * handleEvents. The result's text is shown in a popup. Any exception is logged, shown in an error
 * dialog, and makes the job report CANCEL_STATUS instead of OK_STATUS.
 */
package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogFacesPlugin;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class RunPluginJob extends Job {

  private LogFacesPlugin plugin;
  private List<LogEvent> events;
  private Map<String,String> args;
  private static Logger log = LogManager.getLogger(RunPluginJob.class);

  public RunPluginJob(LogFacesPlugin plugin, List<LogEvent> events, Map<String,String> args) {
    super(String.format("Calling plugin '%s'", plugin.getName()));
    this.plugin = plugin;
    this.events = events;
    this.args = args;
  }

  protected IStatus run(IProgressMonitor monitor) {
    try {
      Object result = plugin.handleEvents(events, args);
      // A null result still gives a popup, with a fixed message in place of the result's text.
      Utils.displayPopup(plugin.getName(), result != null ? result.toString() : "empty response calling this plugin", false);
    }
    catch (Exception ex) {
      log.error(ex.getMessage(), ex);
      Utils.displayException(plugin.getName(), "Plugin call failed, click on 'Details' button to see the cause.", ex);
      return Status.CANCEL_STATUS;
    }

    return Status.OK_STATUS;
  }
}
