/*
 * Lists the repository's hosts in a multi-selection table under a text field, with a context menu
 * for removing hosts and row selection that follows the selected event elsewhere in the workbench.
 * The table's input is the host collection of the RepositoryModel singleton; the view refreshes
 * asynchronously whenever that model reports a context change or a key is released in the filter
 * field. The filter text is stored under "HOST_FILTER" in the application preferences on every
 * keystroke and restored when the view is built. Removal either deletes the selected elements
 * directly in server mode or schedules a DeleteRepositoryDataJob, optionally including the hosts'
 * log data.
 */
package com.braterio.logfaces.client.views;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.actions.ReloadRepositoryAction;
import com.braterio.logfaces.client.editors.LogEditor;
import com.braterio.logfaces.client.jobs.DeleteRepositoryDataJob;
import com.braterio.logfaces.client.model.ContextListener;
import com.braterio.logfaces.client.model.EventStyles;
import com.braterio.logfaces.client.model.RepositoryElement;
import com.braterio.logfaces.client.model.RepositoryHostModel;
import com.braterio.logfaces.client.model.RepositoryModel;
import com.braterio.logfaces.client.utils.ContextMenuBuilder;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.part.ViewPart;
import org.osgi.service.prefs.BackingStoreException;

public class HostsView extends ViewPart implements IPartListener, ISelectionListener, ContextListener {

    /**
     * Written to the memento as "lastInstance" by saveState and read back in init; starts at 1.
     */
    private int instanceID = 1;
    public static final String ID = "com.braterio.logfaces.client.hostsView";
    private TableViewer viewer;
    private Text hostFilter;
    private IEclipsePreferences prefs = Application.getPrefs();
    /**
     * Captured in createPartControl; dispose uses it to remove the selection listener.
     */
    private IWorkbenchPartSite site;
    /**
     * Taken from the site in init; refresh and the delete action use it to check disposal and to
     * reach the display.
     */
    private Shell shell;

    @Override
    public void saveState(IMemento memento) {
        memento.putInteger("lastInstance", instanceID);
    }

    @Override
    public void init(IViewSite site, IMemento memento) throws PartInitException {
        // The memento is null on a first open, and a missing key leaves the default of 1.
        if (memento != null) {
            if (memento.getInteger("lastInstance") != null) {
                instanceID = memento.getInteger("lastInstance");
            }
        }
        super.init(site, memento);
        shell = site.getShell();
    }

    @Override
    public void createPartControl(Composite parent) {
        site = getSite();

        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        parent.setLayout(gridLayout);

        hostFilter = new Text(parent, SWT.BORDER);
        hostFilter.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        // The last filter text comes back from preferences, empty if never set.
        hostFilter.setText(Application.getPrefs().get("HOST_FILTER", ""));
        hostFilter.addKeyListener(new FilterListener());

        // SWT.MULTI lets several hosts be selected and removed together.
        viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        viewer.setContentProvider(new BaseWorkbenchContentProvider());
        viewer.setLabelProvider(new WorkbenchLabelProvider());
        viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        viewer.setInput(RepositoryModel.getInstance().getHosts());
        viewer.getControl().setBackground(EventStyles.BG_LFS);

        // Registration makes contextChanged refresh the table; dispose removes it again.
        RepositoryModel.getInstance().addContextListener(this);

        IToolBarManager tManager = getViewSite().getActionBars().getToolBarManager();
        // The reload action is offered only outside server mode.
        if (!Application.isServerMode()) {
            tManager.add(new ReloadRepositoryAction(site.getShell()));
        }
        hookContextMenu();
        // Post-selection events drive selectionChanged, which selects the matching host row.
        site.getWorkbenchWindow().getSelectionService().addPostSelectionListener(this);
    }

    @Override
    public void dispose() {
        RepositoryModel.getInstance().removeContextListener(this);
        site.getWorkbenchWindow().getSelectionService().removePostSelectionListener(this);
        super.dispose();
    }

    @Override
    public void contextChanged() {
        refresh();
    }

    /**
     * On each key release the filter text is written and flushed to the preference store, then the
     * table refreshed; a flush failure prints a stack trace and skips that refresh.
     */
    class FilterListener implements KeyListener {

        @Override
        public void keyPressed(KeyEvent e) {
        }

        @Override
        public void keyReleased(KeyEvent e) {
            try {
                prefs.put("HOST_FILTER", hostFilter.getText());
                prefs.flush();
                refresh();
            } catch (BackingStoreException e1) {
                e1.printStackTrace();
            }

        }

    }

    private void hookContextMenu() {
        MenuManager menuMgr = new MenuManager("perspectivePopup"); //$NON-NLS-1$
        // The menu is emptied before each showing, so menuAboutToShow rebuilds all entries for the
        // current selection.
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager manager) {
                IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
                // With nothing selected the menu stays empty.
                if (selection.isEmpty()) {
                    return;
                }
                ContextMenuBuilder.buildForSelection(manager, selection);

                // The standard "additions" group marks where entries contributed through
                // registerContextMenu are placed, after the builder's entries.
                manager.add(new Separator("additions"));

                // Removing entries only is always offered; removing hosts together with their data
                // only outside server mode.
                manager.add(new DeleteAction(false));
                if (!Application.isServerMode()) {
                    manager.add(new DeleteAction(true));
                }
            }
        });
        Menu menu = menuMgr.createContextMenu(viewer.getControl());
        viewer.getControl().setMenu(menu);
        site.registerContextMenu(menuMgr, viewer);
    }


    private void refresh() {
        // Skipped once the shell is gone; the table is checked again inside the runnable because
        // it may be disposed before the queued refresh runs.
        if (shell.isDisposed()) {
            return;
        }
        shell.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                if (!viewer.getTable().isDisposed()) {
                    viewer.refresh();
                }

            }
        });
    }

    @Override
    public void setFocus() {
        viewer.getControl().setFocus();
    }

    /**
     * The includeData flag chooses the label, icon and confirmation text, and is passed on to the
     * delete job.
     */
    class DeleteAction extends Action {
        private boolean includeData;

        public DeleteAction(boolean includeData) {
            this.includeData = includeData;
            setText(includeData ? "Remove host data" : "Remove host entries");
            setImageDescriptor(
                    MainPlugin.getImageDescriptor(includeData ? "icons/eclipse3_clear.gif" : "icons/close.gif"));
            setId(DeleteAction.this.getClass().getName());

        }

        @Override
        public void run() {
            if (shell.isDisposed()) {
                return;
            }
            // The selection is read when the queued runnable runs, not at the moment the action
            // was triggered.
            shell.getDisplay().asyncExec(new Runnable() {
                @Override
                public void run() {
                    IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
                    if (selection.isEmpty())
                        return;

                    // Exactly one confirmation dialog is shown, matching the mode; answering no
                    // aborts before anything is removed.
                    if (includeData) {
                        if (!MessageDialog.openQuestion(shell, "Please confirm",
                                "This will remove selected hosts from repository AND all related log data."
                                        + " Depending on the amount of data, the operation may take long time to "
                                        + "complete. Not recommended for large databases.\n\nProceed?")) {
                            return;
                        }
                    }
                    if (!includeData) {
                        if (!MessageDialog.openQuestion(shell, "Please confirm",
                                "This will remove selected hosts from repository. Related log data will NOT be removed.\n\nProceed?")) {
                            return;
                        }
                    }
                    // In server mode every selected element is cast to RepositoryElement, deleted
                    // directly and the table refreshed at once; otherwise the removal runs as a
                    // user-visible background job.
                    if (Application.isServerMode()) {
                        List<RepositoryElement> list = selection.toList();
                        for (RepositoryElement element : list) {
                            element.deleteMe();
                        }
                        viewer.refresh();
                    } else {
                        RepositoryEntryVO[] entries = makeRepositoryEntries(selection);

                        DeleteRepositoryDataJob job = new DeleteRepositoryDataJob(entries, includeData);
                        job.setUser(true);
                        job.schedule();

                    }
                }
            });
        }

        /**
         * Casts each selected element to RepositoryHostModel and builds an entry carrying only its
         * host name, with empty strings for the other two fields; the HashSet drops entries that
         * RepositoryEntryVO's equality treats as the same.
         */
        private RepositoryEntryVO[] makeRepositoryEntries(IStructuredSelection selection) {
            Set<RepositoryEntryVO> set = new HashSet<>();
            for (Object o : selection.toArray()) {
                String host = ((RepositoryHostModel) o).getName();
                set.add(new RepositoryEntryVO("", host, ""));
            }

            return set.toArray(new RepositoryEntryVO[set.size()]);
        }
    }

    @Override
    public void partActivated(IWorkbenchPart part) {
        if (part instanceof LogEditor) {
            LogEditor myEditor = (LogEditor) part;
            myEditor.getTitle();

        }

    }

    @Override
    public void partBroughtToTop(IWorkbenchPart part) {

    }

    @Override
    public void partClosed(IWorkbenchPart part) {

    }

    @Override
    public void partDeactivated(IWorkbenchPart part) {

    }

    @Override
    public void partOpened(IWorkbenchPart part) {
    }

    @Override
    public void selectionChanged(IWorkbenchPart part, ISelection selection) {
        // Empty selections and selections from this view are ignored, and only a first element
        // that is a LoggingEventVO is used.
        if (selection.isEmpty()) {
            return;
        }
        if (selection instanceof IStructuredSelection && !part.equals(this)) {
            Object obj = ((IStructuredSelection) selection).getFirstElement();
            if (!(obj instanceof LoggingEventVO)) {
                return;
            }
            var event = ((LoggingEventVO) obj);
            String host = event.getHostName();
            // The first row whose text equals the event's host name exactly is selected; if no row
            // matches, the current selection is left unchanged.
            for (TableItem item : viewer.getTable().getItems()) {
                if (item.getText().equals(host)) {
                    viewer.getTable().setSelection(item);
                    return;
                }
            }
        }
    }

}
