/*
 * Starts and stops the server through one shared instance. start() passes the configuration file
 * name to b.a(), gets its logger, calls c.d().a(), then starts the HTTP server and polls it until
 * it reports ready. Only after that does it start the engine through a_2 and set the running flag.
 * stop() does nothing unless that flag is set; otherwise it calls a_2, c, h and e in turn. The
 * flag is read and written only through synchronized accessors, so a stop() from another thread
 * sees the value start() left.
 */
package com.braterio.logfaces.server;

import com.braterio.logfaces.server.c.b;
import com.braterio.logfaces.server.c.c;
import com.braterio.logfaces.server.util.Utils;

import org.apache.log4j.Logger;

/**
 * Server engine component.
 * 
 */
public class LfsServer
{
  /**
   * Assigned in start(). stop() uses it only after the running flag is set, and that happens after
   * this assignment.
   */
  private Logger log;
  
  /**
   * Created lazily by getInstance(). The constructor is private, so every caller gets this same
   * object.
   */
  private static LfsServer instance;
  
  /**
   * Becomes true only at the end of a start() that got past the HTTP server wait.
   */
  private boolean running;
  
  private LfsServer()
  {
  }
  
  public static LfsServer getInstance()
  {
    if( instance == null ) instance = new LfsServer();
    return instance;
  }
  
  /**
   * Start server core.
   * @param configFile name of server engine configuration file
   */
  public void start( String configFile )
  {
    /* init config */
    b.a( configFile );
    
    /* prepare log */
    log = b.a( LfsServer.class.getName(), "lfs_server.log" );
    
    c.d().a();
    
    try
    {
      /* http server */
      h server = h.a();
      h.a().b();
      // 50 polls of 200 ms give the 10-second limit. When the counter reaches zero, the exception
      // sends control to the failure path below.
      int ticks = 50; // wait max 10 seconds
      while( !server.d() )
      {
        Thread.sleep( 200L );
        ticks--;
        if( ticks == 0 )
          throw new Exception( "failed to start http server" );
      }
    }
    catch( Exception e )
    {
      // On any failure, c.d().b() and h.a().c() are called and start returns without starting the
      // engine or setting running. A later stop() is then a no-op.
      log.fatal( "", e );
      c.d().b();
      h.a().c();
      return;
    }

    log.info( "server is up, revision: " + Utils.getRevision() );
    
    /* start engine */
    a_2.a().b();
    
    setRunning( true );
  }
  
  /**
   * Terminate system.
   */
  public void stop()
  {
    // This check makes a second stop(), or a stop() after a failed start, return at once.
    if( !isRunning() ) return;
    
    log.info( "terminating system" );
    
    a_2.a().c();
    c.d().b();
    h.a().c();
    
    com.braterio.logfaces.server.a.e.a().a( true );
    
    setRunning( false );
    log.info( "system is down" );
  }
  
  //----------------------------------------------------------------------------
  //---------------------------      M A I N   --------------------------------
  //----------------------------------------------------------------------------
  
  public static void main( String[] args )
  {
    LfsServer core = LfsServer.getInstance();
    // args[0] must name the configuration file. With no arguments the index exception is caught
    // here and printed, and nothing starts.
    try { core.start( args[ 0 ] ); }
    catch( Exception e ) { e.printStackTrace(); }
  }
  
  //------------------------------------------------------------------------------
  //---------------------------      G E T T E R S  /  S E T T E R S
  //------------------------------------------------------------------------------
  
  public synchronized boolean isRunning() { return running; }
  public synchronized void setRunning( boolean running ) { this.running = running; }
}
