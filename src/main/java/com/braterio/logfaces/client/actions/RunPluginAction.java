/*
 * The constructor snapshots the selected table rows as events and labels the action with the
 * plugin's name. run() checks the connection, collects argument values through a dialog when the
 * plugin declares any, and schedules a RunPluginJob with the plugin, the events and the arguments.
 */
package com.braterio.logfaces.client.actions;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.dialogs.PluginArgumentsDialog;
import com.braterio.logfaces.client.editors.LogView;
import com.braterio.logfaces.client.jobs.RunPluginJob;
import com.braterio.logfaces.client.model.PluginVO;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.LogFacesPlugin;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Runs the selected plugin with the selected events.
 */
public class RunPluginAction extends Action {

    private LogFacesPlugin plugin;
    /**
     * Each selected item's data must be a LogEvent or the cast throws; a null selection leaves the
     * list empty and the plugin still runs.
     */
    List<LogEvent> events = Lists.newArrayList();

    public RunPluginAction(PluginVO pvo, LogView view, TableItem[] selection) {
        this.plugin = pvo.getPlugin();
        this.setText(plugin.getName());
        setToolTipText("Run this plugin...");
        setImageDescriptor(MainPlugin.getImageDescriptor("/icons/plugin.gif"));
        setId(getClass().getName());

        if (selection != null)
            for (TableItem item : selection)
                events.add((LogEvent) item.getData());
    }

    /**
     * Nothing is scheduled without a server connection or when the arguments dialog is cancelled.
     */
    public void run() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

        if (LfsConnector.getInstance().getConnection() == null) {
            MessageDialog.openError(window.getShell(), "Not connected to server", "Please try again when connection regained");
            return;
        }

        // if some arguments are needed, then open a dialog
        Map<String, String> args = Maps.newLinkedHashMap();
        // Without declared names the dialog is skipped and an empty map is passed to the job.
        List<String> names = plugin.getArgs();
        if (names != null && !names.isEmpty()) {
            PluginArgumentsDialog dlg = new PluginArgumentsDialog(Application.getShell(), plugin);
            if (dlg.open() != IDialogConstants.OK_ID)
                return;
            // The dialog's map replaces the empty default.
            args = dlg.getArguments();
        }

        // The job gets the event list captured at construction, so rows selected later are not
        // included.
        RunPluginJob job = new RunPluginJob(plugin, events, args);
        job.setUser(true);
        job.schedule();
    }

    public void dispose() {

    }
}
