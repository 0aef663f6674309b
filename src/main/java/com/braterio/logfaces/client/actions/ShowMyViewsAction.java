/*
 * JFace action labelled My Perspectives that opens, or activates, the workspace view in the window
 * passed to its constructor, hiding the admin view first. The window field is final, so run and
 * hideAdmin always act on the same window. run skips everything when that window is null and turns
 * any exception into an error dialog.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Action class to open my views view
 */
public class ShowMyViewsAction extends Action {

    private final IWorkbenchWindow window;
    
    public ShowMyViewsAction(IWorkbenchWindow window) {
        this.window = window;
        setText("My Perspectives");
        setToolTipText("Shows my perspectives");
        setId("com.braterio.logfaces.client.plugin.showMyViews");        
        setActionDefinitionId("com.braterio.logfaces.client.plugin.showMyViews");
        setImageDescriptor(MainPlugin.getImageDescriptor("icons/filter.gif"));
    }

    public void run() {        
        if (window != null) {
            try {
                // Called inside the try, so a failure while hiding the admin view is reported the
                // same way as a failure to show the view.
                hideAdmin();
                //activate existing or create new
                window.getActivePage().showView("com.braterio.logfaces.client.WorkspaceView");
            } catch (Exception e) {
                MessageDialog.openError(window.getShell(), "Error", "Error opening view:" + e.getMessage());
            }
        }
    }

    private void hideAdmin() {
        IViewPart view = window.getActivePage().findView("com.braterio.logfaces.client.AdminView");
        if (view != null) {
            window.getActivePage().hideView(view);
        }
    }

}
