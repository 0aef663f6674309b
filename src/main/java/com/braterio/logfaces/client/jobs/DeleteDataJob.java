/*
 * Background Eclipse job that asks the log server to remove the given repository entries, then
 * reports the outcome in a popup. The inner Eraser makes the remote call, sums the removed-event
 * count and stores any failure in returnEx instead of throwing. The job's run() reads both fields
 * afterwards to pick an error, silent or summary ending.
 */
package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Runs data deletions from the repository.
 */
public class DeleteDataJob extends Job
{
   private RepositoryEntryVO[] todelete;
   
   public DeleteDataJob(RepositoryEntryVO[] todelete)
   {
      super("Deleting data");
      this.todelete = todelete;
   }
   
   protected IStatus run(IProgressMonitor monitor)
   {
      Eraser eraser = new Eraser();
      
      try
      {
         eraser.run(monitor);         
         // Eraser catches every Throwable, so this reload also runs after a failed deletion.
         LfsConnector.getInstance().reloadRepository();
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
      
      // Failure is checked before cancellation, so an error popup wins; the job still returns OK,
      // so the error is shown only here.
      if (eraser.returnEx != null)
      {
         Utils.displayPopup("Operation failed",
            eraser.returnEx.getMessage() == null ?
               eraser.returnEx.toString() : eraser.returnEx.getMessage(), true);
         
         return Status.OK_STATUS;
      }
      
      // A cancel request only suppresses the summary, because the deletion has already finished by
      // now.
      if (monitor.isCanceled())
         return Status.OK_STATUS;
          
      Utils.displayPopup("Done",
         "Removed " + eraser.deleted + " logging events", false);
    
      return Status.OK_STATUS;
   }   
   
   class Eraser implements IRunnableWithProgress
   {
      Throwable returnEx;
      long deleted = 0;      
      
      public void run(IProgressMonitor monitor) throws InvocationTargetException
      {
         try
         {
            LfsConnector connection = LfsConnector.getInstance();
            String sid = connection.getSid();            
            // If the remote call throws, deleted stays 0.
            deleted += connection.getConnection().removeRepositoryData(sid, Arrays.asList(todelete), true);
            connection.reloadRepository();
         }
         catch (Throwable e)
         {
            // Only one level of cause is unwrapped.
            returnEx = e;
            
            // certain exceptions are wrapped around RemoteExcpetion, so to get the real error retrieve the cause         
            Throwable cause = e.getCause();         
            if (cause != null)
               returnEx = cause;
         }
      }          
   }
}
