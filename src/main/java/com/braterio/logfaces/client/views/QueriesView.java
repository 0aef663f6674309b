/*
 * Lists the saved queries of the QueryModel singleton in a single-selection table and offers
 * actions to run, add, duplicate, edit and remove them. The table selection sets currentQuery and
 * enables the actions, and every action reads that shared field. Dialog-based actions write back
 * through the model, whose context listener refreshes the table asynchronously, then reselect the
 * affected row. A part listener registered on the active page reselects the query whose name
 * equals the title of an activated QueryResultsEditor.
 */
package com.braterio.logfaces.client.views;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.dialogs.QueryDialog;
import com.braterio.logfaces.client.editors.QueryResultsEditor;
import com.braterio.logfaces.client.jobs.FetchQueryRapidJob;
import com.braterio.logfaces.client.jobs.QueryDataFetcher;
import com.braterio.logfaces.client.jobs.UpdatePinJob;
import com.braterio.logfaces.client.model.ContextListener;
import com.braterio.logfaces.client.model.EventStyles;
import com.braterio.logfaces.client.model.QueryModel;
import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.prefs.PersistentCounter;
import com.braterio.logfaces.client.types.TimeRange;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.log4j.LfsLevel;

import java.util.TimeZone;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.part.ViewPart;

public class QueriesView extends ViewPart implements IPartListener {
    private Logger log = LogManager.getLogger(getClass());
	private TableViewer viewer;
	private QueryVO currentQuery;
	private IAction executeQueryAction;
	private IAction addQueryAction;
	private IAction removeQueryAction;
	private IAction editQueryAction;
	private IAction duplicateQueryAction;
	/**
	 * Shared with the rest of the client; the table takes it as input, so rows follow the model's
	 * contents.
	 */
	private QueryModel queryModel = QueryModel.getInstance();
	public static final String ID = "com.braterio.logfaces.client.DBQ";

	public void init(IViewSite site, IMemento memento) throws PartInitException {
        super.init(site, memento);
	}

    public void saveState(IMemento memento) {
        super.saveState(memento);
    }

    public void createPartControl(Composite parent) {
		viewer = new TableViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new BaseWorkbenchContentProvider());
		viewer.setLabelProvider(new WorkbenchLabelProvider());
		viewer.setInput(queryModel);
		// The listener reads the action fields only when an event fires, by which time
		// contributeToActionBars has created them.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
                // The table is created with SWT.SINGLE, so the first element is the whole
                // selection.
                currentQuery = selection.isEmpty() ? null : (QueryVO)selection.toArray()[0];
                executeQueryAction.setEnabled(! selection.isEmpty());
                removeQueryAction.setEnabled(! selection.isEmpty());
                editQueryAction.setEnabled(! selection.isEmpty());
                duplicateQueryAction.setEnabled(! selection.isEmpty());
            }
		});
        queryModel.addContextListener(new ContextListener() {
            public void contextChanged() {
                refresh();
            }});
		contributeToActionBars();
		hookContextMenu();
		hookDoubleClickAction();
		final QueriesView me = this;
		// The part listener is added in a later event-loop turn, from the window's active page at
		// that time, not during createPartControl.
		Display.getDefault().asyncExec(new Runnable() {
		    public void run() {
        		getSite().getWorkbenchWindow().getActivePage().addPartListener(me);
		    }
		});
	}

	private void refresh() {
	    // Model changes may be reported off the UI thread, so the refresh is posted to the
	    // display; the disposal check covers a view closed before the runnable runs.
	    Display.getDefault().asyncExec(new Runnable() {
	        public void run() {
	            if (! viewer.getControl().isDisposed()) {
	                viewer.refresh();
	            }
	        }
	    });
	}

	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// With remove-all-when-shown the menu is emptied and rebuilt by fillContextMenu on each
		// opening, so it reflects the selection at that moment.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		viewer.getControl().setBackground(EventStyles.BG_LFS);
		getSite().registerContextMenu(menuMgr, viewer);
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		// All five actions are created here, but only execute and add go on the toolbar; the
		// others are reachable only from the context menu.
		executeQueryAction = new ExecuteQueryAction();
		addQueryAction = new AddQueryAction();
		removeQueryAction = new RemoveQueryAction();
		editQueryAction = new EditQueryAction();
		duplicateQueryAction = new DuplicateQueryAction();
		bars.getToolBarManager().add(executeQueryAction);
		bars.getToolBarManager().add(addQueryAction);
	}

	private void fillContextMenu(IMenuManager manager) {
		IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
		// With no selected row the menu stays empty, so adding a query from the menu requires a
		// selected row.
		if (selection.isEmpty()) {
			return;
		}
		manager.add(executeQueryAction);
		manager.add(new Separator("additions"));
		manager.add(new Separator("additions"));
		manager.add(addQueryAction);
		manager.add(duplicateQueryAction);
		manager.add(removeQueryAction);
        manager.add(new Separator("additions"));
		manager.add(editQueryAction);
    }

	private void hookDoubleClickAction() {
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// Goes through the action's run, which returns when there is no current query.
				executeQueryAction.run();
			}
		});
	}

	public void setFocus() {
		viewer.getControl().setFocus();
	}

	public void dispose() {
	    getSite().getPage().removePartListener(this);
	    super.dispose();
	}

	class ExecuteQueryAction extends Action implements ActionFactory.IWorkbenchAction {
		ExecuteQueryAction() {
			setText("Fetch and display results");
			setToolTipText("Run query and display results");
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/run_exc.gif"));
			setId(getClass().getName());
			setEnabled(false);
		}

		/**
		 * Requires a current query and a live server connection; otherwise it returns, with an
		 * error dialog in the connection case. The fetch runs as a scheduled job marked as a user
		 * job, so this method returns before results arrive.
		 */
		public void run() {
			if (currentQuery == null) {
				return;
			}
			if (LfsConnector.getInstance().getConnection() == null) {
			    MessageDialog.openError(getSite().getShell(), "Not connected to server", "Please try again when connection regained");
			    return;
			}
			QueryDataFetcher fetcher = new QueryDataFetcher(currentQuery, true);
			FetchQueryRapidJob job = new FetchQueryRapidJob(fetcher);
			job.setUser(true);
			job.schedule();
		}

		public void dispose() {
		}
	}

	class AddQueryAction extends Action implements ActionFactory.IWorkbenchAction {
		AddQueryAction() {
			setText("Add query");
			setToolTipText("Add new query");
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/add.gif"));
			setId(getClass().getName());
		}

		public void run() {
            // The counter numbers default names, e.g. a counter of 7 gives "Query-7".
            int counter = PersistentCounter.getInstance().getCounter();
			QueryVO query = new QueryVO("Query-"+counter);
			// New queries start with a one-hour time range, the JVM default time zone and one rule
			// comparing logger level with WARN using emore, all editable in the dialog.
			query.setTimeRange(TimeRange.BEFORE_1_HOUR, 0L, 0L);
			query.setTimeZone(TimeZone.getDefault());
			CriteriaFilter criteria = new JexlCriteria();
			criteria.addRule().addCondition(EventAttribute.loggerLevel, Operation.emore, LfsLevel.WARN.toString());
			query.setCriteria(criteria);
            QueryDialog dialog = new QueryDialog(getSite().getShell(), query, true);
			int rc = dialog.open();
            // Return code 0 adds and runs the query, code 1 leaves without adding anything, and
            // any other code adds it without running. In the running case currentQuery is set
            // first because ExecuteQueryAction reads that field.
            switch (rc) {
			case 0:
				currentQuery = query;
				queryModel.addQuery(query);
				new ExecuteQueryAction().run();
				break;
			case 1:
				return;
			default:
				queryModel.addQuery(query);
				currentQuery = query;
			}
			selectQuery(currentQuery.getName());
		}

		public void dispose() {
		}
	}

	class RemoveQueryAction extends Action implements ActionFactory.IWorkbenchAction {
		RemoveQueryAction() {
			setText("Remove query");
			setToolTipText("Remove selected query");
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/close.gif"));
			setId(getClass().getName());
			setEnabled(false);
		}

		/**
		 * After confirmation the query is removed from the model by name and the table selection
		 * cleared. For a pin query the pin job is run with the removed query before currentQuery
		 * is reset, since it still needs that object.
		 */
		public void run() {
            if (currentQuery == null) {
                return;
            }
            if (! MessageDialog.openConfirm(getSite().getShell(), "Confirm", "Remove this query?")) {
                return;
            }
            queryModel.removeQuery(currentQuery.getName());
            viewer.getTable().deselectAll();
            if (currentQuery.isPin()) {
                UpdatePinJob.run(currentQuery);
            }
            currentQuery = null;
            viewer.refresh();
		}

		public void dispose() {
		}
	}

	class EditQueryAction extends Action implements ActionFactory.IWorkbenchAction {
		EditQueryAction() {
			setText("Modify query");
			setToolTipText("Modify query properties");
			setImageDescriptor(MainPlugin.getImageDescriptor("/icons/preferences.gif"));
			setId(getClass().getName());
            setEnabled(false);
		}

		public void run() {
            if (currentQuery == null) {
                return;
            }
            // The dialog works on a clone, so returning code 1 leaves the stored query untouched
            // and only restores its row selection.
            QueryDialog dialog = new QueryDialog(getSite().getShell(), currentQuery.clone(), true);
            int rc = dialog.open();
            if (rc == 1) {
                selectQuery(currentQuery.getName());
                return;
            }
            // The old entry is removed by its name before currentQuery is replaced with the dialog
            // result, since the edited query may carry a different name. Code 0 also runs the
            // result, and pin queries get their pin job afterwards.
            queryModel.removeQuery(currentQuery.getName());
            currentQuery = dialog.getResult();
            queryModel.addQuery(currentQuery);
            if (rc == 0) {
                new ExecuteQueryAction().run();
            }
            if (currentQuery != null) {
                selectQuery(currentQuery.getName());
            }
            if (currentQuery.isPin()) {
                UpdatePinJob.run(currentQuery);
            }
		}

		public void dispose() {
		}
	}

	class DuplicateQueryAction extends Action implements ActionFactory.IWorkbenchAction {
		DuplicateQueryAction() {
			setText("Duplicate query");
			setToolTipText("Duplicate selected query");
			setImageDescriptor(MainPlugin.getImageDescriptor("/icons/copy.gif"));
			setId(getClass().getName());
			setEnabled(false);
		}

		public void run() {
            if (currentQuery == null) {
                return;
            }
            // The copy is named after the source plus "(copy)", e.g. "Query-7" becomes
            // "Query-7(copy)"; return codes are handled as in AddQueryAction.
            final QueryVO vo = currentQuery.clone();
			vo.setName(currentQuery.getName() + "(copy)");
			// for pin-queries we need to make sure ID is unique
			if (vo.isPin()) {
			    vo.setPinID(UUID.randomUUID().toString());
			}
            QueryDialog dialog = new QueryDialog(getSite().getShell(), vo, true);
            int rc = dialog.open();
            switch (rc) {
            case 0:
                currentQuery = vo;
                queryModel.addQuery(currentQuery);
                new ExecuteQueryAction().run();
                break;
            case 1:
                return;
            default:
                currentQuery = vo;
                queryModel.addQuery(currentQuery);
            }
            selectQuery(currentQuery.getName());
		}

		public void dispose() {
		}
	}

	/**
	 * Selects the row of the named query. After this call duplicate is enabled whenever there is
	 * a current query.
	 */
	private void selectQuery(String name) {
	    // Does nothing once the table is disposed, as when a part event arrives after the view has
	    // closed.
	    if (viewer.getTable().isDisposed()) {
	        return;
	    }
	    int index = queryModel.getQueryIndex(name);
        // The row index comes from the model and is applied after the table refresh, so it
        // addresses the refreshed rows.
        viewer.getTable().deselectAll();
        viewer.refresh();
	    viewer.getTable().select(index);
	    duplicateQueryAction.setEnabled(currentQuery != null);
	}

	public void partActivated(IWorkbenchPart part) {
	    // Only QueryResultsEditor parts are matched, by title against query names; exceptions are
	    // logged so they do not escape the part listener.
	    try {
	        if (part == null) {
	            return;
	        }
	        if (part instanceof QueryResultsEditor) {
	            QueryResultsEditor myEditor = (QueryResultsEditor)part;
	            selectQuery(myEditor.getTitle());
	        }
	    } catch (Exception ex) {
	        log.error(ex.getMessage(), ex);
	    }
	}

    public void partBroughtToTop(IWorkbenchPart part) {
    }

	public void partClosed(IWorkbenchPart part) {
	}

	public void partDeactivated(IWorkbenchPart part) {
	}

	public void partOpened(IWorkbenchPart part) {
	}
}
