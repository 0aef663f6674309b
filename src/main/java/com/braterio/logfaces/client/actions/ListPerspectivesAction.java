/*
 * Offers a toolbar drop-down for log perspectives: a create command, then one entry per
 * perspective in the LogPerspectivesModel singleton. The menu is rebuilt each time it opens.
 * Creating a perspective prepares a PerspectiveVO with a default logger-level rule and a numbered
 * name, lets the user edit it in LogPerspectiveDlg, then stores it in the model and opens it. A
 * plain click on the action toggles the workspace view, unless a DashboardEditor is the active
 * editor.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.dialogs.LogPerspectiveDlg;
import com.braterio.logfaces.client.editors.DashboardEditor;
import com.braterio.logfaces.client.model.ContextElement;
import com.braterio.logfaces.client.model.LogPerspectivesModel;
import com.braterio.logfaces.client.model.PerspectiveVO;
import com.braterio.logfaces.client.prefs.PersistentCounter;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.log4j.LfsLevel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ListPerspectivesAction extends Action implements IMenuCreator {
    /**
     * Holds the most recent drop-down; it is disposed and replaced on each getMenu(Control) call.
     */
    private Menu fMenu;
    private static final Logger log = LogManager.getLogger(ListPerspectivesAction.class);

    public ListPerspectivesAction() {
        super();
        setText("Perspectives");
        setToolTipText("Shows my perspectives");

        setId(getClass().getName());
        setImageDescriptor(MainPlugin.getImageDescriptor("icons/filter.gif"));
        setMenuCreator(this);
    }

    public Menu getMenu(Control parent) {
        if (fMenu != null)
            fMenu.dispose();
        fMenu = new Menu(parent);
        addActionToMenu(new AddPerspectiveAction());
        new MenuItem(fMenu, SWT.SEPARATOR);
        ContextElement[] elements = LogPerspectivesModel.getInstance().getEntries();
        for (int i = 0; i < elements.length; i++)
            addActionToMenu(new OpenLogPerspectiveAction(elements[i].getName()));
        return fMenu;
    }

    public Menu getMenu(Menu parent) {
        // No cascading variant is offered, so a menu parent gets null.
        return null;
    }

    public void dispose() {
        // noop
    }

    protected void addActionToMenu(Action action) {
        ActionContributionItem item = new ActionContributionItem(action);
        item.fill(fMenu, -1);
    }

    class AddPerspectiveAction extends Action {

        public AddPerspectiveAction() {
            setText("Create new perspective");
            setImageDescriptor(MainPlugin.getImageDescriptor("icons/add.gif"));
            setId(this.getClass().getName());
        }

        public void run() {
            PerspectiveVO vo = new PerspectiveVO();
            CriteriaFilter criteria = new JexlCriteria();
            // The default criteria is one rule with a single logger-level condition against TRACE,
            // which the user can change in the dialog.
            criteria.addRule().addCondition(EventAttribute.loggerLevel, Operation.emore, LfsLevel.TRACE.name());
            vo.setCriteria(criteria);
            // The persistent counter supplies the number in the default name; for example, a
            // counter of 7 gives "New perspective (7)".
            vo.setName("New perspective (" + PersistentCounter.getInstance().getCounter() + ")");
            vo.setActivated(true);
            LogPerspectiveDlg dialog = new LogPerspectiveDlg(Application.getShell(), vo);
            // The perspective is added to the model only when the dialog returns OK; otherwise the
            // prepared object is dropped.
            if (dialog.open() != TrayDialog.OK)
                return;
            LogPerspectivesModel.getInstance().addPerspective(vo);
            new OpenLogPerspectiveAction(vo).run();
        }
    }

    @Override
    public void run() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window == null)
            return;
        try {
            IEditorPart editor = window.getActivePage().getActiveEditor();
            // While a dashboard editor is active, the click is ignored.
            if ((editor != null && (editor instanceof DashboardEditor)))
                return;
            IViewPart view = window.getActivePage().findView("com.braterio.logfaces.client.WorkspaceView");
            // Toggles the view: it is shown if it is not found on the page and hidden if it is.
            if (view == null) {
                window.getActivePage().showView("com.braterio.logfaces.client.WorkspaceView");
            } else {
                window.getActivePage().hideView(view);
            }
        } catch (Exception e) {
            // Failures are logged with their stack trace and also shown in an error dialog; window
            // was already checked for null, so its shell is available.
            log.error(e.getMessage(), e);
            MessageDialog.openError(window.getShell(), "Error", "Unable to open editor: " + e.getMessage());
        }
    }
}
