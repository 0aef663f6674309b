/*
 * Checks the license on each run. Any exception from verification is treated as an expired
 * license: it is logged, recorded as an engine error, and the engine is stopped.
 */
package com.braterio.logfaces.server.jobs;

import com.braterio.logfaces.server.EngineService;
import com.braterio.logfaces.server.license.LicenseService;
import com.braterio.logfaces.server.util.ErrorType;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * Validates the license.
 */
public class TrialValidatorJob implements Job
{
    private Logger log = Logger.getLogger(getClass().getName());

    /**
     * Verifies trial / license and stops
     * engine on failure.
     * @param jobExecutionContext execution context
     */
    public void execute(JobExecutionContext jobExecutionContext)
    {
        try
        {
            LicenseService.getInstance().verify();
        }
        catch(Exception e)
        {
            log.warn("failed to verify license: " + e.getMessage());
            log.warn("engine will be stopped, please install valid license and restart the engine from Admin");
            
            EngineService.getInstance().addLastError(ErrorType.LICENSE_EXPIRED);
            // Stopping comes after the error is recorded, so the error entry is already in place
            // when the engine goes down.
            EngineService.getInstance().stop();
        }
    }
}
