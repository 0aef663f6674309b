/*
 * Quartz job that asks the event router to log its inflow rate, then has the current database
 * bound collect statistics when it implements DatabaseStats; a null bound or any other kind is
 * skipped.
 */
package com.braterio.logfaces.server.jobs;

import com.braterio.logfaces.server.core.DatabaseStats;
import com.braterio.logfaces.server.database.DatabaseBound;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.ingest2.EventRouter;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

public class StatisticsJob implements Job {

 public void execute(JobExecutionContext context) {
  EventRouter.getInstance().logInflowRate();
  DatabaseBound db = DatabaseManager.getInstance().getBound();
  if (db != null && db instanceof DatabaseStats) {
   ((DatabaseStats)db).collect();
  }
 }
}
