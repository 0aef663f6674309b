package com.braterio.logfaces.server.admin;

/**
 * Base class for admin console commands. Defines command status and state
 * fields.
 * <p>Use inheritance to implement custom commands.
 *
 */
public abstract class Command 
{
  /** command completion status */
  public enum STATUS  
  {
    /**
     * Every shown subclass constructor sets BUSY, and process() replaces it with OK or FAILED.
     */
    OK, FAILED, BUSY;
  };
  
  /** command completion status */
  volatile STATUS status;
  
  /** status display, optional */
  volatile String progressInfo;
  
  /** what else to display on progress view, optional */
  String returnView;
  
  /**
   * Fields are package-private so subclass constructors here can set returnView and downloadLink
   * directly.
   */
  String downloadLink;
  
  /**
   * Start processing in own thread. Process method will be called eventually.
   * 
   */
  public void execute()
  {
    // Every call starts a new thread, so calling execute twice runs process() twice at once.
    new Thread( new Runnable() {
      public void run()
      {
        process();
      }
    } ).start();
  }
  
  /**
   * Abstract method to perform task.
   * 
   */
  protected abstract void process();
  
  //-----------------------------------------------------------------------------
  //------------------------- G / S  -------------------------------------------
  //-----------------------------------------------------------------------------

  public String getProgressInfo()
  {
    return progressInfo;
  }
  
  public void setProgressInfo( String progressInfo )
  {
    this.progressInfo = progressInfo;
  }

  public STATUS getStatus()
  {
    // Polled by the progress page while process() runs on its own thread.
    return status;
  }

  public void setStatus( STATUS status )
  {
    this.status = status;
  }

  public String getReturnView()
  {
    return returnView;
  }

  public void setReturnView( String returnView )
  {
    this.returnView = returnView;
  }

  public String getDownloadLink()
  {
    return downloadLink;
  }
  
  public void setDownloadLink( String downloadLink )
  {
    this.downloadLink = downloadLink;
  }
}
