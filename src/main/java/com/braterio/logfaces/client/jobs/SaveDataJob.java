/*
 * Runs a Saver as a background Eclipse job and then reports the result to the user. run calls
 * saver.run with the job's monitor and checks, in order, for an error, no records and
 * cancellation. Only when none of these applies does it pass the record count and elapsed seconds
 * to finalize. finalize then shows a dialog or opens the file in an external editor on the UI
 * thread, chosen by the saver's format and the launchEditor flag.
 */
package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.types.FileFormat;
import com.braterio.logfaces.client.utils.Utils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class SaveDataJob extends Job {

  private boolean launchEditor;
  private Saver saver;

  public SaveDataJob(Saver saver, boolean launchEditor) {
    super("Saving '" + saver.getName() + "' to file");
    this.launchEditor = launchEditor;
    this.saver = saver;
  }

  /**
   * This two-argument finalize overloads rather than overrides Object.finalize. Dialogs must run
   * on the SWT display thread, hence asyncExec; the job thread does not wait for them.
   */
  private void finalize(final long size, final long time) {
    Display.getDefault().asyncExec(new Runnable() {
      public void run() {
        if (saver.getFormat() == FileFormat.binary) {
          String msg = "Results are exported into\n " + saver.getFileName() + "\nThere are " + size + " records fetched in " + time + " sec";
          MessageDialog.openInformation(Application.getShell(), "Complete", msg);
        }
        else {
          if (!launchEditor) {
            String msg = "Results are saved in\n " + saver.getFileName() + "\nThere are " + size + " records fetched in " + time + " sec.\n\nWould you like to open it in text editor?";
            if (MessageDialog.openQuestion(Application.getShell(), "Complete", msg)) {
              Utils.launchExternalEditor(saver.getFileName(), 0);
            }
          }
          else {
            Utils.launchExternalEditor(saver.getFileName(), 0);
          }
        }
      }
    });
  }

  protected IStatus run(IProgressMonitor monitor) {
    long startTime = System.currentTimeMillis();
    try {

      saver.run(monitor);

      // An error or an empty result is reported only by popup and still returns OK_STATUS;
      // CANCEL_STATUS comes only from an exception thrown out of saver.run.
      if (saver.getError() != null) {
        Utils.displayPopup("Saving failed", saver.getError().getMessage(), true);
        return Status.OK_STATUS;
      }
      else if (saver.getNofFetched() == 0) {
        Utils.displayPopup(saver.getName(), "There is no data", false);
        return Status.OK_STATUS;
      }
      else if (monitor.isCanceled()) {
        return Status.OK_STATUS;
      }

      // Elapsed time is whole seconds: a 1900 ms save reports 1 sec, and anything under a second
      // reports 0.
      finalize(saver.getNofFetched(), (System.currentTimeMillis() - startTime) / 1000);

    }
    catch (Exception ex) {
      ex.printStackTrace();
      return Status.CANCEL_STATUS;
    }

    return Status.OK_STATUS;
  }
}
