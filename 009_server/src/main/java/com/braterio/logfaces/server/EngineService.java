/*
 * Starts and stops the log engine and keeps a short list of recent start-up errors. start() resets
 * the error list and loads the license. If that works, it hands the rest of start-up to an
 * EngineStarter on a new thread, so it returns before the engine is up; if the license fails, it
 * records LICENSE_INVALID and returns. stop() acts only while the running flag is set. It shuts
 * down the scheduler, event router, receivers, overflow flushers, triggers, a non-embedded
 * database and the cache in that order, then clears the flag. The flag and the error list are
 * reached through synchronized methods.
 */
package com.braterio.logfaces.server;

import com.braterio.logfaces.server.alerts.DatabasePerspective;
import com.braterio.logfaces.server.alerts.RepositoryPerspective;
import com.braterio.logfaces.server.cursor.LogDatabase;
import com.braterio.logfaces.server.jobs.TrialValidatorJob;
import com.braterio.logfaces.server.license.LicenseService;
import com.braterio.logfaces.server.license.LicenseType;
import com.braterio.logfaces.server.util.ErrorType;
import com.braterio.logfaces.server.util.LastError;
import com.braterio.logfaces.server.util.Utils;

import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.CacheManager;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.calendar.MonthlyCalendar;

/**
 *  Handles engine start up and shutdown as well as reporting whether engine is up or stopped
 */
public class EngineService 
{

	private static EngineService instance;
	
	/**
	 * Not assigned in this class; stop() allows it to be null.
	 */
	Scheduler scheduler; 

	CacheManager cacheManager;
	
	private boolean running;
	
	List lastErrors;
	
	public static EngineService getInstance()
	{
		if (instance == null)
			instance = new EngineService();
		return instance;
	}
	
	Logger log = Logger.getLogger(getClass().getName());
	
	
	/**
	 *  Starting of all engine threads & tasks.
	 */
	public void start()
	{
		// The list is replaced rather than cleared on each start, so a list that getLastErrors
		// returned earlier keeps its old entries; before the first start the field is null.
		lastErrors = new ArrayList();
		try 
		{
			LicenseService.getInstance().load();
		} 
		catch (Throwable e) 
		{
			log.warn("no license, engine will not start, use Admin to install license and start engine");
			addLastError(ErrorType.LICENSE_INVALID);
			return;
		}
				
		// The thread is not kept, and the running flag is not set here.
		new Thread(new EngineStarter(this)).start();
	}
	
	
	/**
	 *  Trial needs to be validated every day at 8 am.
	 */
	final void scheduleTrialValidation()
	{
		try
		{
			if (LicenseService.getInstance().getLicenseType() != LicenseType.trial)
				return;
			JobDetail jd = new JobDetail();
			JobDataMap map = jd.getJobDataMap();
			jd.setName("trvld");
			jd.setJobClass(TrialValidatorJob.class);
			jd.setGroup("lfs");
			jd.setDescription("");
			
			CronTrigger trigger = new CronTrigger();
			trigger.setName(jd.getName());
			// Quartz cron fields are seconds, minutes, hours, day-of-month, month and day-of-week,
			// so this fires at second 0, minute 0, hour 8, every day.
			trigger.setCronExpression("0 0 8 ? * *");
			trigger.setMisfireInstruction(2);
			trigger.setJobGroup("lfs");
			trigger.setJobName(jd.getName());
			trigger.setJobDataMap(map);
			trigger.computeFirstFireTime(new MonthlyCalendar());
			scheduler.scheduleJob(jd ,trigger);
			log.debug("scheduled " + jd.getFullName() + " for " + Utils.timeStamp(trigger.getNextFireTime()));
		}
		catch (Throwable t)
		{
			// The original throwable reaches the caller unwrapped, including a ParseException from
			// setCronExpression or a SchedulerException from scheduleJob.
			throw rethrow(t);
		}
	}

	
	public void stop()
	{
		if (!isRunning())
			return;
			
		log.info("going down...");
		try 
		{
			if (scheduler != null)
				scheduler.shutdown();
		} 
		catch (SchedulerException e) 
		{
			log.warn(e.getMessage(), e);
		}
		LogEventRouter.getInstance().stop();
		ReceiverHub.getInstance().shutdownAll();
		DatabasePerspective.flushOverflow().stop();
		RepositoryPerspective.flushOverflow().stop();
		TriggerRegistry.getInstance().shutdown();

		if (!LogDatabase.getInstance().isEmbedded())
			LogDatabase.getInstance().shutdown(false);		
		if (cacheManager != null)
			cacheManager.shutdown();
		setRunning(false);
		log.info("engine is down");
	}

	
	public synchronized boolean isRunning()
	{
		return this.running;
	}


	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}


	
	public Scheduler getScheduler()
	{
		return this.scheduler;
	}
	
	
	/**
	 *  Last initialization errors and exceptions.
	 */
	public synchronized List getLastErrors()
	{
		return this.lastErrors;
	}


	/**
	 *  Clear up all errors.
	 */
	public synchronized void clearLastErrors()
	{
		lastErrors.clear();
	}

	
	public synchronized void addLastError(ErrorType error)
	{
		LastError le = new LastError(error);
		lastErrors.add(le);		
		// Each call removes at most one entry. With the list at 10, adding an 11th drops index 0.
		// Both overloads share one list but use different caps, so the list can hold more than 10
		// after Throwable entries.
		if (lastErrors.size() > 10)
			lastErrors.remove(0);
	}

	
	public synchronized void addLastError(Throwable t)
	{
		LastError le = new LastError(t);
		lastErrors.add(le);		
		if (lastErrors.size() > 20)
			lastErrors.remove(0);
	}


	// rethrows any throwable unchanged, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
