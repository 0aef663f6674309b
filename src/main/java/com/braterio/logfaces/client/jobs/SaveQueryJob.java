/*
 * Runs a stored query over the server connection and writes the streamed results to fileName as a
 * background job. run picks a worker by format: BinarySaver writes each LogEvent with Java
 * serialization, and TextQuerySaver writes through a log4j-type LogFile for both the XML and text
 * formats. Both workers fetch pages with queryBegin and queryNext until a null page or
 * cancellation, count records in fetchced, and call queryEnd in a finally block. run then reads
 * the worker's returnEx and fetchced on the same thread and passes the count and seconds to
 * finalize, which shows the completion dialog or opens the editor on the UI thread.
 */
package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.ReceiverType;
import com.braterio.logfaces.server.remoting.LfsRemote;
import com.braterio.logfaces.server.util.LogFile;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;

public class SaveQueryJob extends Job {

  private QueryVO query;
  private String fileName;
  private FORMAT format;
  private boolean launchEditor;

  /**
   * FORMAT_BINARY selects BinarySaver and the information-only completion dialog; the other two
   * values share the text path and the offer to open an editor.
   */
  public enum FORMAT {FORMAT_XML, FORMAT_TEXT, FORMAT_BINARY}

  public SaveQueryJob(QueryVO query, String fileName, FORMAT format, boolean launchEditor) {
    super("Saving '" + query.getName() + "' to file");
    this.query = query;
    this.fileName = fileName;
    this.format = format;
    this.launchEditor = launchEditor;
  }

  /**
   * The preference is split on whitespace, so an editor path containing spaces turns into several
   * arguments. With the empty default, the command list holds only the file name. The process is
   * started and not waited for.
   */
  private void launchExternalEditor() {
    IPreferencesService service = Platform.getPreferencesService();
    // The editor command comes from the lfs_text_editor preference, default empty, and the file
    // name is appended as one separate argument.
    String editor = service.getString("com.braterio.logfaces.client.plugin", "lfs_text_editor", "", null);

    try {
      StringTokenizer st = new StringTokenizer(editor);
      List<String> cmd = new ArrayList<String>();
      while (st.hasMoreTokens()) {
        cmd.add(st.nextToken());
      }
      cmd.add(fileName);
      Runtime.getRuntime().exec(cmd.toArray(new String[cmd.size()]));
    }
    catch (IOException e) {
      // An IOException from exec, such as a command that cannot be found, is reported only through
      // this popup.
      Utils.displayPopup("Text editor not found", "Failed to launch external text editor. Please specify it's full path in preferences.", true);
    }
  }

  /**
   * When launchEditor is true the editor opens without asking; the binary format never offers an
   * editor.
   */
  private void finalize(final long size, final long time) {
    Display.getDefault().asyncExec(new Runnable() {
      public void run() {
        if (format == FORMAT.FORMAT_BINARY) {
          String msg = "Results are exported into\n " + fileName + "\nThere are " + size + " records fetched in " + time + " sec";
          MessageDialog.openInformation(Application.getShell(), "Complete", msg);
        }
        else {
          if (!launchEditor) {
            String msg = "Results are saved in\n " + fileName + "\nThere are " + size + " records fetched in " + time + " sec.\n\nWould you like to open it in text editor?";
            if (MessageDialog.openQuestion(Application.getShell(), "Complete", msg)) {
              launchExternalEditor();
            }
          }
          else {
            launchExternalEditor();
          }
        }
      }
    });
  }

  protected IStatus run(IProgressMonitor monitor) {
    long startTime = System.currentTimeMillis();
    try {

      if (format == FORMAT.FORMAT_BINARY) {
        BinarySaver worker = null;
        worker = new BinarySaver();
        worker.run(monitor);

        // A query error is shown by popup and still returns OK_STATUS; only an exception escaping
        // the worker gives CANCEL_STATUS.
        if (worker.returnEx != null) {
          Utils.displayPopup("Query failed", worker.returnEx.getMessage(), true);
          return Status.OK_STATUS;
        }
        else if (monitor.isCanceled()) {
          return Status.OK_STATUS;
        }

        finalize(worker.fetchced, (System.currentTimeMillis() - startTime) / 1000);
      }
      else {
        TextQuerySaver worker = new TextQuerySaver();
        worker.run(monitor);

        if (worker.returnEx != null) {
          Utils.displayPopup("Query failed", worker.returnEx.getMessage(), true);
          return Status.OK_STATUS;
        }
        else if (monitor.isCanceled()) {
          return Status.OK_STATUS;
        }

        finalize(worker.fetchced, (System.currentTimeMillis() - startTime) / 1000);

      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return Status.CANCEL_STATUS;
    }

    return Status.OK_STATUS;
  }


  /**
   * Fields are package-visible so run can read the outcome after worker.run returns on the same
   * thread.
   */
  class TextQuerySaver implements IRunnableWithProgress {

    /**
     * Keeps the first exception from the query or from cleanup; a later cleanup failure does not
     * replace it.
     */
    Exception returnEx = null;
    /**
     * Running count of written records, also the figure shown in the completion message.
     */
    long fetchced = 0;

    public void run(IProgressMonitor monitor) throws InvocationTargetException {

      LfsRemote lfs = LfsConnector.getInstance().getConnection();

      // saving LFS file
      LogFile logFile = Utils.makeLogFile(ReceiverType.log4j, fileName);
      String sid = LfsConnector.getInstance().getSid();
      // The current millisecond time is the query id that ties queryBegin, queryNext and queryEnd
      // together for this session.
      String qid = "" + System.currentTimeMillis();

      // The progress total is the query limit, so the bar fills only if that many records arrive.
      monitor.beginTask("Retrieving data..", query.getLimit());

      try {

        long start = System.currentTimeMillis();

        List<LogEvent> results = lfs.queryBegin(sid, qid, query.toMap(), 500, -1);

        // A null first page is treated as no data, and the job returns before the log file is
        // initialized.
        if (results == null) {
          monitor.setCanceled(true);
          Utils.displayPopup(query.getName(), "There is no data", false);
          return;
        }

        logFile.initialize();

        do {
          logFile.write(results);

          fetchced += results.size();

          // For example, 1500 records after 3000 ms gives 1500*1000/3000 = 500 rec/sec;
          // Math.max(1, ...) prevents division by zero within the first millisecond.
          monitor.subTask("fetched: " + fetchced + " records, avg. speed: " +
                          fetchced * 1000 / Math.max(1, System.currentTimeMillis() - start) + " rec/sec");

          monitor.worked(results.size());

          // A null page ends the loop; cancellation is checked only after this fetch.
          results = lfs.queryNext(sid, qid);

        }
        while (!monitor.isCanceled() && results != null);

      }
      catch (Exception ex) {
        returnEx = ex;
        monitor.setCanceled(true);
      }
      finally {
        try {
          logFile.terminate();
          lfs.queryEnd(sid, qid);
        }
        catch (Exception e) {
          // Cleanup errors are recorded only when nothing failed earlier, so the first cause is
          // the one shown.
          if (returnEx == null) {
            returnEx = e;
          }
          monitor.setCanceled(true);
        }
      }
    }
  }

  /**
   * Uses the query name, not a timestamp, as the query id, and keeps one ObjectOutputStream open
   * for the whole result.
   */
  class BinarySaver implements IRunnableWithProgress {

    Exception returnEx = null;
    long fetchced = 0;

    public void run(IProgressMonitor monitor) throws InvocationTargetException {
      LfsRemote lfs = LfsConnector.getInstance().getConnection();
      String sid = LfsConnector.getInstance().getSid();

      String queryName = query.getName();
      ObjectOutputStream outputStream = null;

      monitor.beginTask("Retrieving data..", query.getLimit());

      try {

        long start = System.currentTimeMillis();

        // The file is opened for overwrite before queryBegin, so even the no-data case leaves a
        // file holding only the stream header.
        outputStream = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(fileName, false)));

        List<LogEvent> results = lfs.queryBegin(sid, queryName, query.toMap(), 500, -1);
        
        if (results == null) {
          monitor.setCanceled(true);
          Utils.displayPopup(query.getName(), "There is no data", false);
          return;
        }

        do {

          for (LogEvent event : results) {
            outputStream.writeObject(event);
          }

          outputStream.flush();
          // reset clears the stream's table of already written objects after each page, so events
          // from earlier pages are not kept reachable; shared objects are written again in later
          // pages.
          outputStream.reset();

          fetchced += results.size();

          monitor.subTask("fetched: " + fetchced + " records, avg. speed: " +
                          fetchced * 1000 / Math.max(1, System.currentTimeMillis() - start) + " rec/sec");

          monitor.worked(results.size());

          // Dropping the page before queryNext lets its events be collected while the next fetch
          // is waiting.
          results.clear();
          results = null;

          results = lfs.queryNext(sid, queryName);
          // A page fetched just before cancellation is dropped unwritten; the finally block still
          // ends the query.
          if (monitor.isCanceled()) {
            break;
          }

        }
        while (results != null);
      }
      catch (Exception ex) {
        returnEx = ex;
        monitor.setCanceled(true);
      }
      finally {
        // closeQuietly also flushes buffered data, ignores close errors and accepts null if the
        // stream was never created.
        IOUtils.closeQuietly(outputStream);
        try {
          lfs.queryEnd(sid, queryName);
        }
        catch (Exception e) {
          if (returnEx == null) {
            returnEx = e;
          }
          monitor.setCanceled(true);
        }
      }
    }
  }
}
