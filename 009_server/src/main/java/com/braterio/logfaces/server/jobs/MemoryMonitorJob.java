/*
 * Checks the heap and the live thread count on each run and records a low-memory or
 * too-many-threads error with the engine when a limit is crossed. Limits come from system
 * properties, with defaults used when they are absent or unparsable.
 */
package com.braterio.logfaces.server.jobs;

import com.braterio.logfaces.server.EngineService;
import com.braterio.logfaces.server.util.ErrorType;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * Monitors memory and thread statistics.
 */
public class MemoryMonitorJob implements Job
{
	private Logger log = Logger.getLogger(getClass().getName());

	public void execute(JobExecutionContext context)
	{
		log.trace("MemoryMonitorJob starts");

		//defaults
		float threshold = 0.02f;
		int threadLimit = 200;
		
		try
		{
			// The property is a percentage, so the default 2 becomes 0.02. If the first parse
			// fails, both defaults stay; if only the second fails, the new threshold is kept.
			threshold = Float.parseFloat(System.getProperty("com.braterio.logfaces.monitoring.lowMemoryThreshold", "2")) / 100f;
			threadLimit = Integer.parseInt(System.getProperty("com.braterio.logfaces.monitoring.highThreadCount", "200"));
		}
		catch(Exception e)
		{
			//silently use the defaults
		}

		long freeMemory = Runtime.getRuntime().freeMemory();
		long totalMemory = Runtime.getRuntime().totalMemory();

		// The comparison uses the currently allocated heap, not the maximum. With 512 MB allocated
		// and a 2 percent threshold, a warning is raised below about 10.5 MB free.
		if ( freeMemory < totalMemory * threshold )
		{
			log.warn("low memory, free = " + freeMemory / 1024 + "KB, total = " +
					totalMemory / 1024 + "KB");
			EngineService.getInstance().addLastError(ErrorType.SYS_LOW_MEMORY);
		}

		if ( Thread.getAllStackTraces().keySet().size() > threadLimit )
		{
			EngineService.getInstance().addLastError(ErrorType.TOO_MANY_THREADS);
		}

		log.trace("MemoryMonitorJob ends");
	}
}
