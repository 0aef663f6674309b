/*
 * Checks a p2 update repository for newer software and, when updates exist, asks the user whether
 * to install them and restart. run reads the repository address from preferences, clears the p2
 * cache, registers the repository and checks for updates on the job thread. The install prompt is
 * posted to the UI thread only when the check returned neither the no-update code nor an error or
 * cancel severity. run then returns at once with the check status. The install itself runs in a
 * progress dialog, and on success the workbench restarts.
 */
package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.utils.P2Utils;
import com.braterio.logfaces.client.utils.Utils;

import java.lang.reflect.InvocationTargetException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * checking for updates and installing them
 * 
 */
public class UpdateJob extends Job {
	private IProvisioningAgent agent;
	/**
	 * Shared between run and the install callbacks. The callbacks overwrite it with the install
	 * status or an error after run has returned.
	 */
	private IStatus result;
	private static Logger log = LogManager.getLogger(UpdateJob.class);

	/**
	 * @param agent
	 */
	public UpdateJob(IProvisioningAgent agent) {
		super("Checking for updates");
		this.agent = agent;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		log.info("software update job starts");
		String site = Application.getPrefs().get("lfs_updates_url", "https://updates.example/updates");
		P2Utils.clearCache(agent, monitor);
		if (!P2Utils.addRepository(agent, site)) {
			// An unreachable repository ends the job with CANCEL_STATUS after a popup, and no
			// update check is made.
			Utils.displayPopup("Update repository", "Update repository is not reachable", true);
			return Status.CANCEL_STATUS;
		}
		result = P2Utils.checkForUpdates(agent, monitor);
		// status code reported when there is nothing to update
		if (result.getCode() == 10000) {
			Utils.displayPopup("No updates", "Your software is up to date", false);
			return result;
		}
		if (result.getSeverity() == IStatus.ERROR || result.getSeverity() == IStatus.CANCEL) {
			return result;
		}
		// Any other code leads to the install prompt.
		installUpdates();
		return result;
	}

	private void installUpdates() {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				// Declining the prompt only logs the choice and leaves the installed software
				// unchanged.
				if (!MessageDialog.openQuestion(Application.getShell(), "Updates available",
						"There are updates available, would you like to download and install now?\nThe application will restart after installation.")) {
					log.info("downloading update canceled by user");
					return;
				}
				log.info("downloading software update package");

				ProgressMonitorDialog dialog = new ProgressMonitorDialog(Display.getDefault().getActiveShell());
				try {
					// The first true runs the install on a separate thread; the second lets the
					// user cancel it from the dialog.
					dialog.run(true, true, new IRunnableWithProgress() {
						@Override
						public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
							result = P2Utils.installUpdates(agent, monitor);
							if (!result.isOK()) {
								StatusManager.getManager().handle(result, StatusManager.LOG);
								Utils.displayPopup("Update failed",
										String.format("Unable to download or install this update, error: %d", result.getCode()), true);
							} else {
								// The restart is posted back to the UI thread because this
								// runnable executes on the dialog's worker thread.
								Display.getDefault().asyncExec(new Runnable() {
									@Override
									public void run() {
										log.info("restarting workbench");
										PlatformUI.getWorkbench().restart();
									}
								});
							}
						}
					});
				} catch (Exception ex) {
					// Exceptions from the dialog run, such as an interrupted or failed install,
					// become an ERROR status that is handed to the status manager.
					result = new Status(IStatus.ERROR, "com.braterio.logfaces.client.plugin", "Update failed", ex);
					StatusManager.getManager().handle(result);
				}
			}
		});
	}
}
