/*
 * Singleton that keeps the reports from the configuration document in a map keyed by report id,
 * with one Quartz job and trigger per enabled report. start loads and schedules them only when the
 * license allows reporting, then subscribes to the event bus. Until then, queries return empty
 * lists, zero or null and changes are ignored. saveReport and removeReport unschedule and
 * reschedule so the scheduler follows the map, and saveReports writes the map back into the config
 * document. ReportJob finds its report through getReport.
 */
package com.braterio.logfaces.server.reports;

import com.google.common.collect.Maps;
import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LfsEventType;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.license.Feature;
import com.braterio.logfaces.server.license.LicenseManager;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.util.ErrorCode;
import com.braterio.logfaces.server.util.ErrorReporter;
import com.braterio.logfaces.server.util.EventBus;
import com.braterio.logfaces.server.util.MiscUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;

public class ReportManager 
{
	private Logger log = LogManager.getLogger(getClass());
	
	private boolean initialized;
	private Scheduler scheduler;
	private Map reports = Maps.newTreeMap();
	/**
	 * Created on the first getInstance call.
	 */
	private static ReportManager instance;
	
	public static ReportManager getInstance()
	{
		if(instance==null)
			instance = new ReportManager();
		return instance;
	}
	
	public void start(Scheduler scheduler)
	{
		// A second start call does nothing.
		if(initialized)
			return;
		
		// The scheduler is kept even when the license check fails, but initialized stays false, so
		// every later call returns early.
		this.scheduler = scheduler;		
		if(!LicenseManager.getInstance().supportsFeature(Feature.REPORTING))
			return;
		
		loadReports();
		initialized = true;
		
		// Runs after initialized is set, because scheduleReport returns at once while it is false.
		for(Iterator i=reports.values().iterator(); i.hasNext(); )
			scheduleReport((Report)i.next());
		
		EventBus.getInstance().register(this);
		log.info(String.format("initialized with [%d] reports", reports.size()));
	}
	
	public void stop()
	{
		if(!initialized)
			return;
		
		for(Iterator i=reports.values().iterator(); i.hasNext(); )
			unscheduleReport((Report)i.next());
		// Clearing the map makes a later start reload from the document.
		reports.clear();
		
		log.info("report manager terminated");
		initialized = false;
	}
	
	public void loadReports()
	{
		// Loaded reports get fresh temporary ids, so each reload uses new keys.
		reports = Maps.newTreeMap();
		Element e = (Element)ConfigManager.getInstance().getDocument().getRootElement().selectSingleNode("reports");
		if (e==null)
			return;
		
		for(Iterator i=e.selectNodes("report").iterator(); i.hasNext(); ){
			Element ee = (Element)i.next();
			Report r = new Report();
			r.load(ee);
			reports.put(r.getId(), r);
		}
	}
	
	public void saveReports()
	{
		if(!initialized || ConfigManager.isReadOnly())
			return;
		
		Document doc = ConfigManager.getInstance().getDocument();
		// The whole reports element is replaced so that removed reports disappear from the
		// document.
		Element e = (Element)doc.getRootElement().selectSingleNode("reports");
		if(e!=null)
			doc.getRootElement().remove(e);
		
		e = doc.getRootElement().addElement("reports");
		for(Iterator i=reports.values().iterator(); i.hasNext(); )
			((Report)i.next()).save(e);
	}
	
	private void scheduleReport(Report report)
	{
		if(!initialized)
			return;
		
		if(!report.isEnabled()){
			report.setStatus("not scheduled");
			return;
		}
		
		try{
			// Job and trigger share the name "report<id>" in group "reports", e.g. report42;
			// unscheduleReport builds the same trigger key.
			JobKey key = JobKey.jobKey(String.format("report%d", report.getId()), "reports");
			JobDetail job = JobBuilder.newJob(ReportJob.class).usingJobData("report", report.getId()).withIdentity(key).build();		
			Trigger trigger = TriggerBuilder.newTrigger()
				.withIdentity(key.getName(), key.getGroup())
				.withSchedule(CronScheduleBuilder.cronSchedule(report.getCron()).withMisfireHandlingInstructionDoNothing())
				.forJob(job).build();		
			scheduler.scheduleJob(job, trigger);					
			report.setStatus(MiscUtils.formatDate(trigger.getNextFireTime()));
			log.info(String.format("%s scheduled for %s", key.getName(), MiscUtils.formatDate(trigger.getNextFireTime())));
		}
		catch (Exception e){
			ErrorReporter.getInstance().report(ErrorCode.JOB_FAILED_SCHEDULE);
			log.error(e.getMessage(), e);
		}
	}
	
	private void unscheduleReport(Report report)
	{
		if(!initialized)
			return;
		
		try {
			TriggerKey key = TriggerKey.triggerKey(String.format("report%d", report.getId()), "reports");
			// Unscheduling a trigger that does not exist returns false rather than failing, so
			// saveReport can call this for new reports.
			scheduler.unscheduleJob(key);
			report.setStatus("not scheduled");
			log.info(String.format("%s unscheduled", report.getId()));
		} 
		catch (SchedulerException e){
			log.error(e.getMessage(), e);
		}
	}
	
	public List<Report> getReports()
	{
		if(!initialized)
			return new ArrayList();
		// A new list, so changing it leaves the map untouched; the Report objects themselves are
		// shared.
		return new ArrayList(reports.values());
	}
	
	public int countScheduled(boolean onlyEnabled)
	{
		if(!initialized)
			return 0;
		
		int count = 0;
		for(Iterator i=reports.values().iterator(); i.hasNext(); ){
			Report r = (Report)i.next();
			// Three reports with one disabled count 2 with onlyEnabled true and 3 with false.
			count += onlyEnabled && !r.isEnabled() ? 0 : 1;
		}
		return count;
	}
	
	public Report findReport(String id)
	{
		if(!initialized)
			return null;
		
		try{
			// A non-numeric id yields null here rather than an exception.
			return (Report)reports.get(Long.parseLong(id));
		}
		catch (Exception ex){
			return null;
		}
	}
	
	public Report getReport(long id)
	{
		if(!initialized)
			return null;
		return (Report)reports.get(id);
	}
	
	public Report createDefaultReport()
	{
		if(!initialized)
			return null;
		
		Report r = new Report();
		r.setId(MiscUtils.nextTempId());
		
		CriteriaFilter filter = new JexlCriteria();
		
		r.setLayout("%-5p | %d{dd-MMM-yyyy HH:mm:ss} | %-10X{hostname} | %-15X{application} | %-30C{1} | %m%n");
		// The default rule pairs a level of WARN or above with a thrown exception.
		filter.addRule().addCondition(EventAttribute.loggerLevel, Operation.emore, LfsLevel.WARN.toString()).addCondition(EventAttribute.thrown, Operation.is, Boolean.TRUE);		
		r.setFilter(filter);
		r.setRecipients(ConfigManager.getInstance().getEmailAccount());
		r.setScheduled(true);
		// saveReport adds the report to the map and schedules it.
		saveReport(r);
		return r;
	}
	
	public Report duplicateReport(long id)
	{
		if(!initialized)
			return null;
		
		Report r = (Report)reports.get(id);
		if (r!=null){
			r = r.copy();
			r.setScheduled(true);
			saveReport(r);
		}
		return r;
	}
	
	public void removeReport(long id)
	{
		if(!initialized)
			return;
		
		Report r = (Report)reports.remove(id);
		if (r==null)
			return;
		unscheduleReport(r);
	}
	
	public void saveReport(Report r)
	{
		if(!initialized)
			return;
		
		reports.put(r.getId(), r);
		// Unscheduling first frees the "report<id>" key so the new trigger does not clash with the
		// old one.
		unscheduleReport(r);
		scheduleReport(r);
	}

	public boolean isInitialized(){
		return initialized;
	}
	
	@Subscribe	
	public void onLfsEvent(LfsEvent event)
	{
		if(event.getType() == LfsEventType.PROMPT_REMOVED)
			for(Iterator i=reports.values().iterator(); i.hasNext(); ){
				Report r = (Report)i.next();
				// Reports that point to the deleted prompt are reset to 0, so hasAiPrompt turns
				// false and their jobs send the plain text body.
				if(r.getAiPrompt() == event.getInt()){
					log.info("report '{}' ai prompt was removed", r.getName());
					r.setAiPrompt(0);
				}
			}
	}
}
