/*
 * Exports log events to a binary .lfb file through a background SaveQueryJob. One constructor
 * exports a given query. The other builds a query named "backup" whose time bounds cover the whole
 * long range. run checks for a server connection, asks for a target file, and schedules the job
 * with query.clone() instead of the stored query object.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.jobs.SaveQueryJob;
import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.net.LfsConnector;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Exports query results. If a constructor without second argument is used,
 * exports whole available data set from database.
 */
public class ExportDataAction extends Action {
	private final IWorkbenchWindow window;
	private QueryVO query;

	/**
	 * The constructor.
	 */
	public ExportDataAction(IWorkbenchWindow window, QueryVO query) {
		this.window = window;
		this.query = query;
		setText("Export results to binary file");
		setToolTipText("Export results to binary file");
		setImageDescriptor(MainPlugin.getImageDescriptor("/icons/eclipse3_export.gif"));
		setId("com.braterio.logfaces.client.plugin.exportQuery");
		setActionDefinitionId("com.braterio.logfaces.client.plugin.exportQuery");
	}

	/**
	 * The constructor to export all database content.
	 */
	public ExportDataAction(IWorkbenchWindow window) {
		this.window = window;
		// Level, size and time-range type are fixed values whose meaning lies in QueryVO and the
		// job. The from and to times take the extreme long values, so no event timestamp can fall
		// outside the bounds.
		query = new QueryVO();
		query.setName("backup");
		query.setLevel(5000);
		query.setSize(-1);
		query.setTimeRangeType(10);
		query.setFromTime(Long.MIN_VALUE);
		query.setToTime(Long.MAX_VALUE);

		setText("Export data from database");
		setToolTipText("Export data from database");
		setImageDescriptor(MainPlugin.getImageDescriptor("/icons/eclipse3_export.gif"));
		setId("com.braterio.logfaces.client.plugin.exportQuery");
		setActionDefinitionId("com.braterio.logfaces.client.plugin.exportQuery");
	}


	/**
	 * Runs action.
	 */
	public void run() {
		// ensure connected
		if (LfsConnector.getInstance().getConnection() == null) {
			// Without a connection the user sees an error and no job is scheduled.
			MessageDialog.openError(window.getShell(), "Not connected to server", "Please try again when connection regained");
			return;
		}
		// select file
		FileDialog dialog = new FileDialog(window.getShell());
		dialog.setText("Export data to..");
		dialog.setFilterExtensions(new String[] {"*.lfb", "*.*"});
		dialog.setFilterNames(new String[] {"logFaces export files (*.lfb)", "All files (*.*)"});
		String file = dialog.open();
		if (file == null) {
			return;
		}
		// The check is case-sensitive: "logs" becomes "logs.lfb", but "logs.LFB" becomes
		// "logs.LFB.lfb".
		if (!file.endsWith(".lfb")) {
			file += ".lfb";
		}
		SaveQueryJob job = new SaveQueryJob(query.clone(), window.getShell(), file, SaveQueryJob.FORMAT.FORMAT_BINARY, false);
		// Marks the job as user-initiated, so the platform shows its progress to the user instead
		// of running it silently.
		job.setUser(true);
		job.schedule();
	}

	/**
	 * Disposes action.
	 */
	public void dispose() {
	}
}
