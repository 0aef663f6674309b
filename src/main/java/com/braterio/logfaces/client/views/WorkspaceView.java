/*
 * Shows the log perspectives held by the LogPerspectivesModel singleton in a multi-select table,
 * with toolbar, context-menu and double-click hooks that run inner actions to activate, add,
 * duplicate, remove and modify perspectives. A ContextListener on the model sends every model
 * change to refresh, which updates the table later on the UI thread. The view also listens to
 * workbench parts, so activating a LogEditor selects the row whose perspective name equals the
 * editor title. createPartControl builds the viewer and the actions before anything else uses
 * them, and dispose removes both listeners.
 */
package com.braterio.logfaces.client.views;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.actions.OpenLogPerspectiveAction;
import com.braterio.logfaces.client.dialogs.LogPerspectiveDlg;
import com.braterio.logfaces.client.editors.LogEditor;
import com.braterio.logfaces.client.editors.LogEditorInput;
import com.braterio.logfaces.client.model.ContextListener;
import com.braterio.logfaces.client.model.EventStyles;
import com.braterio.logfaces.client.model.LogPerspectivesModel;
import com.braterio.logfaces.client.model.PerspectiveVO;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.prefs.PersistentCounter;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.log4j.LfsLevel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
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

/**
 * Implements IPartListener only so that partActivated can keep the table selection in step with
 * the active LogEditor.
 */
public class WorkspaceView extends ViewPart implements IPartListener {
	private static Logger log = LogManager.getLogger(WorkspaceView.class);
	private TableViewer viewer;
	private ContextListener contextListener;
	private OpenAction openAction;
	private NewAction newAction;
	private RemoveAction removeAction;
	private ModifyAction modifyAction;
	private DuplicateAction duplicateAction;

	public static final String ID = "com.braterio.logfaces.client.WorkspaceView";

	public WorkspaceView() {
	}

	public void init(IViewSite site, IMemento memento) throws PartInitException {
		super.init(site, memento);
	}

	public void saveState(IMemento memento) {
		super.saveState(memento);
	}

	public void createPartControl(Composite parent) {
		// SWT.MULTI allows several rows to be selected. RemoveAction handles every selected row,
		// while the open, modify and duplicate actions use only the first one.
		viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new BaseWorkbenchContentProvider());
		viewer.setLabelProvider(new WorkbenchLabelProvider());
		// The model singleton is the table's input. Code elsewhere in the view casts each row's
		// data to PerspectiveVO.
		viewer.setInput(LogPerspectivesModel.getInstance());
		viewer.getControl().setBackground(EventStyles.BG_LFS);
		// Model changes are not applied to the widget here. They go through refresh, which posts
		// the update to the UI thread with asyncExec.
		contextListener = new ContextListener() {
			@Override
			public void contextChanged() {
				WorkspaceView.this.refresh();
			}
		};
		LogPerspectivesModel.getInstance().addContextListener(contextListener);

		// The actions must exist before the menu, toolbar and double-click hooks run, because
		// those hooks add or call the action fields directly.
		makeActions();
		hookContextMenu();
		hookActionBar();
		hookDoubleClickAction();

		WorkspaceView me = this;
		// The part listener is added later on the UI thread, to the window's active page at that
		// moment, rather than during part creation.
		Display.getDefault().asyncExec(() -> {
			getSite().getWorkbenchWindow().getActivePage().addPartListener(me);
		});
	}

	private void refresh() {
		Display.getDefault().asyncExec(() -> {
			// The posted runnable can run after the view is disposed, so the viewer is checked
			// first.
			if (viewer != null && viewer.getControl().isDisposed() == false) {
				viewer.refresh();
			}
		});
	}

	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is emptied each time it is shown, so fillContextMenu rebuilds it from the
		// current selection.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				WorkspaceView.this.fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		// Registering the menu lets workbench contributions join it, for example at the
		// "additions" separators.
		getSite().registerContextMenu(menuMgr, viewer);
	}

	private void hookActionBar() {
		IToolBarManager manager = getViewSite().getActionBars().getToolBarManager();
		manager.add(openAction);
		manager.add(new Separator("additions"));
		manager.add(newAction);
	}

	private void fillContextMenu(IMenuManager manager) {
		IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
		// With no selection only Add makes sense. With one or more rows selected, all actions are
		// offered.
		if (selection.isEmpty()) {
			manager.add(newAction);
		} else {
			manager.add(openAction);
			manager.add(new Separator("additions"));
			manager.add(newAction);
			manager.add(duplicateAction);
			manager.add(removeAction);
			manager.add(new Separator("additions"));
			manager.add(modifyAction);
		}
	}

	private void makeActions() {
		openAction = new OpenAction();
		newAction = new NewAction();
		removeAction = new RemoveAction();
		modifyAction = new ModifyAction();
		duplicateAction = new DuplicateAction();
	}

	private void hookDoubleClickAction() {
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// A double-click behaves like the Activate action, which opens the first selected
				// perspective.
				WorkspaceView.this.openAction.run();
			}
		});
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	@Override
	public void dispose() {
		// Both listeners registered in createPartControl are removed before the superclass
		// disposes the part.
		LogPerspectivesModel.getInstance().removeContextListener(contextListener);
		getSite().getPage().removePartListener(this);
		super.dispose();
	}

	class OpenAction extends Action implements ActionFactory.IWorkbenchAction {
		public OpenAction() {
			super();
			setText("Activate");
			setToolTipText("Activate selected log perspectives");
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/run_exc.gif"));
			setId(getClass().getName());
		}

		public void dispose() {
		}

		public void run() {
			IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
			// Only the first selected element is activated. An empty selection yields null, and
			// nothing happens.
			PerspectiveVO vo = (PerspectiveVO) selection.getFirstElement();
			if (vo != null) {
				new OpenLogPerspectiveAction(vo).run();
			}
		}
	}

	class NewAction extends Action {
		public NewAction() {
			super();
			setText("Add");
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/add.gif"));
			setId(getClass().getName());
		}

		public void run() {
			PerspectiveVO vo = new PerspectiveVO();
			CriteriaFilter criteria = new JexlCriteria();
			// A new perspective starts with one rule that compares loggerLevel with TRACE using
			// Operation.emore.
			criteria.addRule().addCondition(EventAttribute.loggerLevel, Operation.emore, LfsLevel.TRACE.toString());
			vo.setCriteria(criteria);
			// The name carries the persistent counter's current value; for example, a counter of 3
			// gives "New perspective (3)".
			vo.setName("New perspective (" + PersistentCounter.getInstance().getCounter() + ")");
			vo.setActivated(true);
			LogPerspectiveDlg dialog = new LogPerspectiveDlg(getSite().getShell(), vo);
			// The perspective is added to the model and opened only when the dialog returns OK; on
			// cancel the new object is dropped.
			if (dialog.open() == Dialog.OK) {
				LogPerspectivesModel.getInstance().addPerspective(vo);
				new OpenLogPerspectiveAction(vo).run();
			}
		}
	}

	class RemoveAction extends Action {
		private IStructuredSelection selection;

		public RemoveAction() {
			super();
			setText("Remove");
			setToolTipText("Delete selected log perspectives");
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/close.gif"));
			setId(getClass().getName());
		}

		/**
		 * Enabled when the structured selection holds at least one element, and disabled for any
		 * other kind of selection.
		 */
		public void selectionChanged(IWorkbenchPart part, ISelection incoming) {
			if (incoming instanceof IStructuredSelection) {
				selection = (IStructuredSelection) incoming;
				setEnabled((selection.size() >= 1));
			} else {
				setEnabled(false);
			}
		}

		public void run() {
			IWorkbenchWindow window = getSite().getWorkbenchWindow();
			if (window != null) {
				if (!viewer.getSelection().isEmpty()) {
					IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
					Object[] items = selection.toArray();
					IWorkbenchPage page = window.getActivePage();
					// The user confirms once for the whole batch before any editor is closed.
					// Cancelling leaves everything unchanged.
					if (!MessageDialog.openConfirm(null, "Confirm", "Remove the selected perspectives from workspace?\n\n(operation can't be recovered)"))
						return;
					for (int i = 0; i < items.length; i++) {
						PerspectiveVO vo = (PerspectiveVO) items[i];
						// Each perspective's open editor is found through a LogEditorInput built
						// from it. If closing that editor, with saving allowed, is refused, the
						// perspective stays and the loop moves on to the next item.
						IEditorPart editor = page.findEditor(new LogEditorInput(vo));
						if (editor != null && !page.closeEditor(editor, true))
							continue;
						LogPerspectivesModel.getInstance().removePerspective(vo.getName());
					}
				}
			}
		}
	}

	class ModifyAction extends Action {
		private IStructuredSelection selection;

		public ModifyAction() {
			super();
			setText("Modify");
			setToolTipText("Modify perspective settings");
			setImageDescriptor(MainPlugin.getImageDescriptor("/icons/preferences.gif"));
			setId(getClass().getName());
		}

		public void selectionChanged(IWorkbenchPart part, ISelection incoming) {
			if (incoming instanceof IStructuredSelection) {
				selection = (IStructuredSelection) incoming;
				// Unlike RemoveAction, this enables only when exactly one element is selected.
				setEnabled((selection.size() == 1));
			} else {
				setEnabled(false);
			}
		}

		public void run() {
			// Modifying requires a live server connection; without one, an error dialog is shown
			// and nothing is edited.
			if (LfsConnector.getInstance().getConnection() == null) {
				MessageDialog.openError(getSite().getShell(), "Error", "Not connected to server");
				return;
			}
			PerspectiveVO vo = getSelectedPerspective();
			if (vo != null) {
				// The old name is kept before the dialog is given the same object, because removal
				// is by name. Removing the old name and then adding the object replaces the entry
				// even if it was renamed.
				String oldName = vo.getName();
				LogPerspectiveDlg dialog = new LogPerspectiveDlg(getSite().getShell(), vo);
				dialog.open();
				if (dialog.getReturnCode() == Dialog.OK) {
					LogPerspectivesModel.getInstance().removePerspective(oldName);
					LogPerspectivesModel.getInstance().addPerspective(vo);
				}
			}
		}
	}

	/**
	 * Duplicate action
	 */
	class DuplicateAction extends Action implements ActionFactory.IWorkbenchAction {
		public DuplicateAction() {
			super();
			setText("Duplicate");
			setToolTipText("Duplicate selected perspective");
			setImageDescriptor(MainPlugin.getImageDescriptor("/icons/copy.gif"));
			setId(getClass().getName());
		}

		public void dispose() {
		}

		public void run() {
			PerspectiveVO vo = getSelectedPerspective();
			if (vo == null)
				return;
			// The dialog edits a clone, so cancelling leaves the original untouched. The copy's
			// name gets a suffix, for example "Errors" becomes "Errors (copy)".
			PerspectiveVO perspective = vo.clone();
			perspective.setName(String.format("%s (copy)", vo.getName()));
			LogPerspectiveDlg dialog = new LogPerspectiveDlg(getSite().getShell(), perspective);
			if (dialog.open() == Dialog.OK) {
				LogPerspectivesModel.getInstance().addPerspective(perspective);
				new OpenLogPerspectiveAction(perspective).run();
			}
		}

	}

	private PerspectiveVO getSelectedPerspective() {
		IWorkbenchWindow window = getSite().getWorkbenchWindow();
		// Returns the first selected perspective, or null when there is no workbench window or the
		// selection is empty.
		if (window != null && false == viewer.getSelection().isEmpty()) {
			IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
			return (PerspectiveVO) selection.getFirstElement();
		}
		return null;
	}

	@Override
	public void partActivated(IWorkbenchPart part) {
		try {
			if (part == null)
				return;
			if (part instanceof LogEditor) {

				LogEditor myEditor = (LogEditor) part;
				// Part events can arrive after the table is gone, so a disposed table ends the
				// handling.
				if (viewer.getTable().isDisposed() == true)
					return;

				TableItem[] items = viewer.getTable().getItems();
				// All rows are cleared and then the first row whose name matches the editor title
				// is selected. If no name matches, the table is left with nothing selected.
				viewer.getTable().deselectAll();
				for (int i = 0; i < items.length; i++) {
					if (((PerspectiveVO) items[i].getData()).getName().equals(myEditor.getTitle())) {
						viewer.getTable().select(i);
						break;
					}
				}
			}
		} catch (Exception ex) {
			// Any failure while matching rows, such as row data of another type, is logged instead
			// of being passed back to the workbench.
			WorkspaceView.log.error(ex.getMessage(), ex);
		}
	}

	/**
	 * The remaining IPartListener callbacks do nothing; only activation affects this view.
	 */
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
}
