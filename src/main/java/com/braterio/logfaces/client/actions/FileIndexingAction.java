/*
 * Schedules a background job that rebuilds the source file indexes, passing on the confirm flag
 * given at construction.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.jobs.BuildFileIndexesJob;

import org.eclipse.jface.action.Action;

/** for manually forcing to rebuild source file indexes (or adding new) */
public class FileIndexingAction extends Action {
	private boolean confirm;

	/** Constructor */
	public FileIndexingAction(boolean confirm) {
		this.confirm = confirm;
		setText("Rebuild source file indexes");
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/class.gif"));
		setId(this.getClass().getName());
		setEnabled(true);
	}


	@Override
	public void run() {
		BuildFileIndexesJob job = new BuildFileIndexesJob(confirm);
		// This is not a user job, so the platform does not treat the rebuild as started by the
		// user.
		job.setUser(false);
		job.schedule();
	}
}
