/*
 * Asks the server to reload its repository when the user chooses Refresh content. run() does
 * nothing if its shell is disposed, shows an error if there is no connection, and otherwise
 * reloads, showing any failure in a dialog on the same shell.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.net.LfsConnector;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class ReloadRepositoryAction extends Action {

    private Shell shell;

    public ReloadRepositoryAction(Shell shell) {
        this.shell = shell;
        setText("Refresh content");
        setToolTipText("Refresh content");
        setImageDescriptor(MainPlugin.getImageDescriptor("/icons/eclipse3_update.gif"));
        setId(getClass().getName());
    }

    /**
     * The shell is checked first because every dialog here is opened on it.
     */
    public void run() {
        if (shell.isDisposed())
            return;
        // A missing connection is reported, not thrown, and no reload is attempted.
        if (LfsConnector.getInstance().getConnection() == null) {
            MessageDialog.openError(shell, "Not connected to server", "Please try again when connection regained");
            return;
        }
        // ex.getMessage() can be null; String.valueOf turns it into the text "null", so the dialog
        // always gets a string.
        try {
            // A failed reload is reported to the user.
            LfsConnector.getInstance().reloadRepository();
        }
        catch (Exception ex) {
            // reload failures are shown in an error dialog
            MessageDialog.openError(shell, "Refresh failed", String.valueOf(ex.getMessage()));
        }
    }
}
