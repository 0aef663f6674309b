/*
 * Offers a toolbar drop-down for saved queries: a create command, then one entry per query in the
 * QueryModel singleton. The menu is rebuilt each time it opens. Running an entry schedules a
 * background FetchQueryRapidJob for that query. Creating a query prepares a QueryVO with a
 * counter-based name, a one-hour time range, the default time zone and a WARN-level rule, then
 * shows QueryDialog. What happens after the dialog depends on how it was closed. A plain click
 * toggles the query view, unless a DashboardEditor is active.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.dialogs.QueryDialog;
import com.braterio.logfaces.client.editors.DashboardEditor;
import com.braterio.logfaces.client.jobs.FetchQueryRapidJob;
import com.braterio.logfaces.client.jobs.QueryDataFetcher;
import com.braterio.logfaces.client.model.ContextElement;
import com.braterio.logfaces.client.model.QueryModel;
import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.prefs.PersistentCounter;
import com.braterio.logfaces.client.types.TimeRange;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.log4j.LfsLevel;

import java.util.TimeZone;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

public class ListQueriesAction extends Action implements IMenuCreator {
	/**
	 * Shared by both getMenu overloads; only the latest menu is kept, and the previous one is
	 * disposed.
	 */
	private Menu fMenu;

	public ListQueriesAction() {
		super();
		setText("Queries");
		setToolTipText("Show query editor");
		setId(getClass().getName());
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/database.gif"));
		setMenuCreator(this);
	}

	@Override
	public Menu getMenu(Control parent) {
		if (fMenu != null)
			fMenu.dispose();
		fMenu = new Menu(parent);
		addActionToMenu(new AddQueryAction());
		new MenuItem(fMenu, SWT.SEPARATOR);
		ContextElement[] elements = QueryModel.getInstance().getEntries();
		for (int i = 0; i < elements.length; i++)
			addActionToMenu(new QueryAction((QueryVO) elements[i]));
		return fMenu;
	}

	@Override
	public Menu getMenu(Menu parent) {
		if (fMenu != null)
			fMenu.dispose();
		fMenu = new Menu(parent);
		addActionToMenu(new AddQueryAction());
		new MenuItem(fMenu, SWT.SEPARATOR);
		ContextElement[] elements = QueryModel.getInstance().getEntries();
		for (int i = 0; i < elements.length; i++)
			addActionToMenu(new QueryAction((QueryVO) elements[i]));
		return fMenu;
	}

	@Override
	public void dispose() {
		// noop
	}

	protected void addActionToMenu(Action action) {
		ActionContributionItem item = new ActionContributionItem(action);
		item.fill(fMenu, -1);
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
			// Toggles the view: it is shown if it is absent from the page and hidden if it is
			// present.
			IViewPart view = window.getActivePage().findView("com.braterio.logfaces.client.DBQ");
			if (view == null) {
				window.getActivePage().showView("com.braterio.logfaces.client.DBQ");
			} else {
				window.getActivePage().hideView(view);
			}
		} catch (Exception e) {
			MessageDialog.openError(window.getShell(), "Error", "Unable to open editor: " + e.getMessage());
		}
	}

	class AddQueryAction extends Action implements ActionFactory.IWorkbenchAction {

		AddQueryAction() {
			setText("Create new query");
			setToolTipText("Create new re-usable query");
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/add.gif"));
			setId(this.getClass().getName());
		}

		@Override
		public void run() {
			// The persistent counter supplies the default name; for example, a counter of 12 gives
			// "Query-12".
			int counter = PersistentCounter.getInstance().getCounter();
			QueryVO query = new QueryVO("Query-" + counter);
			// Time range before one hour; the two zero arguments are passed as given.
			query.setTimeRange(TimeRange.BEFORE_1_HOUR, 0, 0);
			query.setTimeZone(TimeZone.getDefault());
			QueryModel queryModel = QueryModel.getInstance();
			CriteriaFilter criteria = new JexlCriteria();
			// Default criteria is one logger-level condition against WARN, which the user can
			// change in the dialog.
			criteria.addRule().addCondition(EventAttribute.loggerLevel, Operation.emore, LfsLevel.WARN.name());
			query.setCriteria(criteria);
			QueryDialog dialog = new QueryDialog(Application.getShell(), query, true);
			// The dialog's return code decides the outcome: 1 discards the query, 0 saves it and
			// runs it at once, and any other code saves it without running it.
			switch (dialog.open()) {
			case 1:
				break;
			case 0:
				queryModel.addQuery(query);
				new QueryAction(query).run();
				break;
			default:
				queryModel.addQuery(query);
				break;
			}
		}

		@Override
		public void dispose() {
			// noop
		}
	}

	class QueryAction extends Action {

		/**
		 * Fixed at construction; the label and icon are taken from it once, so later changes to
		 * the query do not update them.
		 */
		private final QueryVO query;

		public QueryAction(QueryVO query) {
			this.query = query;
			setText(query.getName());
			setId(getClass().getName());
			// The icon is chosen in priority order: parametrized criteria first, then pinned, then
			// the plain query icon.
			if (Utils.isParametrized(query.getCriteria()))
				setImageDescriptor(MainPlugin.getImageDescriptor("icons/query-red.gif"));
			else if (query.isPin())
				setImageDescriptor(MainPlugin.getImageDescriptor("icons/flag.png"));
			else
				setImageDescriptor(MainPlugin.getImageDescriptor("icons/query.gif"));
		}

		@Override
		public void run() {
			QueryDataFetcher fetcher = new QueryDataFetcher(query, true);
			FetchQueryRapidJob job = new FetchQueryRapidJob(fetcher);
			// Marking the job as user-initiated lets the platform show its progress to the user;
			// schedule returns at once, and the fetch runs in the background.
			job.setUser(true);
			job.schedule();
		}
	}
}
