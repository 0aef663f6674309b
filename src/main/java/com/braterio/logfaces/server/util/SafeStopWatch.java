/*
 * Extends Spring's StopWatch so that starting while a task runs, stopping when none runs, or
 * asking for a last task before any has finished are ignored instead of throwing.
 */
package com.braterio.logfaces.server.util;

import org.springframework.util.StopWatch;

public class SafeStopWatch extends StopWatch
{
    public SafeStopWatch(final String id)
    {
        super(id);
    }
    
    public void start(String taskName)
    {
        try
        {
            super.start(taskName);
        }
        catch(Exception e)
        {
        }
    }
    
    public void stop()
    {
        try
        {
            super.stop();
        }
        catch(Exception e)
        {
        }
    }
    
    /**
     * Ends any running task before starting the next one, so repeated calls time back-to-back
     * tasks.
     */
    public void restart(String taskName)
    {
        stop();
        start(taskName);
    }
    
    /**
     * Returns 0 when lastTaskInfo fails, as when no task has finished yet.
     */
    public long getLastTaskTimeMillis()
    {
        try
        {
            TaskInfo taskInfo = super.lastTaskInfo();
            return taskInfo.getTimeMillis();
        }
        catch(Exception e)
        {
            return 0L;
        }
    }
    
}
