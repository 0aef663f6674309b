/*
 * Shows the log perspectives held by the shared LogPerspectivesModel singleton in a table and
 * offers actions to activate, create, delete and edit them. createPartControl builds the viewer
 * and subscribes to model changes so the table refreshes itself. It then builds the actions, wires
 * the context menu and double-click, and later registers the view as a part listener on the active
 * page. Each action reads the table's current selection; activate, create and edit first require a
 * server connection from LfsConnector. When a LogEditor is activated, the matching row is
 * selected. dispose unsubscribes from both the model and the page.
 */
package com.braterio.logfaces.client.views;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.dialogs.LogPerspectiveDlg;
import com.braterio.logfaces.client.editors.LogEditor;
import com.braterio.logfaces.client.editors.LogEditorInput;
import com.braterio.logfaces.client.model.IContextListener;
import com.braterio.logfaces.client.model.LogPerspectivesModel;
import com.braterio.logfaces.client.model.PerspectiveVO;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.prefs.PersistentCounter;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.part.ViewPart;

public class WorkspaceView extends ViewPart implements IPartListener {

    /**
     * Project names passed to addToWorkspace; being a HashSet, a name added twice is stored once.
     */
    private Set repository = new HashSet();

    private TableViewer viewer;

    /**
     * Kept in a field so dispose can remove the very instance that createPartControl registered
     * with the model.
     */
    private IContextListener contextListener;

    /**
     * The four action instances are built once in makeActions and reused each time the context
     * menu is rebuilt and on every double-click.
     */
    private OpenLogPerspectiveAction openLogPerspectiveAction;

    private NewLogPerspectiveAction newLogPerspectiveAction;

    private RemoveLogPerspectiveAction removeLogPerspectiveAction;

    private ModifyLogPerspectiveAction modifyLogPerspectiveAction;

    /**
     * Identifier under which the workbench knows this view.
     */
    public static final String ID = "com.braterio.logfaces.client.WorkspaceView";

    @Override
    public void init(final IViewSite site, final IMemento memento) throws PartInitException {
        super.init(site, memento);
    }

    @Override
    public void saveState(final IMemento memento) {
        super.saveState(memento);
    }

    public void addToWorkspace(String projectName) {
        repository.add(projectName);
    }

    /**
     * This is a callback that will allow us to create the viewer and initialize it.
     */
    @Override
    public void createPartControl(final Composite parent) {

        // MULTI selection lets Activate and Delete work on several perspectives at once.
        viewer = new TableViewer(parent, SWT.H_SCROLL | SWT.MULTI | SWT.V_SCROLL);
        // BaseWorkbenchContentProvider and WorkbenchLabelProvider get rows and labels through the
        // IWorkbenchAdapter of the input and of its elements.
        viewer.setContentProvider(new BaseWorkbenchContentProvider());
        viewer.setLabelProvider(new WorkbenchLabelProvider());
        viewer.setInput(LogPerspectivesModel.getInstance());

        // Any model change only schedules a viewer refresh; the table then re-reads the model
        // rather than applying deltas.
        contextListener = new IContextListener() {
            public void contextChanged() {
                refresh();
            }
        };
        LogPerspectivesModel.getInstance().addContextListener(contextListener);
        // The actions must exist before hookContextMenu and hookDoubleClickAction, because those
        // refer to the action fields.
        makeActions();
        hookContextMenu();
        hookDoubleClickAction();

        // Registration runs on a later pass of the UI event loop instead of during part creation.
        // dispose removes the listener from the site's page.
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                getSite().getWorkbenchWindow()
                        .getActivePage()
                        .addPartListener(WorkspaceView.this);
            }
        });

    }

    /**
     * Model notifications may arrive off the UI thread, so the viewer refresh is posted to the
     * display thread with asyncExec.
     */
    private void refresh() {
        getSite().getShell()
                .getDisplay()
                .asyncExec(new Runnable() {
                    public void run() {
                        viewer.refresh();
                    }
                });
    }

    private void hookContextMenu() {
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        // With remove-all-when-shown the menu is emptied before every display and rebuilt by
        // fillContextMenu, so it always shows the current action set.
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(final IMenuManager manager) {
                WorkspaceView.this.fillContextMenu(manager);
            }
        });
        final Menu menu = menuMgr.createContextMenu(viewer.getControl());
        viewer.getControl()
                .setMenu(menu);
        // Registering with the site lets other contributions add items at the "additions"
        // separators.
        getSite().registerContextMenu(menuMgr, viewer);
    }

    /**
     * Order is Activate, separator, New and Delete, separator, Properties; both separators carry
     * the same "additions" name.
     */
    private void fillContextMenu(final IMenuManager manager) {
        manager.add(openLogPerspectiveAction);
        manager.add(new Separator("additions"));
        manager.add(newLogPerspectiveAction);
        manager.add(removeLogPerspectiveAction);
        manager.add(new Separator("additions"));
        manager.add(modifyLogPerspectiveAction);

    }

    private void makeActions() {
        openLogPerspectiveAction = new OpenLogPerspectiveAction();
        newLogPerspectiveAction = new NewLogPerspectiveAction();
        removeLogPerspectiveAction = new RemoveLogPerspectiveAction();
        modifyLogPerspectiveAction = new ModifyLogPerspectiveAction();
    }

    /**
     * A double-click takes the same path as the Activate menu item, including its connection and
     * empty-selection checks.
     */
    private void hookDoubleClickAction() {
        viewer.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(final DoubleClickEvent event) {
                openLogPerspectiveAction.run();
            }
        });
    }

    /**
     * Passing the focus request to the viewer's control.
     */
    @Override
    public void setFocus() {
        viewer.getControl()
                .setFocus();
    }

    @Override
    public void dispose() {
        // Unregistering here keeps the singleton model from calling refresh on this disposed view.
        LogPerspectivesModel.getInstance().removeContextListener(contextListener);
        getSite().getPage()
                .removePartListener(this);
        super.dispose();
    }

    /**
     * Opens a LogEditor for each selected perspective.
     */
    class OpenLogPerspectiveAction extends Action implements ActionFactory.IWorkbenchAction {

        public OpenLogPerspectiveAction() {
            super();
            setText("Activate");
            setToolTipText("Activate selected log perspectives");
            setImageDescriptor(MainPlugin.getImageDescriptor("icons/run_exc.gif"));
            setId("com.braterio.logfaces.client.plugin.open");
            setActionDefinitionId("com.braterio.logfaces.client.plugin.open");

        }

        /**
         * Empty body to satisfy ActionFactory.IWorkbenchAction; the action holds no resources.
         */
        public void dispose() {
        }

        @Override
        public void run() {

            // Without a connection an error is shown and nothing is opened.
            if (LfsConnector.getInstance()
                    .getConnection() == null) {
                MessageDialog.openError(getSite().getShell(), "Error", "Not connected to server");
                return;
            }

            final IWorkbenchWindow window = getSite().getWorkbenchWindow();
            if (window != null) {
                // An empty selection makes the action a silent no-op.
                if (viewer.getSelection()
                        .isEmpty() == false) {
                    try {
                        // Each selected element is cast to PerspectiveVO, so the table is assumed
                        // to hold only those.
                        Object[] selection = ((IStructuredSelection) (viewer.getSelection())).toArray();

                        // open view when still not open
                        // open view and make active to front

                        IWorkbenchPage page = window.getActivePage();
                        for (int i = 0; i < selection.length; i++) {
                            final PerspectiveVO vo = (PerspectiveVO) selection[i];

                            // Editors open in selection order. If one throws, the loop ends at the
                            // catch and the later perspectives are not opened.
                            page.openEditor(new LogEditorInput(vo), "com.braterio.logfaces.client.LogEditor");
                        }

                    }
                    catch (Exception e) {

                        // One error dialog reports the first failure's message.
                        MessageDialog
                                .openError(window.getShell(), "Error", "Error opening view:" + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Deletes the selected perspectives after confirmation; unlike the other actions it does not
     * check the server connection.
     */
    class RemoveLogPerspectiveAction extends Action {

        private IStructuredSelection selection;

        public RemoveLogPerspectiveAction() {
            super();
            setText("Delete");
            setToolTipText("Delete selected log perspectives");
            setImageDescriptor(MainPlugin.getImageDescriptor("/icons/close.gif"));
            setId("com.braterio.logfaces.client.plugin.removeLogPerspective");
            setActionDefinitionId("com.braterio.logfaces.client.plugin.removeLogPerspective");
        }

        /**
         * Enables the action when the structured selection has at least one element; any other
         * selection type disables it.
         */
        public void selectionChanged(final IWorkbenchPart part, final ISelection sel) {
            if (sel instanceof IStructuredSelection) {
                selection = (IStructuredSelection) sel;
                setEnabled(selection.size() >= 1);
            }
            else {
                setEnabled(false);
            }

        }

        @Override
        public void run() {
            final IWorkbenchWindow window = getSite().getWorkbenchWindow();
            if (window != null) {
                if (viewer.getSelection()
                        .isEmpty() == false) {
                    Object[] selection = ((IStructuredSelection) (viewer.getSelection())).toArray();

                    final IWorkbenchPage page = window.getActivePage();

                    // The confirm dialog has no parent shell; answering No or closing it removes
                    // nothing.
                    boolean answer =
                            MessageDialog.openConfirm(null, "Confirm",
                                    "Remove the selected perspectives from workspace?\n\n(operation can't be recovered)");

                    if (answer) {
                        for (int i = 0; i < selection.length; i++) {
                            final PerspectiveVO vo = (PerspectiveVO) selection[i];
                            // An open editor for the perspective is closed first; passing true
                            // lets the workbench ask to save it if dirty.
                            final IEditorPart editor = page.findEditor(new LogEditorInput(vo));
                            if (editor != null)
                                page.closeEditor(editor, true);

                            // The model entry is removed by name, which is the key the model uses
                            // here.
                            LogPerspectivesModel.getInstance()
                                    .removePerspective(vo.getName());
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates a perspective through the dialog, opens its editor and adds it to the model.
     */
    class NewLogPerspectiveAction extends Action {
        public NewLogPerspectiveAction() {
            super();
            setText("Create new log perspective");
            setImageDescriptor(MainPlugin.getImageDescriptor("icons/add.gif"));
            setId("com.braterio.logfaces.client.plugin.perspectiveWizard");
            setActionDefinitionId("com.braterio.logfaces.client.plugin.perspectiveWizard");
        }

        @Override
        public void run() {
            if (LfsConnector.getInstance()
                    .getConnection() == null) {
                MessageDialog.openError(getSite().getShell(), "Error", "Not connected to server");
                return;
            }

            final IWorkbenchWindow window = getSite().getWorkbenchWindow();
            final PerspectiveVO vo = new PerspectiveVO();
            // Default name includes the PersistentCounter value, e.g. "New perspective (3)" when
            // the counter returns 3.
            vo.setName("New perspective (" + PersistentCounter.getInstance()
                    .getCounter() + ")");
            vo.setActivated(true);
            // New perspectives start activated with a size of 20000.
            vo.setSize(20000);

            LogPerspectiveDlg dlg = new LogPerspectiveDlg(getSite(), vo);
            dlg.open();

            // Any return other than OK abandons the new object; it never reaches the model.
            if (dlg.getReturnCode() != Window.OK)
                return;

            try {
                final LogEditorInput input = new LogEditorInput(vo);
                // The editor opens before the model add, so if openEditor throws, addPerspective
                // is skipped and the perspective is not stored.
                window.getActivePage()
                        .openEditor(input, "com.braterio.logfaces.client.LogEditor");
                LogPerspectivesModel.getInstance()
                        .addPerspective(vo);

            }
            catch (Exception e) {
                e.printStackTrace();
                MessageDialog.openError(null, "Operation failed", e.getMessage());
            }

        }
    }

    /**
     * Edits one perspective in place through the same dialog used for creation.
     */
    class ModifyLogPerspectiveAction extends Action {

        private IStructuredSelection selection;

        public ModifyLogPerspectiveAction() {
            super();
            setText("Properties");
            setToolTipText("Modify log perspective");
            setImageDescriptor(MainPlugin.getImageDescriptor("icons/eclipse3_edit.gif"));
            setId("com.braterio.logfaces.client.plugin.propLogPerspective");
            setActionDefinitionId("com.braterio.logfaces.client.plugin.propLogPerspective");
        }

        public void selectionChanged(final IWorkbenchPart part, final ISelection sel) {
            if (sel instanceof IStructuredSelection) {
                selection = (IStructuredSelection) sel;
                // Enabled only for exactly one selected element; with any other count or selection
                // type it is disabled.
                setEnabled(selection.size() == 1);
            }
            else {
                setEnabled(false);
            }
        }

        @Override
        public void run() {
            if (LfsConnector.getInstance()
                    .getConnection() == null) {
                MessageDialog.openError(getSite().getShell(), "Error", "Not connected to server");
                return;
            }

            final IWorkbenchWindow window = getSite().getWorkbenchWindow();
            if (window != null) {
                if (viewer.getSelection()
                        .isEmpty() == false) {
                    // With several rows selected only the first element is edited.
                    final PerspectiveVO vo =
                            (PerspectiveVO) ((IStructuredSelection) (viewer.getSelection())).getFirstElement();
                    // The name is captured before the dialog because the dialog edits vo directly
                    // and may rename it.
                    final String oldName = vo.getName();
                    LogPerspectiveDlg dlg = new LogPerspectiveDlg(getSite(), vo);

                    dlg.open();

                    if (dlg.getReturnCode() == Window.OK) {
                        // Removing by the old name, then re-adding, makes a rename replace the
                        // entry: renaming "A" to "B" removes "A" and adds vo, now named "B".
                        LogPerspectivesModel.getInstance()
                                .removePerspective(oldName);
                        LogPerspectivesModel.getInstance()
                                .addPerspective(vo);
                    }

                }
            }
        }

    }

    /**
     * Keeps the table selection in step with the active editor by matching the editor title
     * against perspective names.
     */
    public void partActivated(IWorkbenchPart part) {
        // see what view is activated and focus on the log perspective

        try {
            if (part == null)
                return;

            if (part instanceof LogEditor) {
                LogEditor editor = (LogEditor) part;
                // Activation events can arrive after the table is gone, so a disposed table ends
                // the method.
                if (viewer.getTable()
                        .isDisposed())
                    return;

                TableItem[] items = viewer.getTable()
                        .getItems();
                // Clearing first means no row stays selected when no name matches the title.
                viewer.getTable()
                        .deselectAll();
                for (int i = 0; i < items.length; i++) {
                    TableItem item = items[i];
                    PerspectiveVO vo = (PerspectiveVO) item.getData();
                    // The first row whose name equals the title is selected and the scan stops.
                    if (vo.getName()
                            .equals(editor.getTitle())) {
                        viewer.getTable()
                                .select(i);
                        break;
                    }
                }

            }
        }
        catch (Exception ex) {
            // Errors, such as a row whose data is not a PerspectiveVO, are only printed so part
            // activation is not disturbed.
            ex.printStackTrace();
        }

    }

    /**
     * The remaining part-listener callbacks are intentionally empty; only activation affects the
     * table.
     */
    public void partBroughtToTop(IWorkbenchPart part) {
    }

    public void partClosed(IWorkbenchPart part) {
    }

    public void partDeactivated(IWorkbenchPart part) {
    }

    public void partOpened(IWorkbenchPart part) {
    }

}
