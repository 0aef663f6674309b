/*
 * Admin command that calls e.a().m() on the thread started by Command.execute and reports the
 * outcome through status and progressInfo.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.a.e;

/**
 * Database clearing task. Re-creates database schema.
 * 
 */
public class CommandDatabaseClear extends Command
{
  public CommandDatabaseClear( String returnView )
  {
    this.returnView = returnView;
    // Starts as BUSY, so a progress check made before process() finishes sees work still running.
    setStatus( STATUS.BUSY );
    setProgressInfo( "Re-creating database schema, please stand by..." );
  }
  
  protected void process()
  {
    try {
      e.a().m();
      setStatus( STATUS.OK );
      setProgressInfo( "Database schema is re-created" );
    }
    catch( Throwable ex ) {
      setStatus( STATUS.FAILED );
      setProgressInfo( "Failed: " + ex.getMessage() + ", see internal log for more details." );
    }
  }
}
