/*
 * Lists the plugins shared on the server, lets the user pick some in a selection dialog and
 * downloads them in a SyncPluginsJob. After the connection check, the callback is run on every
 * path. It is called directly when the list is empty, the dialog is cancelled or an error occurs,
 * and it is handed to the job when plugins are scheduled.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.dialogs.ListSelectionDialog;
import com.braterio.logfaces.client.jobs.SyncPluginsJob;
import com.braterio.logfaces.client.model.ChoiceModel;
import com.braterio.logfaces.client.net.LfsConnector;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * lets selecting and importing plugins from server
 * 
 */
public class ImportPluginsAction extends Action {

	/**
	 * Runnable called when the import flow ends; it is not called when there is no active window
	 * or no connection.
	 */
	private Runnable callback;

	public ImportPluginsAction(Runnable callback) {
		this.callback = callback;

        setText("Import plugins from server");
        setToolTipText("Lets selecting and downloading server shared plugins into this workspace");
        setImageDescriptor(MainPlugin.getImageDescriptor("/icons/eclipse3_import.gif"));
        setId(getClass().getName());
	}

	@Override
	public void run() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null) {
			return;
		}

		LfsConnector connector = LfsConnector.getInstance();
		if (!connector.isConnected()) {
			MessageDialog.openError(window.getShell(), "No connection", "Unable to list shared plugins because there is no connection to logFaces server");
			return;
		}

		try {
			connector = LfsConnector.getInstance();
			List<String> list = connector.getConnection().listPlugins(connector.getSid());
			if (list.isEmpty()) {
				MessageDialog.openInformation(window.getShell(), "Nothing to import", "This server doesn't have any shared plugins.");
				callback.run();
				return;
			}

			ChoiceModel choice = new ChoiceModel(list);
	        ListSelectionDialog dlg = new ListSelectionDialog("Select plugins to import", "/icons/plugin.gif", choice, false);
	        if (dlg.open() == Dialog.OK) {
		        List<String> names = Arrays.asList(choice.getSelectionAsString());
		        SyncPluginsJob job = new SyncPluginsJob(names, callback);
		        job.setUser(true);
		        job.schedule();
		        return;
	        }

		} catch (UndeclaredThrowableException e) {
			MessageDialog.openError(window.getShell(), "Not supported", "This server version doesn't support shared workspaces.\nConsider upgrading.");
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
			// When the exception wraps a cause, the cause's message is shown instead of the
			// exception's own message.
			Throwable cause = e.getCause();
			MessageDialog.openError(window.getShell(), "Import failed", cause != null ?  cause.getMessage() : e.getMessage());
		}

		callback.run();
	}

	private static final Logger log = LogManager.getLogger(ImportPluginsAction.class);
}
