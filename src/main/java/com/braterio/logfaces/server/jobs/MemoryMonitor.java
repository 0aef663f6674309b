/*
 * Singleton health check that compares heap use with the maximum heap and counts live threads,
 * raising error codes through ErrorReporter. Low memory is reported only after a run of
 * consecutive checks above the threshold. The run counter resets after each report and after any
 * check that is under the threshold. Thresholds are read from system properties once, when the
 * instance is first built. check has no timer of its own, so a caller must invoke it repeatedly
 * for the run counting to mean anything.
 */
package com.braterio.logfaces.server.jobs;

import com.braterio.logfaces.server.util.ErrorCode;
import com.braterio.logfaces.server.util.ErrorReporter;
import com.braterio.logfaces.server.util.MiscUtils;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// BEGIN TAC public class

public class MemoryMonitor {

    // BEGIN TAC private variables ------------------------------------------------------------------------------------
    
    private Logger log = LogManager.getLogger(getClass());
    
    private static MemoryMonitor instance;
    /**
     * Percentage of max heap; the constructor replaces it with 100 minus the configured free
     * percentage.
     */
    float lowMemoryThreshold = 98f;
    int lowMemoryCount = 3;
    /**
     * Number of consecutive checks so far that were above the threshold.
     */
    int currentLowMemoryCount = 0;
    int highThreadCount = 200;

    // END TAC private variables --------------------------------------------------------------------------------------




    // BEGIN TAC public api -------------------------------------------------------------------------------------------

    public static MemoryMonitor getInstance() {
        if (instance == null)
            instance = new MemoryMonitor();
        return instance;
    }
    
    public void check() {
        Runtime rt = Runtime.getRuntime();
        long max = rt.maxMemory();
        // Used heap is allocated minus free; max is the most the JVM will try to use.
        long used = rt.totalMemory() - rt.freeMemory();
        
        // With used 990 MB and max 1000 MB the ratio is 99, which is above 98 and extends the run.
        if (((float) (used * 100) / (float) max) > lowMemoryThreshold) {
            currentLowMemoryCount++;
            if (currentLowMemoryCount >= lowMemoryCount) {
                // Resetting here means a lasting low-memory state is reported once per full run,
                // not on every check.
                currentLowMemoryCount = 0;
                log.warn(String.format("low memory detected %d times in a row; used: %s, max: %s", lowMemoryCount, MiscUtils.formatBytes(used), MiscUtils.formatBytes(max)));
                ErrorReporter.getInstance().report(ErrorCode.SYS_LOW_MEMORY);
            }
        } else {
            currentLowMemoryCount = 0;
        }
        
        // The key set of all stack traces is the set of live threads.
        Set ts = Thread.getAllStackTraces().keySet();
        if (ts.size() > highThreadCount) {
            ErrorReporter.getInstance().report(ErrorCode.TOO_MANY_THREADS);
        }
    }
    
    // END TAC public api ---------------------------------------------------------------------------------------------







    // BEGIN TAC private implementation --------------------------------------------------------------------------------

    private MemoryMonitor() {
        // A bad value stops parsing at that property, so it and any later ones keep their defaults
        // while earlier ones keep their parsed values.
        try {
            lowMemoryCount = Integer.parseInt(System.getProperty("com.braterio.logfaces.monitoring.lowMemoryCount", "3"));
            // The property is the free percentage; the default "2" gives a threshold of 98.
            lowMemoryThreshold = 100 - Float.parseFloat(System.getProperty("com.braterio.logfaces.monitoring.lowMemoryThreshold", "2"));
            highThreadCount = Integer.parseInt(System.getProperty("com.braterio.logfaces.monitoring.highThreadCount", "200"));
        } catch (Exception e) {
            // ignore
        }
    }
    
    // END TAC private implementation ---------------------------------------------------------------------------------
}

// END TAC public class
