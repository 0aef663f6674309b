/*
 * JFace action that opens, or activates, the counters dashboard view in a window given at
 * construction. Unlike the actions that look up the active window at run time, it always targets
 * the window it was given. A null window makes run do nothing, and any exception while opening the
 * view is shown in an error dialog.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Action class to show my counters dashboard view.
 */
public class ShowMyDashboardAction extends Action {

    /**
     * Final and supplied by the caller, so every run acts on this same window.
     */
    private final IWorkbenchWindow window;
    
    public ShowMyDashboardAction(IWorkbenchWindow window) {
        this.window = window;
        setText("Counters");
        setToolTipText("Shows counters dashboard view");
        setId("com.braterio.logfaces.client.plugin.showMyViews");        
        setActionDefinitionId("com.braterio.logfaces.client.plugin.showMyDashboard");
        setImageDescriptor(MainPlugin.getImageDescriptor("icons/dashboard.gif"));
    }

    public void run() {        
        if (window != null) {
            try {
                //activate existing or create new
                window.getActivePage().showView("com.braterio.logfaces.client.dashboardView");
            } catch (Exception e) {
                MessageDialog.openError(window.getShell(), "Error", "Error opening view:" + e.getMessage());
            }
        }
    }

}
