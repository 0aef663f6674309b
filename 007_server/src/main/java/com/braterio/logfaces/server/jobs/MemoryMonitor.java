/*
 * Keeps process-wide counters for heap usage and thread count and reports breaches to the
 * recent-errors registry. A single lazily created instance reads its limits once from system
 * properties, falling back to built-in defaults. Each check call compares the current used-to-max
 * heap percentage against the threshold. Only a configured number of consecutive high readings
 * raise a low-memory error, while the live thread count is compared on every call.
 */
package com.braterio.logfaces.server.jobs;

import com.braterio.logfaces.server.util.ErrorType;
import com.braterio.logfaces.server.util.RecentErrors;
import com.braterio.logfaces.server.util.Util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MemoryMonitor {
    private Logger log = LogManager.getLogger(this.getClass());
    private static MemoryMonitor instance;
    /**
     * Stored as a used-memory percentage. The constructor derives it from a free-memory property,
     * so a property value of 2 gives 98.
     */
    float lowMemoryThreshold = 98;
    int lowMemoryCount = 3;
    /**
     * Counts consecutive readings above the threshold. It is reset by any normal reading and after
     * each report.
     */
    int currentLowMemoryCount = 0;
    int highThreadCount = 200;

    private MemoryMonitor() {
        try {
            this.lowMemoryCount = Integer.parseInt(System.getProperty("com.braterio.logfaces.monitoring.lowMemoryCount", "3"));
            // Parsing runs in order inside one try. If a later property is malformed, the values
            // parsed before it stay set and the rest keep their defaults.
            this.lowMemoryThreshold = 100 - Float.parseFloat(System.getProperty("com.braterio.logfaces.monitoring.lowMemoryThreshold", "2"));
            this.highThreadCount = Integer.parseInt(System.getProperty("com.braterio.logfaces.monitoring.highThreadCount", "200"));
        }
        catch (Exception ignored) {
            // just use the default values
        }
    }

    public static MemoryMonitor getInstance() {
        if (instance == null) {
            instance = new MemoryMonitor();
        }

        return instance;
    }

    /**
     * Gets the ratio as used times 100 over the maximum heap. With 990 MB used of 1000 MB the
     * ratio is 99, above 98, so the streak grows. With the default count of 3, the third such
     * reading in a row logs a warning and adds the error, then restarts the streak.
     */
    public void check() {
        Runtime rt = Runtime.getRuntime();
        long maxMem = rt.maxMemory();
        long usedMem = rt.totalMemory() - rt.freeMemory();
        float ratio = (float) (usedMem * 100) / maxMem;

        if (ratio > this.lowMemoryThreshold) {
            this.currentLowMemoryCount++;
            if (this.currentLowMemoryCount >= this.lowMemoryCount) {
                this.currentLowMemoryCount = 0;
                this.log.warn(String.format("low memory detected %d times in a row; used: %s, max: %s", this.lowMemoryCount, Util
                        .formatBytes(usedMem), Util.formatBytes(maxMem)));
                RecentErrors.getInstance().addError(ErrorType.SYS_LOW_MEMORY);
            }
        }
        else {
            this.currentLowMemoryCount = 0;
        }

        // Unlike the memory check there is no streak here: every call with more live threads than
        // the limit adds an error.
        if (Thread.getAllStackTraces().keySet().size() > this.highThreadCount) {
            RecentErrors.getInstance().addError(ErrorType.TOO_MANY_THREADS);
        }
    }
}
