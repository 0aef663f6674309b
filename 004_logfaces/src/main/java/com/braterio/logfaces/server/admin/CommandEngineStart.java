/*
 * Calls a_2.a().b(), then polls a_2.a().d() every 200 ms until it returns true, which marks the
 * command OK. If the countdown runs out it throws, and the catch records FAILED with that message.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.a_2;

/**
 * Server engine starter.
 * 
 */
public class CommandEngineStart extends Command
{
  /**
   * Decremented once per 200 ms poll, so 100 polls give the 20-second limit.
   */
  long timeout = 100; // try for max of 20 sec
  
  public CommandEngineStart( String returnView )
  {
    this.returnView = returnView;
    setStatus( STATUS.BUSY );
    setProgressInfo( "engine is starting, please stand by..." );
  }
  
  protected void process()
  {
    try {
      a_2.a().b();
      while( true ) {
        if( a_2.a().d() ) break;
        Thread.sleep( 200L );
        timeout--;
        if( timeout == 0 ) throw new Exception( "engine failed to start, see internal log for details." );
      }
      setStatus( STATUS.OK );
      setProgressInfo( "engine is started successfully" );
    }
    catch( Throwable e ) {
      setStatus( STATUS.FAILED );
      setProgressInfo( e.getMessage() );
    }
  }
}
