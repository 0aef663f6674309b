/*
 * Either synchronizes extension plugins with a background job or, when
 * Compatibility.canUsePlugins() is false, lets the user pick plugin files and adds them to the
 * workspace through PluginsDelegate. The same check picks the label in the constructor and the
 * path in run, each time by its value at that call. A failure while adding files is logged and
 * shown to the user with the exception.
 */
package com.braterio.logfaces.client.actions;

import com.google.common.collect.Lists;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.jobs.SyncPluginsJob;
import com.braterio.logfaces.client.model.PluginsDelegate;
import com.braterio.logfaces.client.utils.Compatibility;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.core.LogFacesPlugin;

import java.io.File;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class PluginsAction extends Action {
	private static final Logger log = LogManager.getLogger(PluginsAction.class);

	public PluginsAction() {
		// Both branches set the same icon and id; only the text and tooltip differ.
		if (Compatibility.canUsePlugins()) {
			setText("Synchronize extension plugins");
			setToolTipText("Downloads and installs extension plugins");
			setImageDescriptor(MainPlugin.getImageDescriptor("/icons/plugin.gif"));
			setId(getClass().getName());
		} else {
			setText("Add extension plugin");
			setToolTipText("Add extension plugin");
			setImageDescriptor(MainPlugin.getImageDescriptor("/icons/plugin.gif"));
			setId(getClass().getName());
		}
	}

	public void run() {
		if (Compatibility.canUsePlugins()) {
			// The job does the download and install on its own; setUser(true) lets the platform
			// show its progress to the user.
			SyncPluginsJob job = new SyncPluginsJob();
			job.setUser(true);
			job.schedule();
		} else {
			// server can't serve plugins, let the user pick the plugin files locally
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			FileDialog dialog = new FileDialog(window.getShell(), SWT.OPEN | SWT.MULTI);
			dialog.setText("Select plugin files");
			dialog.setFilterExtensions(new String[] { "*.*" });
			dialog.setFilterNames(new String[] { "All files (*.*)" });
			// A null result means the dialog was cancelled and nothing is added.
			if (dialog.open() != null) {
				try {
					List<File> files = Lists.newArrayList();
					for (String name : dialog.getFileNames()) {
						// Each selected name is joined to the dialog's filter path to give a full
						// path.
						files.add(new File(String.format("%s%s%s", dialog.getFilterPath(), File.separator, name)));
					}
					// All selected files go to one addPlugin call, which returns a single plugin;
					// selecting a.jar and b.jar yields one LogFacesPlugin whose name is shown.
					LogFacesPlugin plugin = PluginsDelegate.getInstance().addPlugin(files);
					Utils.displayPopup("Done", String.format("Plugin added to workspace and ready for use%n%s", plugin.getName()), false);
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					Utils.displayException("Failed", e.getMessage(), e);
				}
			}
		}
	}

}
