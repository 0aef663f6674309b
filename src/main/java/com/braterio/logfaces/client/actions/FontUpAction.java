/*
 * Provides an "Increase font" command that asks FontChanger for a step of +1 and is enabled only
 * while the active workbench part implements Fontable. It mirrors the decrease command: it
 * registers as a part listener on the window active at construction and recomputes its enabled
 * state whenever a part is activated or closed.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.Fontable;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.utils.FontChanger;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class FontUpAction extends Action implements IPartListener {

    private IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

    public FontUpAction() {
        setText("Increase font");
        setToolTipText("Increase font");
        setImageDescriptor(MainPlugin.getImageDescriptor("icons/add.gif"));
        setId("lfs.command.font.up");
        setActionDefinitionId("lfs.command.font.up");

        window.getPartService().addPartListener(this);
    }

    /**
     * Any part type counts, view or editor, as long as it implements Fontable; with no active page
     * the command is disabled.
     */
    public boolean isEnabled() {
        IWorkbenchPage page = window.getActivePage();
        if (page == null) {
            return false;
        }

        IWorkbenchPart part = page.getActivePart();

        if (part instanceof Fontable) {
            return true;
        }

        return false;
    }

    @Override
    public void run() {
        FontChanger.change(1);
    }

    @Override
    public void partActivated(IWorkbenchPart part) {
        setEnabled(isEnabled());
    }

    @Override
    public void partBroughtToTop(IWorkbenchPart part) {
    }

    @Override
    public void partClosed(IWorkbenchPart part) {
        // Closing a part changes which part is active, so the state is recomputed to avoid staying
        // enabled for a part that no longer exists.
        setEnabled(isEnabled());
    }

    @Override
    public void partDeactivated(IWorkbenchPart part) {
    }

    @Override
    public void partOpened(IWorkbenchPart part) {
    }

}
