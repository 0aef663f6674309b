/*
 * JFace action labelled Domains that shows the navigation view in the workbench window active when
 * it runs, after hiding the admin view if it is open there. run stores the active window in the
 * field before calling hideAdmin, which depends on that field being set. Errors from either step
 * are caught and shown in an error dialog titled Error.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Action class to show repository view.
 */
public class ShowRepositoryAction extends Action {

    private IWorkbenchWindow window;
    
    public ShowRepositoryAction() {
        setText("Domains");
        setToolTipText("Shows domains repository view");
        setId("com.braterio.logfaces.client.plugin.showRepository");        
        setActionDefinitionId("com.braterio.logfaces.client.plugin.showRepository");
        setImageDescriptor(MainPlugin.getImageDescriptor("icons/domain.gif"));
    }

    public void run() {        
        // the window that is active when the action runs
        this.window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window != null) {
            try {
                hideAdmin();
                //activate existing or create new
                window.getActivePage().showView("com.braterio.logfaces.client.navigationView");
            } catch (Exception e) {
                MessageDialog.openError(window.getShell(), "Error", "Error opening view:" + e.getMessage());
            }
        }
    }

    /**
     * Looks up the admin view on the active page. When it is not open, findView yields null and
     * the page is left unchanged.
     */
    private void hideAdmin() {
        IViewPart view = window.getActivePage().findView("com.braterio.logfaces.client.AdminView");
        if (view != null) {
            window.getActivePage().hideView(view);
        }
    }

}
