/*
 * Loads a workspace on a background job thread and, once the load succeeds, posts a
 * workspace-loaded event carrying its name on the event bus. A failed load is logged and shown to
 * the user as a popup, and the job still returns OK status rather than an error status.
 */
package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.Workspace;
import com.braterio.logfaces.client.types.LfcEvent;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.util.LfsEventBus;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

public class LoadWorkspaceJob extends Job {

	private Workspace workspace;
	private Logger log = LogManager.getLogger(LoadWorkspaceJob.class);
	
	public LoadWorkspaceJob(Workspace workspace) {
		super(String.format("loading '%s'", workspace.getName()));
		
		this.workspace = workspace;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {

		try {
			workspace.load();
		} catch(Exception ex) {
			
			log.error(ex.getMessage(), ex);
			Utils.displayPopup("Workspace didn't load properly", 
					ex.getMessage(), true);
			
			// Returning here skips the loaded event, so listeners only hear of workspaces whose
			// load finished without an exception.
			return Status.OK_STATUS;
		}
		
		//post event that workspace is loaded.
		Display.getDefault().asyncExec(() -> {
			// Runs inside asyncExec, so subscribers receive the event on the SWT display thread
			// rather than on this job's worker thread.
			LfsEventBus.getInstance().post(LfcEvent.workspaceLoaded(workspace.getName()));
		});
		
		return Status.OK_STATUS;
	}
}
