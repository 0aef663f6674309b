/*
 * Offers a "Find" command that is enabled only while the active editor is a LogView or Searchable,
 * and that opens the shared FindDialog on that editor. The constructor registers the action as a
 * part listener on the window that was active at creation time. Part activation and closing both
 * recompute the enabled state, so toolbar and menu entries follow editor switches. Running it
 * binds the dialog to the current editor and, when the message view is the active part, seeds the
 * search text with that view's selection.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.dialogs.FindDialog;
import com.braterio.logfaces.client.editors.LogView;
import com.braterio.logfaces.client.editors.Searchable;
import org.springframework.util.StringUtils;
import com.braterio.logfaces.client.views.MessageView;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class FindAction extends Action implements IPartListener {
    /**
     * Captured once at construction and used by isEnabled and the listener registration, whereas
     * run looks up the active window again on each call.
     */
    private IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

    public FindAction() {
        setText("Find");
        setToolTipText("Find");
        setImageDescriptor(MainPlugin.getImageDescriptor("icons/feed.gif"));
        setId("lfs.command.find");
        setActionDefinitionId("lfs.command.find");

        window.getPartService().addPartListener(this);
    }

    /**
     * Checks page, then editor, then type, and any missing link yields false, so the command stays
     * disabled while no editor is open.
     */
    public boolean isEnabled() {
        IWorkbenchPage page = window.getActivePage();
        if (page == null) {
            return false;
        }

        IEditorPart editor = page.getActiveEditor();

        if (editor == null) {
            return false;
        }

        if (!(editor instanceof LogView) && !(editor instanceof Searchable)) {
            return false;
        }

        return true;
    }

    public void run() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        IWorkbenchPage page = window.getActivePage();
        if (page == null) {
            return;
        }

        IEditorPart editor = page.getActiveEditor();

        FindDialog.getInstance().activate(editor);

        // pre-fill the search text with the selection of the message view
        IWorkbenchPart part = page.getActivePart();
        if (part instanceof MessageView) {
            String selection = ((MessageView) part).getSelection();
            // hasText rejects null, empty and whitespace-only selections, so a blank selection
            // leaves whatever text the dialog already holds.
            if (StringUtils.hasText(selection)) {
                FindDialog.getInstance().setText(selection);
            }
        }

    }

    @Override
    public void partActivated(IWorkbenchPart part) {
        // Pushes the recomputed value through setEnabled so that listeners on the action's enabled
        // property are notified of the change.
        setEnabled(isEnabled());
    }

    @Override
    public void partBroughtToTop(IWorkbenchPart part) {
    }

    @Override
    public void partClosed(IWorkbenchPart part) {
        setEnabled(isEnabled());
    }

    @Override
    public void partDeactivated(IWorkbenchPart part) {
    }

    @Override
    public void partOpened(IWorkbenchPart part) {
    }
}
