/*
 * Parses a Quartz job-scheduling XML file without scheduling anything, and indexes the parsed
 * bundles by job name so ReportScheduler can edit the reports file as a map.
 */
package com.braterio.logfaces.server;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.quartz.simpl.SimpleClassLoadHelper;
import org.quartz.xml.JobSchedulingBundle;
import org.quartz.xml.JobSchedulingDataProcessor;

class ReportJobLoader extends JobSchedulingDataProcessor {
    final ReportScheduler owner;

    public ReportJobLoader(ReportScheduler owner) {
        // The two false flags turn off DTD and schema validation while parsing.
        super(new SimpleClassLoadHelper(), false, false);
        this.owner = owner;
    }

    public Map getBundlesByName () {
        Map bundlesByName = new HashMap();
        // jobsToSchedule is filled by processFile, so this must be called after it; a later bundle
        // with the same job name replaces an earlier one.
        for (Iterator i = jobsToSchedule.iterator(); i.hasNext();) {
            JobSchedulingBundle next = (JobSchedulingBundle)i.next();
            bundlesByName.put(next.getJobDetail().getName(), next);
        }
        return bundlesByName;
    }
}
