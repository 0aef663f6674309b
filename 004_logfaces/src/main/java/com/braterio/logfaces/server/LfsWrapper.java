package com.braterio.logfaces.server;

import com.braterio.logfaces.server.util.Utils;

import org.apache.log4j.Logger;
import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Service wrapper for LFS server component. Requires Java Service Wrapper for component
 * to run under Windows or non-volatile *nix.
 * See <a href="http://wrapper.tanukisoftware.org" >http://wrapper.tanukisoftware.org</a> for more information about Java Service Wrapper.
 *
 */
public class LfsWrapper implements org.tanukisoftware.wrapper.WrapperListener
{
  /**
   * Class-level log4j logger shared by all wrapper callbacks.
   */
  private static final Logger log = Logger.getLogger( LfsWrapper.class.getName() );
  
  /**
   * Called when the application is ready to be started using an integer return
   * code.  This method is called in the same thread as the WrapperManager
   * which was just initialized.  It is good practice to only perform the
   * minimum of tasks needed to start the application so that control is
   * returned to the Wrapper as soon as possible.  For example, you should
   * never put in a loop like:
   *  while (true) { doStuff(); }
   *
   * @param args Command line arguments.
   *
   * @return Standard exit code to pass to the WrapperManager, null
   *  if successful, otherwise an exit code.
   */
  public Integer start( String[] args )
  {
    // Any exception in this block, including a missing args[0], makes start return exit code 2.
    try {
      log.debug( "starting engine" );
      
      LfsServer server = LfsServer.getInstance();
      // args[0] is passed on as the server configuration file name.
      server.start( args[ 0 ] );
      
      String revision = Utils.getRevision();
      // The console title is set only after server start returns, and carries the revision text
      // from Utils.
      WrapperManager.setConsoleTitle( "logFaces engine " + revision );
    }
    catch( Exception e ) {
      e.printStackTrace();
      // A non-null value tells the Wrapper that start failed; the null below means success.
      return new Integer( 2 );
    }
    
    return null;
  }
  
  /**
   * Called to stop the application.  Always called from a different thread
   * than the thread which executed the start method. 
   *
   * @param exitCode The suggested exit code that will be returned to the os when
   *  the JVM exits.
   *
   * @return The exit code to actually return to the os.  This is the
   *  suggested exit code unless if there is a problem during shutdown
   *  which warranted using a different code.  The Wrapper will choose
   *  the largest value between the Wrapper exit code and the value
   *  returned by this method.
   */
  public int stop( int exitCode )
  {
    // Exceptions during shutdown are swallowed so the suggested exit code is still returned below.
    try {
      log.debug( "exiting, code = " + exitCode );
      LfsServer server = LfsServer.getInstance();
      // Returns at once if the server never reached the running state.
      server.stop();
    }
    catch( Exception e ) { }
    
    /*  Return the exit code unmodified so that this is used as the exit code. */
    return exitCode;
  }
  
  /**
   * Called whenever the JVM generates a control event.  Control events other
   * than those stopping the application are ignored.
   * When the controlled JVM is running as a Windows Service, the only events
   * received will be from a different thread.
   * <p>
   * If the controlled JVM is an interactive application, the following will
   * be true.<br>
   *
   * On UNIX systems, 
   * <ul>
   * <li>Pressing Ctrl-C in the terminal which was used to launch the JVM will
   *     generate a CTRL_C_EVENT and the VM will exit.
   * <li>Closing a terminal window using a windowing system, as opposed to shutting
   *     down the computer, will generate a CTRL_C_EVENT followed by a CTRL_CLOSE_EVENT.
   *     In this case, the VM exits upon the receipt of the CTRL_C_EVENT, after which
   *     the Wrapper process will exit and no event will end up being received.  If
   *     the windowing system kills the Wrapper process for some reason, the
   *     CTRL_CLOSE_EVENT will be received by the controlled JVM prior to the JVM being
   *     shutdown.
   * </ul>
   * On Windows systems,
   * <ul>
   * <li>Pressing Ctrl-C in the command window which was used to launch the JVM will
   *     generate a CTRL_C_EVENT.
   * <li>Shutting down the computer while any interactive application is running will
   *     generate a CTRL_SHUTDOWN_EVENT.
   * <li>Logging off of the computer will generate a CTRL_SHUTDOWN_EVENT.
   * <li>Attempting to close a command window will generate a CTRL_CLOSE_EVENT which
   *     will be vetoed by the JVM causing the Wrapper to kill it.
   * </ul>
   * 
   * @param event The system event.
   */
  public void controlEvent( int event )
  {
    // Applies only when the JVM is not controlled by the native Wrapper, and only for Ctrl-C,
    // close and shutdown events.
    if( ( !WrapperManager.isControlledByNativeWrapper() ) &&
        ( ( event == WrapperManager.WRAPPER_CTRL_C_EVENT ) ||
          ( event == WrapperManager.WRAPPER_CTRL_CLOSE_EVENT ) || 
          ( event == WrapperManager.WRAPPER_CTRL_SHUTDOWN_EVENT ) ) ) {
      // Exit code 0 is used for all three events; WrapperManager.stop leads to the stop(int)
      // callback above.
      WrapperManager.stop( 0 );
    }
  }
  
  //-------------------------------------------------------------------------------
  //-------------------------      M A I N  ----------------------------------------
  //-------------------------------------------------------------------------------
  
  public static void main( String[] args )
  {
    // Hands control to WrapperManager, which calls start(String[]) with these same arguments.
    WrapperManager.start( new LfsWrapper(), args );
  }
  
}
