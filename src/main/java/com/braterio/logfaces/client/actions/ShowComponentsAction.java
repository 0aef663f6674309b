/*
 * JFace action that opens, or brings forward, the components view in whichever workbench window is
 * active when it runs. The constructor only sets the label, tooltip, ids and icon. run looks up
 * the window, asks its active page to show the view, and reports any exception in an error dialog.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Action class to show components view.
 */
public class ShowComponentsAction extends Action {

    /**
     * Reassigned on every run, so it holds the window that was active the last time the action
     * ran, not one fixed at construction.
     */
    private IWorkbenchWindow window;
    
    public ShowComponentsAction() {
        setText("Components");
        setToolTipText("Shows my components view");
        setId("com.braterio.logfaces.client.plugin.showRepository");        
        setActionDefinitionId("com.braterio.logfaces.client.plugin.showRepository");
        setImageDescriptor(MainPlugin.getImageDescriptor("icons/component.gif"));
    }

    public void run() {        
        // the window that is active when the action runs
        this.window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window != null) {
            try {
                //activate existing or create new
                window.getActivePage().showView("com.braterio.logfaces.client.componentsView");
            } catch (Exception e) {
                MessageDialog.openError(window.getShell(), 
                "Error", "Error opening view:" + e.getMessage());
            }
        }
    }

}
