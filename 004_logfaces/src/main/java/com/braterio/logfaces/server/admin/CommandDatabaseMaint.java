/*
 * Admin command that builds a DatabaseMaintJob and calls execute(null) on it from the command's
 * own thread. Status and progressInfo carry the result to whoever polls this object.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.jobs.DatabaseMaintJob;

/**
 * Database maintenance task. Runs database maintenance.
 * 
 */
public class CommandDatabaseMaint extends Command
{
  public CommandDatabaseMaint( String returnView )
  {
    this.returnView = returnView;
    setStatus( STATUS.BUSY );
    setProgressInfo( "Compacting database and rebuilding indexes, please stand by..." );
  }
  
  protected void process()
  {
    try {
      DatabaseMaintJob job = new DatabaseMaintJob();
      job.execute( null );
      // Reached only if execute(null) returns without throwing. Any Throwable goes to the catch
      // and sets FAILED instead.
      setStatus( STATUS.OK );
      setProgressInfo( "Database maintenance is complete." );
    }
    catch( Throwable ex ) {
      setStatus( STATUS.FAILED );
      setProgressInfo( "Failed: " + ex.getMessage() + ", see internal log for more details." );
    }
  }
}
