/*
 * Toolbar action with a dropdown. Clicking the button shows the DBQ view. The dropdown lists every
 * query currently in QueryModel, and choosing one schedules a FetchQueryJob for it with 100 as the
 * last argument. The menu is rebuilt on each getMenu(Control) call, so it always reflects the
 * model at that moment.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.jobs.FetchQueryJob;
import com.braterio.logfaces.client.model.ContextElement;
import com.braterio.logfaces.client.model.QueryModel;
import com.braterio.logfaces.client.model.QueryVO;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Displays DBQ view with all configured queries.
 */
public class ListQueriesAction extends Action implements IMenuCreator {
	private final IWorkbenchWindow window;
	/**
	 * Holds the most recent dropdown, so the next getMenu call can dispose it and addActionToMenu
	 * knows which menu to fill.
	 */
	private Menu fMenu;

	/**
	 * The constructor.
	 */
	public ListQueriesAction(IWorkbenchWindow window) {
		this.window = window;
		setText("My queries");
		setToolTipText("Show query editor");
		setId("com.braterio.logfaces.client.plugin.dbQueriesForm");
		setActionDefinitionId("com.braterio.logfaces.client.plugin.dbQueriesForm");
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/database.gif"));
		setMenuCreator(this);
	}

	/**
	 * Creates pulldown menu
	 */
	public Menu getMenu(Control parent) {
		if (fMenu != null) {
			// Disposing the previous menu before building a new one keeps each dropdown request
			// from leaving an old native menu behind.
			fMenu.dispose();
		}
		fMenu = new Menu(parent);
		ContextElement[] queries = QueryModel.getInstance().getEntries();
		for (int i = 0; i < queries.length; i++) {
			// Every entry must be a QueryVO, otherwise the cast throws.
			QueryVO qvo = (QueryVO)queries[i];
			addActionToMenu(new QueryAction(qvo));
		}
		return fMenu;
	}

	/**
	 * Only a Control parent is supported; returning null for a Menu parent means the action offers
	 * no cascading submenu.
	 */
	public Menu getMenu(Menu parent) {
		return null;
	}

	public void dispose() {

	}

	/**
	 * fMenu must already exist, so this is only called from getMenu(Control) after it creates the
	 * menu; the -1 index appends at the end.
	 */
	protected void addActionToMenu(Action action) {
		ActionContributionItem item = new ActionContributionItem(action);
		item.fill(fMenu, -1);
	}

	/**
	 * Shows DBQ view.
	 */
	public void run() {
		if (window != null) {
			try {
				// Errors while opening the view are printed and shown in an error dialog.
				window.getActivePage().showView("com.braterio.logfaces.client.DBQ");
			} catch (Exception e) {
				e.printStackTrace();
				MessageDialog.openError(window.getShell(), "Error", "Unable to open editor: " + e.getMessage());
			}
		}
	}

	/**
	 * Inner class, so run can use the enclosing action's window; each instance keeps the QueryVO
	 * it was built for.
	 */
	class QueryAction extends Action {
		private final QueryVO query;

		public QueryAction(QueryVO qvo) {
			this.query = qvo;
			setText(query.getName());
			setId("com.braterio.logfaces.client.plugin.dbQuery");
			setActionDefinitionId("com.braterio.logfaces.client.plugin.dbQuery");
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/query.gif"));
		}

		public void run() {
			FetchQueryJob job = new FetchQueryJob(window, query, 100);
			job.setUser(true);
			job.schedule();
		}
	}
}
