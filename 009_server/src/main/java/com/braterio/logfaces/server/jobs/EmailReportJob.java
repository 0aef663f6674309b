/*
 * Runs a configured email report. The job data map supplies recipients, a time window in hours,
 * optional filters and a layout pattern. Matching stored events are written through a file
 * appender into a per-job temp file, and that file, zipped when large, is emailed with its first
 * 100 lines in the body. Calls share instance state, so initAndValidate must run before
 * fetchDataToFile, sendReport and cleanup, which read the paths and size limit it sets. execute is
 * the scheduled path and swallows errors, while the two test methods either return the file path
 * or throw.
 */
package com.braterio.logfaces.server.jobs;

import com.braterio.logfaces.server.EngineService;
import com.braterio.logfaces.server.config.LfsEnvironment;
import com.braterio.logfaces.server.config.ServerConfig;
import com.braterio.logfaces.server.cursor.EventExporter;
import com.braterio.logfaces.server.util.ErrorType;
import com.braterio.logfaces.server.util.Utils;
import com.braterio.logfaces.server.vo.EmailReportEntryVO;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.MultiPartEmail;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.SimpleTrigger;
import org.quartz.impl.calendar.BaseCalendar;
import org.quartz.spi.TriggerFiredBundle;
import org.springframework.util.StringUtils;

/**
 * Executes email reporting jobs
 */
public class EmailReportJob implements Job
{
    private Logger log = Logger.getLogger(getClass().getName());
    /**
     * Per-job working directory under the environment temp directory; set by initAndValidate and
     * removed, with everything in it, by cleanup.
     */
    private File tempDir;
    /**
     * Plain-text report written by fetchDataToFile; it is also the source of the body preview even
     * when a zip is attached.
     */
    private File outfile;
    /**
     * Compressed copy, created only when outfile exceeds zipLimit.
     */
    private File zipfile;
    /**
     * Multiplied by 1024 and compared with the file size in bytes, so 100 means 102400 bytes. It
     * is replaced when the job supplies zipLimit and otherwise keeps whatever value this instance
     * already had.
     */
    private int zipLimit = 100; //in KB, 100KB by default

    /**
     * Executes this job.
     * <p/>
     * Fetches data across a time period, formats them according to
     * PatternLayout parameter, dumps them to a file, attaches file to the email,
     * sends email, deletes file.
     *
     * @param context job execution context
     */
    public void execute(JobExecutionContext context)
    {
        final String fullName = context.getJobDetail().getFullName();

        //check if the job is enabled
        boolean isEnabled = false;

        final JobDataMap dataMap = context.getJobDetail().getJobDataMap();

        if (dataMap.get("enabled") != null)
        {
            // Only a String equal to true, in any letter case, enables the job. A missing key or
            // any other text leaves it disabled, and the run ends without logging.
            isEnabled = Boolean.parseBoolean(((String) dataMap.get("enabled")));
        }

        if (!isEnabled)
        {
            return;
        }

        log.info("report [" + fullName + "] fired");

        try
        {
            //just for debugging
            dump(context);

            //1. validate and extract job parameters
            initAndValidate(context);


            //2. fetch LogEvents and write them to the file
            final int rows = fetchDataToFile(context);

            //3. send if any rows are returned
            if (rows > 0)
            {
                // Sending happens only when at least one event was exported.
                sendReport(context);
            }
            else
            {
                log.info("report [" + fullName + "] is empty, nothing to send");
            }
        }
        catch (Exception e)
        {
            log.error("failed to execute job [" + fullName + "]", e);
            // Errors are recorded and logged but not rethrown, so the scheduler sees a normal
            // completion; the finally block still removes the temp directory.
            EngineService.getInstance().addLastError(ErrorType.JOB_FAILED_MAIL);
        }
        finally
        {
            //4. do cleanup
            cleanup();
        }
    }

    /**
     * Testing of the report to the given file by full name.
     *
     * @param context execution context
     * @return full path of the file with the test report
     */
    public String test(JobExecutionContext context)
    {
        log.debug(context.getJobDetail().getFullName() + " fired");

        //check if the job is enabled
        boolean isEnabled = false;

        final JobDataMap dataMap = context.getJobDetail().getJobDataMap();

        if (dataMap.get("enabled") != null)
        {
            isEnabled = Boolean.parseBoolean(((String) dataMap.get("enabled")));
        }

        if (!isEnabled)
        {
            log.debug(context.getJobDetail().getFullName() + " is disabled, ignroing");
            return null;
        }

        try
        {
            dump(context);

            initAndValidate(context);

            final int rows = fetchDataToFile(context);

            if (rows > 0)
            {
                // No cleanup runs on this path, so the returned file stays on disk for the caller.
                // An empty result or a disabled job yields null.
                return outfile.getPath();
            }
        }
        catch (Exception e)
        {
            log.error("job failed", e);
            // Unlike execute, failures reach the caller. The called methods declare no checked
            // exceptions, so this rethrow needs no throws clause.
            throw e;
        }

        log.debug(context.getJobDetail().getFullName() + " complete");
        return null;
    }

    /**
     * Runs the report described by the given EmailReportEntryVO instance
     * , sending it to the recipients, as configured.
     * If anything goes wrong, throws exception.
     *
     * @param vo report to generate and test
     */
    public void test(EmailReportEntryVO vo)
    {
        try
        {
            // A synthetic fired bundle wraps the report's job detail with a blank trigger, an
            // empty calendar and epoch dates, only so that a context can be built and passed
            // through the same steps execute uses. The enabled flag is not checked on this path.
            TriggerFiredBundle bundle = new TriggerFiredBundle(vo.getBundle().getJobDetail(),
                                                               new SimpleTrigger(), new BaseCalendar(), false, new Date(0), new Date(0),
                                                               new Date(0), new Date(0));
            JobExecutionContext context = new JobExecutionContext(EngineService.getInstance().getScheduler(), bundle, this);

            final String fullName = context.getJobDetail().getFullName();

            log.info("testing [" + fullName + "]");

            try
            {
                //just for debugging
                dump(context);

                //1. validate and extract job parameters
                initAndValidate(context);

                //2. fetch LogEvents and write them to the file

                final int rows = fetchDataToFile(context);

                //3. send if any rows are returned
                if (rows > 0)
                {
                    sendReport(context);
                }
                else
                {
                    // An empty result is turned into a failure, so the caller learns that nothing
                    // was sent.
                    throw new Exception("report [" + fullName + "] is empty, nothing to send");
                }
            }
            catch (Exception e)
            {
                log.info("test failed [" + fullName + "]", e);
                throw e;
            }
            finally
            {
                //4. do cleanup
                cleanup();
            }
        }
        catch (Throwable t)
        {
            // Checked exceptions from building the context, validating or sending are rethrown
            // unchanged without a throws clause.
            throw sneakyThrow(t);
        }

    }

    /**
     * Logs all job's parameters at debug level if enabled
     *
     * @param context execution context
     */
    protected void dump(JobExecutionContext context)
    {
        if (!log.isDebugEnabled())
        {
            return;
        }

        final JobDataMap dataMap = context.getJobDetail().getJobDataMap();
        StringBuffer dump = new StringBuffer();
        dump.append("parameters dump");

        for(Iterator iter = dataMap.keySet().iterator(); iter.hasNext();)
        {
            String key = (String) iter.next();
            // Every key and value is logged, recipient lists included, whenever debug logging is
            // on.
            dump.append("; " + key + " = " + dataMap.get(key));
        }
        log.debug(dump.toString());
    }

    /**
     * Validates job configuration parameters.
     * <p/>
     * Throws a RuntimeException if there is a problem.
     *
     * @param context execution context
     */
    protected void initAndValidate(JobExecutionContext context)
    {
        final JobDataMap dataMap = context.getJobDetail().getJobDataMap();

        if (dataMap.get("mailTo") == null)
        {
            throw new IllegalArgumentException("missing 'mailTo' parameter");
        }

        if (dataMap.get("sizeInHours") == null)
        {
            throw new IllegalArgumentException("missing 'sizeInHours' parameter");
        }

        // These two checks read the global server configuration, not the job data, so every report
        // stops here until mail is configured.
        if (ServerConfig.getInstance().getEmailServer().length() == 0)
        {
            throw new IllegalArgumentException("email server is not set");
        }

        if (ServerConfig.getInstance().getEmailAccount().length() == 0)
        {
            throw new IllegalArgumentException("email account is not set");
        }

        String zlimit = dataMap.getString("zipLimit");

        if(zlimit != null)
        {
            try
            {
                // A non-numeric value such as 1.5 or 100KB is rejected rather than falling back to
                // the current limit.
                zipLimit = Integer.parseInt(zlimit);
            }
            catch(Exception e)
            {
                throw new IllegalArgumentException("zipLimit must be whole numeric value");
            }
        }

        String fullName = context.getJobDetail().getFullName();
        // Paths are keyed by the job full name. For full name reports.daily, the files are
        // reports.daily.log and reports.daily.zip inside a reports.daily directory under the temp
        // directory.
        tempDir = new File(LfsEnvironment.getTempDir() + File.separator + fullName);
        outfile = new File(tempDir.getPath() + File.separator + fullName + ".log");
        zipfile = new File(tempDir.getPath() + File.separator + fullName + ".zip");
        // tempDir is assigned before the directory is created, so cleanup still tries to remove it
        // if creation fails.
        try
        {
            FileUtils.forceMkdir(tempDir);
        }
        catch(IOException e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * Converts job parameters to query parameter map for reporting
     * query.
     *
     * @param context execution context
     * @return query parameters map
     */
    protected Map constructQueryParams(JobExecutionContext context)
    {

        final JobDataMap dataMap = context.getJobDetail().getJobDataMap();
        final Map queryParams = new TreeMap();
        // Hours may be fractional: 1.5 becomes 1.5 times 3,600,000, which is 5,400,000 ms,
        // truncated to a long.
        final long sizeInMillis = (long) (Double.parseDouble((String) dataMap.get("sizeInHours")) * 3.6E06);

        //time box ends now
        queryParams.put("fromTime", new Long(System.currentTimeMillis() - sizeInMillis));
        // toTime comes from a second clock read, so the window can be a few milliseconds longer
        // than sizeInHours.
        queryParams.put("toTime", new Long(System.currentTimeMillis()));

        //optional parameters
        if (dataMap.getString("level") != null)
        {
            // The level name is mapped to its log4j integer, for example WARN to 30000; an
            // unrecognized name maps to DEBUG, 10000.
            queryParams.put("level", new Integer(Level.toLevel(dataMap.getString("level")).toInt()));
        }

        if (dataMap.getString("matchDomains") != null)
        {
            // Spring tokenizing trims each entry and drops empty ones, so a, b with a trailing
            // comma yields just a and b. The query keys are domains and hosts, not the data map
            // names.
            queryParams.put("domains", StringUtils.tokenizeToStringArray(dataMap.getString("matchDomains"), ","));
        }

        if (dataMap.getString("matchHosts") != null)
        {
            queryParams.put("hosts", StringUtils.tokenizeToStringArray(dataMap.getString("matchHosts"), ","));
        }

        if (dataMap.getString("matchLoggers") != null)
        {
            // Asterisks become percent signs, so app.db.* is passed on as app.db.%.
            queryParams.put("matchLoggers", StringUtils.replace(dataMap.getString("matchLoggers"), "*", "%"));
        }

        if (dataMap.getString("matchMessage") != null)
        {
            queryParams.put("matchMessage", dataMap.getString("matchMessage"));
        }

        if (dataMap.get("onlyThrown") != null)
        {
            // new Boolean(String) is true only for the text true in any letter case; any other
            // text gives false.
            queryParams.put("onlyThrown", new Boolean(((String) dataMap.get("onlyThrown"))));
        }

        return queryParams;
    }

    /**
     * Writes LoggingEvents from database matching the given criteria
     * into the temp file.
     *
     * @param metadata execution context
     * @return number of rows found
     */
    protected int fetchDataToFile(JobExecutionContext metadata)
    {
        final PatternLayout layout = new PatternLayout();

        String fmt = (String) metadata.getJobDetail().getJobDataMap().get("layoutFormat");

        if (fmt == null)
        {
            // Default pattern: the level padded to five characters, the date, the simple class
            // name padded to twenty, then the message and a newline.
            fmt = "[%-5p] %d %-20C{1} | %m%n";
        }

        layout.setConversionPattern(fmt);
        layout.setIgnoresThrowable(false);
        layout.activateOptions();

        FileAppender appender;
        try
        {
            // Passing false for append truncates any existing file at this path, so each run
            // starts from an empty report.
            appender = new FileAppender(layout, outfile.getPath(), false);
        }
        catch(IOException e)
        {
            throw sneakyThrow(e);
        }

        Map queryParams = constructQueryParams(metadata);

        //dump matching events to the file
        EventExporter loader = new EventExporter(appender, queryParams);
        // The count returned by the exporter decides whether the report is sent or returned; the
        // exporter also receives the job full name.
        return loader.appendEvents(metadata.getJobDetail().getFullName());
    }


    /**
     * Sends report file by email
     *
     * @param context execution context
     */
    protected void sendReport(JobExecutionContext context)
    {
        MultiPartEmail email;
        
        try
        {
			JobDataMap dataMap = context.getJobDetail().getJobDataMap();
			
			EmailAttachment attachment = new EmailAttachment();
	        attachment.setDisposition(EmailAttachment.ATTACHMENT);
	        attachment.setDescription("logFaces email report");
	        
	        // Priority comes from the optional mailPriority entry and may be null.
	        email = Utils.createEmail((String)dataMap.get("mailPriority"));

            // The size is checked in bytes. With the default limit of 100, a 150 KB report exceeds
            // 102400 bytes and is zipped, while the body preview below is still read from the
            // uncompressed file.
            if(outfile.length() > zipLimit * 1024 )
            {
                Utils.zipFile(outfile, zipfile);
                attachment.setPath(zipfile.getPath());
                attachment.setName(zipfile.getName());
            }
            else
            {
                attachment.setPath(outfile.getPath());
                attachment.setName(outfile.getName());
            }
            
	        email.attach(attachment);

	        String topRows = Utils.getFirstLines(outfile.getPath(), 100);

            email.setMsg(String.format("This is a scheduled logFaces report named [%s].%n" +
                                       "First 100 lines are shown below, the rest is in the attachment.%n%n" +
                                       "--------- begin report log ---------%n%s%n...",
                                       context.getJobDetail().getName(), topRows));

	        // mailTo, mailCc and mailBcc are comma-separated and split without trimming; cc and
	        // bcc are optional, while mailTo was already required by initAndValidate.
	        String[] toAddresses = ((String) dataMap.get("mailTo")).split(",");
	        for(int i = 0; i < toAddresses.length; i++)
	        {
	            email.addTo(toAddresses[i]);
	        }
	
	        if(dataMap.get("mailCc") != null)
	        {
	            String[] ccAddresses = ((String) dataMap.get("mailCc")).split(",");
	            for(int i = 0; i < ccAddresses.length; i++)
	            {
	                email.addCc(ccAddresses[i]);
	            }
	        }
	
	        if(dataMap.get("mailBcc") != null)
	        {
	            String[] bccAddresses = ((String) dataMap.get("mailBcc")).split(",");
	            for(int i = 0; i < bccAddresses.length; i++)
	            {
	                email.addBcc(bccAddresses[i]);
	            }
	        }
	        
	        // The sender is built from this machine's canonical host name, which needs a host
	        // lookup that can throw.
	        email.setFrom("no-reply@" + InetAddress.getLocalHost().getCanonicalHostName(), "logFaces" + " email reporter");
	
	        // The subject and the body use the short job name, while files and the other log
	        // messages use the full name.
	        email.setSubject(context.getJobDetail().getName());
	        
	        ServerConfig config = ServerConfig.getInstance();
	        
	        if ( log.isTraceEnabled() )
	        {
	            log.trace("sending [" + context.getJobDetail().getName() + "] to " +
	                      (String)dataMap.get("mailTo") +
	                      ", using account: " + config.getEmailAccount()
	                      + ", through server: " + config.getEmailServer());
	        }
	
	        email.send();
	        
	        // The logged size is that of whichever file was attached, zipped or plain.
	        log.info("report [" + context.getJobDetail().getName() + "] is sent to " +
	                 dataMap.get("mailTo") +
	                 ", attachement size: " + new File(attachment.getPath()).length());
		}
        catch(Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Cleans up temp and created files, if failed silently logs
     * error.
     */
    public void cleanup()
    {
        // tempDir is null when initAndValidate never reached the path setup on this instance, and
        // then there is nothing to delete.
        if (tempDir == null)
        {
            return;
        }
        try
        {
            FileUtils.deleteDirectory(tempDir);
        }
        catch(IOException e)
        {
            // IOExceptions from the removal are only logged, so a failed removal does not replace
            // the outcome of the run.
            log.warn("problem removing " + tempDir.getPath(), e);
        }
    }

    /*
     * Rethrows the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        throw (T) t;
    }
}
