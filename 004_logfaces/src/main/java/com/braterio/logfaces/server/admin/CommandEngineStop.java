/*
 * Calls a_2.a().c() on the command's thread. A normal return sets OK; any Throwable sets FAILED
 * with its message.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.a_2;

/**
 * Server engine stopper.
 * 
 */
public class CommandEngineStop extends Command
{
  public CommandEngineStop( String returnView )
  {
    this.returnView = returnView;
    setStatus( STATUS.BUSY );
    setProgressInfo( "engine is stopping, please stand by..." );
  }
  
  protected void process()
  {
    try {
      a_2.a().c();
      setStatus( STATUS.OK );
      setProgressInfo( "engine is stopped successfully" );
    }
    catch( Throwable e ) {
      setStatus( STATUS.FAILED );
      setProgressInfo( e.getMessage() );
    }
  }
}
