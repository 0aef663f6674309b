/*
 * Saves one query's parameters to a file the user picks in a save dialog, as a shareable .lfq
 * file. The query is fixed when the action is built. run opens the dialog, makes sure the name
 * ends in .lfq and hands the file to the query's own save method.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.model.QueryVO;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;

public class ExportQueryAction extends Action {
	private QueryVO query;
	private static final Logger log = LogManager.getLogger(ExportQueryAction.class);


	/**
	 * Constructor
	 * 
	 * @param query
	 */
	public ExportQueryAction(QueryVO query) {
		this.query = query;
		setText("Export this query parameters to file");
		setToolTipText("This will create a file out of query and it can be shared with others");
		setImageDescriptor(MainPlugin.getImageDescriptor("/icons/preferences.gif"));
		setId(this.getClass().getName());
	}


	@Override
	public void run() {
		FileDialog dialog = new FileDialog(Application.getShell(), SWT.SAVE);
		dialog.setText("Specify the file name");
		dialog.setFilterPath(System.getProperty("user.home"));
		dialog.setFilterExtensions(new String[]{"*.lfq", "*.*"});
		dialog.setFilterNames(new String[]{"query files (*.lfq)", "All files (*.*)"});
		// The suggested name is the query name plus .lfq, so a query named errors is offered as
		// errors.lfq.
		dialog.setFileName(query.getName() + ".lfq");
		String path = dialog.open();
		if (path == null)
			return;
		// The extension is appended whenever it is missing, so report becomes report.lfq and
		// report.txt becomes report.txt.lfq.
		if (!path.endsWith(".lfq")) {
			path = path + ".lfq";
		}
		try {
			query.save(new File(path));
		} catch (Exception e) {
			// A failed save is logged with its stack trace and shown in a warning dialog; nothing
			// is thrown out of run.
			log.error(e.getMessage(), e);
			MessageDialog.openWarning(Application.getShell(), "Failed", e.getMessage());
		}
	}
}
