/*
 * Reads come straight from the live scheduler: getBundles, getBundle and findBundleById pair each
 * trigger of the "reports" group with its job. saveReport and deleteReport re-parse the file with
 * ReportJobLoader and change the name-keyed map. They pass the result to writeConfig, which
 * rewrites the file, removes every report job, and has reloadJobs schedule the file again.
 * createDefaultBundle builds an unsaved template. Scheduler errors are logged, recorded with
 * EngineService, and rethrown unchecked through sneakyThrow.
 */
package com.braterio.logfaces.server;

import com.braterio.logfaces.server.jobs.EmailReportJob;
import com.braterio.logfaces.server.util.Utils;
import com.braterio.logfaces.server.vo.EmailReportEntryVO;

import java.io.FileOutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.calendar.MonthlyCalendar;
import org.quartz.simpl.SimpleClassLoadHelper;
import org.quartz.xml.JobSchedulingBundle;
import org.quartz.xml.JobSchedulingDataProcessor;

/**
 * Keeps the Quartz jobs of the "reports" group in step with the XML file named by the
 * com.braterio.logfaces.config.reports system property. Edits go to the file first; the scheduler
 * is then cleared and reloaded from it.
 */
public class ReportScheduler
{
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ReportScheduler instance;

    final static private Logger log = Logger.getLogger(ReportScheduler.class.getName());

    public static ReportScheduler getInstance ()
    {
        if (instance == null) {
            instance = new ReportScheduler();
        }
        return instance;
    }

    public JobSchedulingBundle[] getBundles()
    {
        Vector v = new Vector();
        try {
            Scheduler scheduler = EngineService.getInstance().getScheduler();
            // One bundle is built per trigger, so a job with several triggers appears once for
            // each of them.
            String triggerNames[] = scheduler.getTriggerNames("reports");
            for (int i = 0; i < triggerNames.length; i++) {
                Trigger trigger = scheduler.getTrigger(triggerNames[i], "reports");
                JobDetail job = scheduler.getJobDetail(trigger.getJobName(), "reports");
                JobSchedulingBundle jsb = new JobSchedulingBundle();
                jsb.setJobDetail(job);
                jsb.addTrigger(trigger);
                v.add(jsb);
            }
        }
        catch (SchedulerException se) {
            log.error("", se);
            EngineService.getInstance().addLastError(se);
            // Rethrows the original SchedulerException unchanged, without a checked declaration.
            throw sneakyThrow(se);
        }
        return (JobSchedulingBundle[]) v.toArray(new JobSchedulingBundle[v.size()]);
    }

    public void unscheduleAll()
    {
        try {
            Scheduler scheduler = EngineService.getInstance().getScheduler();
            String triggerNames[] = scheduler.getTriggerNames("reports");
            for (int i = 0; i < triggerNames.length; i++) {
                Trigger trigger = scheduler.getTrigger(triggerNames[i], "reports");
                // A trigger can vanish between listing and lookup, e.g. when an earlier deleteJob
                // in this loop removed it with its job.
                if (trigger == null) {
                    continue;
                }
                JobDetail job = scheduler.getJobDetail(trigger.getJobName(), "reports");
                // Quartz deleteJob also removes the job's triggers, and returns false when the job
                // was already gone.
                if (scheduler.deleteJob(job.getName(), "reports")) {
                    log.trace("unscheduled " + job.getFullName());
                }
            }
        }
        catch (SchedulerException se) {
            log.error("", se);
            EngineService.getInstance().addLastError(se);
            throw sneakyThrow(se);
        }
    }

    public JobSchedulingBundle getBundle(final String name)
    {
        try {
            Scheduler scheduler = EngineService.getInstance().getScheduler();
            String triggerNames[] = scheduler.getTriggerNames("reports");
            for (int i = 0; i < triggerNames.length; i++) {
                Trigger trigger = scheduler.getTrigger(triggerNames[i], "reports");
                JobDetail job = scheduler.getJobDetail(trigger.getJobName(), "reports");
                // Compares the job name, not the trigger name, and returns the first trigger found
                // for it.
                if (job.getName().equals(name)) {
                    JobSchedulingBundle jsb = new JobSchedulingBundle();
                    jsb.setJobDetail(job);
                    jsb.addTrigger(trigger);
                    return jsb;
                }
            }
        }
        catch (SchedulerException se) {
            log.error("", se);
            EngineService.getInstance().addLastError(se);
            throw sneakyThrow(se);
        }
        // Returned when no job in the group has that name.
        return null;
    }

    public JobSchedulingBundle findBundleById(final String id)
    {
        try {
            Scheduler scheduler = EngineService.getInstance().getScheduler();
            String triggerNames[] = scheduler.getTriggerNames("reports");
            for (int i = 0; i < triggerNames.length; i++) {
                Trigger trigger = scheduler.getTrigger(triggerNames[i], "reports");
                JobDetail job = scheduler.getJobDetail(trigger.getJobName(), "reports");
                JobDataMap jdm = job.getJobDataMap();
                // Jobs without an "id" entry never match.
                String jobId = jdm.getString("id");
                if (jobId != null && jobId.equals(id)) {
                    JobSchedulingBundle jsb = new JobSchedulingBundle();
                    jsb.setJobDetail(job);
                    jsb.addTrigger(trigger);
                    return jsb;
                }
            }
        }
        catch (SchedulerException se) {
            log.error("", se);
            EngineService.getInstance().addLastError(se);
            throw sneakyThrow(se);
        }
        return null;
    }

    /**
     * Creates new unsaved, unscheduled bundle for creating new report. Note, new bundle
     * is not saved and it is your responsibility to schedule it. This can be done via
     * saveReport() method.
     *
     * @return new report
     */
    public JobSchedulingBundle createDefaultBundle()
    {
        JobSchedulingBundle jsb = new JobSchedulingBundle();
        JobDetail jobDetail = new JobDetail();
        JobDataMap jdm = jobDetail.getJobDataMap();
        jobDetail.setName("My report");
        jobDetail.setJobClass(EmailReportJob.class);
        jobDetail.setGroup("reports");
        jobDetail.setDescription("");
        // A millisecond timestamp string gives the new report its id, which findBundleById
        // searches for.
        jdm.put("id", "" + System.currentTimeMillis());
        // New reports start disabled.
        jdm.put("enabled", "false");
        jdm.put("mailTo", "you@company.com");
        jdm.put("mailPriority", "normal");
        jdm.put("layoutFormat", "[%-5p] %d{dd-MMM-yyyy HH:mm:ss} %c{1} - %m%n");
        jdm.put("zipLimit", "1024");
        jdm.put("level", "ERROR");
        jdm.put("sizeInHours", "24");
        jdm.put("matchDomains", "");
        jdm.put("matchHosts", "");
        jdm.put("matchLoggers", "");
        jdm.put("matchMessage", "");
        jdm.put("onlyThrown", "false");
        jdm.put("onlyNdc", "false");

        CronTrigger trigger = new CronTrigger();
        trigger.setName(jobDetail.getName());
        try {
            // Fires at second 0, minute 0, hour 0 of every day, i.e. daily at midnight.
            trigger.setCronExpression("0 0 0 ? * *");
        }
        catch (ParseException e) {
            throw sneakyThrow(e);
        }
        // A missed firing is skipped rather than run late.
        trigger.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
        trigger.setJobGroup("reports");
        trigger.setJobName(jobDetail.getName());
        // The trigger shares the job's data map instance.
        trigger.setJobDataMap(jdm);
        // Sets the next fire time so the unsaved template can already show when it would run.
        trigger.computeFirstFireTime(new MonthlyCalendar());

        jsb.setJobDetail(jobDetail);
        jsb.addTrigger(trigger);
        return jsb;
    }

    public EmailReportEntryVO getEntry(String name)
    {
        EmailReportEntryVO entry = null;
        try {
            JobSchedulingBundle jsb = getBundle(name);
            if (jsb != null) {
                // Returns null when no job has that name, and also when lookup or conversion
                // throws, since the exception is swallowed.
                entry = EmailReportEntryVO.fromBundle(jsb);
            }
        }
        catch (Exception e) {
        }
        return entry;
    }

    public void deleteReport(String name)
    {
        String configFilePath = System.getProperty("com.braterio.logfaces.config.reports");
        ReportJobLoader it = new ReportJobLoader(this);
        try {
            // The file is re-read from disk, so edits are applied to the saved state rather than
            // to the live scheduler.
            it.processFile(configFilePath);
        }
        catch (Exception e) {
            throw sneakyThrow(e);
        }
        Map jobList = it.getBundlesByName();
        // An unknown name leaves the map unchanged, but the file is still rewritten and the jobs
        // reloaded.
        jobList.remove(name);
        List entryList = new ArrayList();
        for (Iterator i = jobList.values().iterator(); i.hasNext();) {
            JobSchedulingBundle nextJsb = (JobSchedulingBundle)i.next();
            entryList.add(EmailReportEntryVO.fromBundle(nextJsb));
        }
        writeConfig(entryList);
    }

    public void saveReport(EmailReportEntryVO entry)
    {
        String configFilePath = System.getProperty("com.braterio.logfaces.config.reports");
        ReportJobLoader it = new ReportJobLoader(this);
        try {
            it.processFile(configFilePath);
        }
        catch (Exception e) {
            throw sneakyThrow(e);
        }
        Map jobList = it.getBundlesByName();
        // The old name is removed first so a rename drops the old entry. Putting under the new
        // name then replaces any report already using it, e.g. renaming "A" to "B" while "B"
        // exists leaves one "B" holding the new data.
        jobList.remove(entry.getOriginalName());
        jobList.put(entry.getName(), entry.getBundle());
        List entryList = new ArrayList();
        // HashMap order is unspecified, so entries may be written in a different order than
        // before.
        for (Iterator i = jobList.values().iterator(); i.hasNext();) {
            JobSchedulingBundle nextJsb = (JobSchedulingBundle)i.next();
            entryList.add(EmailReportEntryVO.fromBundle(nextJsb));
        }
        writeConfig(entryList);
    }

    public void writeConfig(Collection conf)
    {
        try {
            Document doc = DocumentHelper.createDocument();
            // Set so that reloading replaces jobs whose names already exist in the scheduler.
            Element root = doc.addElement("quartz").addAttribute("overwrite-existing-jobs", "true");
            for (Iterator i = conf.iterator(); i.hasNext();) {
                EmailReportEntryVO vo = (EmailReportEntryVO)i.next();
                vo.toXml(root);
            }
            OutputFormat format = OutputFormat.createPrettyPrint();
            String filename = System.getProperty("com.braterio.logfaces.config.reports");
            XMLWriter writer = new XMLWriter(new FileOutputStream(filename), format);
            writer.write(doc);
            // Closed before reloading, so reloadJobs reads the complete new file.
            writer.close();
            // The file is written before the scheduler changes, so reloadJobs schedules exactly
            // what was just saved.
            unscheduleAll();
            reloadJobs();
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public void reloadJobs()
    {
        String configFilePath = System.getProperty("com.braterio.logfaces.config.reports");
        if (configFilePath == null) {
            // Without the system property, reports cannot be loaded and the caller gets an
            // unchecked exception.
            throw sneakyThrow(new Exception("system doesn't support reports scheduling feature"));
        }
        JobSchedulingDataProcessor it;
        try {
            it = new JobSchedulingDataProcessor(new SimpleClassLoadHelper(), false, false);
            Scheduler scheduler = EngineService.getInstance().getScheduler();
            // The last argument lets jobs parsed from the file overwrite scheduled jobs with the
            // same names.
            it.processFileAndScheduleJobs(configFilePath, scheduler, true);
            String triggerNames[] = scheduler.getTriggerNames("reports");
            for (int i = 0; i < triggerNames.length; i++) {
                Trigger trigger = scheduler.getTrigger(triggerNames[i], "reports");
                JobDetail job = scheduler.getJobDetail(trigger.getJobName(), "reports");
                // Logs each scheduled report job with its next fire time, at trace level.
                log.trace("scheduled " + job.getFullName() + " for " + Utils.timeStamp(trigger.getNextFireTime()));
            }
        }
        catch (SchedulerException se) {
            log.error("failed scheduling report jobs from " + configFilePath, se);
            EngineService.getInstance().addLastError(se);
            throw sneakyThrow(se);
        }
        catch (Exception e) {
            // Non-scheduler failures, such as parse errors, are rethrown without being logged or
            // recorded.
            throw sneakyThrow(e);
        }
    }

    /**
     * Rethrows any throwable, checked or not, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        throw (T) t;
    }
}
