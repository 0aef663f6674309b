/*
 * Saves the results of a server-side query to a local file as a background Eclipse job, then
 * reports the outcome on the SWT UI thread. run picks one of two inner savers by format: binary
 * format streams serialized event objects, while XML and plain text go through a log4j file
 * appender. Both savers open a server query, pull batches with queryNext until it returns null,
 * and end the query in a finally block. Failures are stored in the saver's returnEx rather than
 * thrown, so run can tell an error apart from a cancel or a normal finish. Only after a normal
 * finish does finalize show the record count and, for text output, offer an external editor.
 */
package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.Utils;
import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.server.remoting.LfsRemote;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.FileAppender;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Query save job
 * 
 */
public class SaveQueryJob extends Job
{
    /**
     * FORMAT_XML and FORMAT_TEXT both go through TextQuerySaver and differ only in the appender
     * that Utils builds; FORMAT_BINARY uses BinarySaver and never offers the text editor.
     */
    public enum FORMAT{FORMAT_XML,FORMAT_TEXT,FORMAT_BINARY};
    
    /**
     * Parent shell for every dialog this job opens; the dialogs themselves are run through the
     * default Display.
     */
    private Shell shell;
    private QueryVO query;
    private String fileName;
    private FORMAT format;
    private boolean launchEditor;

    /**
     * Constructor
     * 
     * @param query
     * @param shell
     * @param fileName
     * @param format
     * @param launchEditor 
     */
    public SaveQueryJob(QueryVO query, Shell shell, String fileName, FORMAT format, boolean launchEditor)
    {
        // The job name is built from the query name, so query must not be null.
        super("Saving '" + query.getName() + "' to file");
        this.query = query;
        this.shell = shell;
        this.fileName = fileName;
        this.format = format;
        this.launchEditor = launchEditor;
    }

    /**
     * Display pop-up window
     * 
     * @param title - title
     * @param message - message
     * @param error - flag if this messages is an error
     */
    private void displayPopup(final String title, final String message, final boolean error)
    {
        // The job runs off the UI thread, and SWT widgets may only be touched on the display
        // thread, so the dialog is queued with asyncExec and this method returns without waiting.
        Display.getDefault().asyncExec(new Runnable()
        {
            public void run()
            {
                if (error == false)
                {
                    MessageDialog.openInformation(shell, title, message);
                }
                else
                {
                    MessageDialog.openError(shell, title, message);
                }
            }
        });
    }

    /**
     * Launch external text editor
     */
    private void launchExternalEditor()
    {
        // get text editor path
        String textEditor = Platform.getPreferencesService().getString("com.braterio.logfaces.client.plugin", "lfs_text_editor", "", null);

        // launch text editor
        try
        {
            // The command is the editor path from the plugin preferences and the file name, passed
            // as separate arguments.
            Runtime.getRuntime().exec(new String[] {textEditor, this.fileName});
        }
        catch (IOException e)
        {
            // Only an IOException from exec leads here, for example when the preference is empty
            // or does not point to an executable.
            this.displayPopup("Text editor not found", "Failed to launch external text editor. Please specify it's full path in preferences.", true);
        }
    }
    
    /**
     * Finalize
     * 
     * @param size - number of records fetched
     * @param time  - elapsed time in seconds
     */
    private void finalize(final long size, final long time)
    {
        // Named finalize but takes two arguments, so it is an ordinary private method called once
        // from run, not the no-argument Object.finalize hook.
        Display.getDefault().asyncExec(new Runnable()
        {
            public void run()
            {
                // Binary files are not readable text, so this case only reports the path, count
                // and time and returns without offering the editor.
                if (format == FORMAT.FORMAT_BINARY)
                {
                    String message = "Results are exported into\n " + fileName + "\nThere are " + size + " records fetched in " + time + " sec";
                    MessageDialog.openInformation(shell, "Complete", message);
                    return;
                }
                // When launchEditor is false the user is asked first; when it is true the editor
                // starts without a question.
                if (launchEditor == false)
                {
                    String message = "Results are saved in\n " + fileName + "\nThere are " + size + " records fetched in " + time + " sec.\n\n" +
                                    "Would you like to open it in text editor?";
                    boolean answer = MessageDialog.openQuestion(shell, "Complete", message);
                    
                    if (answer == false)
                    {
                        return;
                    }
                }
    
                // launch external editor
                launchExternalEditor();
            }
        });
    }

    /**
     * Run job
     */
    protected IStatus run(IProgressMonitor monitor)
    {
        // Elapsed time counts the whole save, and integer division by 1000 drops the remainder:
        // 2999 ms is reported as 2 sec.
        long startTime = System.currentTimeMillis();

        try
        {
            if (this.format == FORMAT.FORMAT_BINARY)
            {
                BinarySaver saver = new BinarySaver();
                saver.run(monitor);
                // Any failure inside the saver, including one while closing the file or ending the
                // server query, ends here as an error popup while the job still returns OK_STATUS.
                if (saver.returnEx != null)
                {
                    this.displayPopup("Query failed", saver.returnEx.getMessage(), true);
                    return Status.OK_STATUS;
                }

                // if canceled - return right away
                if (monitor.isCanceled())
                {
                    // A cancel by the user, or the "no data" path that sets the monitor canceled,
                    // leaves without the completion dialog.
                    return Status.OK_STATUS;
                }
                this.finalize(saver.fetchced, (System.currentTimeMillis() - startTime) / 1000);
                return Status.OK_STATUS;
            }

            TextQuerySaver saver = new TextQuerySaver();
            saver.run(monitor);
            if (saver.returnEx != null)
            {
                this.displayPopup("Query failed", saver.returnEx.getMessage(), true);
                return Status.OK_STATUS;
            }

            // if canceled - return right away
            if (monitor.isCanceled())
            {
                return Status.OK_STATUS;
            }
            this.finalize(saver.fetchced, (System.currentTimeMillis() - startTime) / 1000);
            return Status.OK_STATUS;
        }
        catch (Exception e)
        {
            // Only exceptions that escape a saver reach here, such as one thrown while building
            // the text appender, which happens outside that saver's try block.
            e.printStackTrace();
            return Status.CANCEL_STATUS;
        }
    }
    
    /**
     * Writes each LoggingEventVO with Java serialization into fileName, which is overwritten; the
     * file is created before the first fetch, so it exists even when there is no data.
     */
    class BinarySaver implements IRunnableWithProgress
    {
        Exception returnEx = null;
        /**
         * Running total of records written, read by run for the completion message.
         */
        long fetchced = 0;

        public void run(IProgressMonitor monitor) throws InvocationTargetException
        {
            LfsRemote remote = LfsConnector.getInstance().getConnection();
            String sid = LfsConnector.getInstance().getSid();
            String queryId = query.getName();
            // query.getSize() is the total work for the progress bar; each batch then reports its
            // own size as work done.
            monitor.beginTask("Retrieving data..", query.getSize());
            ObjectOutputStream s = null;
            try
            {
                long startTime = System.currentTimeMillis();
                s = new ObjectOutputStream( new BufferedOutputStream(new FileOutputStream(fileName, false)));

                // make remote call to server
                List events = remote.queryBegin(sid, queryId, query.toMap(), 500, -1);

                // check if we got any events
                if (events == null)
                {
                    // A null first batch is reported as "no data", and marking the monitor
                    // canceled makes run skip the completion dialog.
                    monitor.setCanceled(true);
                    displayPopup(query.getName(), "There is no data", false);
                    return;
                }

                // loop processing records
                while (events != null)
                {
                    // Append it to file
                    for (Iterator iterator = events.iterator(); iterator.hasNext();)
                    {
                        s.writeObject((LoggingEventVO)iterator.next());
                    }
                    s.flush();
                    // reset clears the stream's table of already written objects, so it does not
                    // keep a reference to every event for the whole file and each batch is written
                    // in full.
                    s.reset();
                    // Feeds the progress line: for example 1500 records after 3000 ms give 1500 *
                    // 1000 / 3000 = 500 rec/sec.
                    fetchced += events.size();

                    //monitor
                    monitor.subTask("fetched: " + fetchced + " records, avg. speed: " + fetchced * 1000 / (System.currentTimeMillis() - startTime) + " rec/sec");
                    monitor.worked(events.size());

                    events.clear();

                    // get next portion of data
                    events = remote.queryNext(sid, queryId);

                    // check if monitor canceled
                    if (monitor.isCanceled())
                    {
                        // Cancel is checked only after each batch is written and the next batch is
                        // fetched, so that fetched batch is dropped; the finally block still runs.
                        return;
                    }
                }
            }
            catch (Exception e)
            {
                // The error is kept for run to show, and setting canceled keeps the completion
                // dialog from appearing.
                returnEx = e;
                monitor.setCanceled(true);
            }
            finally
            {
                // Runs after a normal end, a cancel or an error: it closes the file and then ends
                // the query on the server, and an error here replaces any earlier returnEx.
                try
                {
                    if (s != null)
                    {
                        s.close();
                    }
                    remote.queryEnd(sid, queryId);
                }
                catch (Exception e)
                {
                    returnEx = e;
                    monitor.setCanceled(true);
                }
           }
        }
    }
    
    /**
     * Writes each event through a log4j FileAppender after converting it with toLoggingEvent, so
     * the file's layout comes from the appender Utils builds.
     */
    class TextQuerySaver implements IRunnableWithProgress
    {
        Exception returnEx = null;
        long fetchced = 0;

        public void run(IProgressMonitor monitor) throws InvocationTargetException
        {
            LfsRemote remote = LfsConnector.getInstance().getConnection();
            String sid = LfsConnector.getInstance().getSid();
            // The query id is the current time in milliseconds as a string, not the query name
            // used by BinarySaver.
            String queryId = System.currentTimeMillis() + "";
            monitor.beginTask("Retrieving data..", query.getSize());

            // Create file appender
            FileAppender appender = null;
            // The appender is created before the try block, so an exception from Utils skips the
            // finally and escapes to the catch in SaveQueryJob.run.
            if (format == FORMAT.FORMAT_XML)
            {
               appender = Utils.makeXMLFileAppender(fileName);
            }
            else
            {
               appender = Utils.makeFileAppender(query.getTimeZone(), fileName);
            }

            try
            {
                long startTime = System.currentTimeMillis();

                // make remote call to server
                List events = remote.queryBegin(sid, queryId, query.toMap(), 500, -1);

                // check if we got any events
                if (events == null)
                {
                    monitor.setCanceled(true);
                    displayPopup(query.getName(), "There is no data", false);
                    return;
                }

                // loop processing records
                while (events != null)
                {
                    // Append it to file
                    for (int i = 0; i < events.size(); i++)
                    {
                        // Events are appended one at a time in the order the server returned them.
                        appender.append(((LoggingEventVO)events.get(i)).toLoggingEvent());
                    }
                    fetchced += events.size();

                    //monitor
                    monitor.subTask("fetched: " + fetchced + " records, avg. speed: " + fetchced * 1000 / (System.currentTimeMillis() - startTime) + " rec/sec");
                    monitor.worked(events.size());

                    // get next portion of data
                    events = remote.queryNext(sid, queryId);

                    // check if monitor canceled
                    if (monitor.isCanceled())
                    {
                        // Same cancel point as in BinarySaver: the finally block still closes the
                        // appender and ends the query.
                        return;
                    }
                }
            }
            catch (Exception e)
            {
                // Stored for run to show; setting canceled keeps the completion dialog from
                // appearing.
                returnEx = e;
                monitor.setCanceled(true);
            }
            finally
            {
                try
                {
                    // The appender is closed before the server query is ended; if close throws,
                    // the error goes to returnEx.
                    appender.close();
                    remote.queryEnd(sid, queryId);
                }
                catch (Exception e)
                {
                    returnEx = e;
                    monitor.setCanceled(true);
                }
           }
        }
    }    
}
