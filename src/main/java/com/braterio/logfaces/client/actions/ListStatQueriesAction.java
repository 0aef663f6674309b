/*
 * Declares a "Statistics" drop-down whose menu lists one entry per query in the QueryModel
 * singleton, rebuilt each time it opens. isEnabled is overridden to always return false. Neither
 * the action itself nor its per-query entries do anything when run.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.model.ContextElement;
import com.braterio.logfaces.client.model.QueryModel;
import com.braterio.logfaces.client.model.QueryVO;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchWindow;

public class ListStatQueriesAction extends Action implements IMenuCreator {

	IWorkbenchWindow window;
	private Menu fMenu;

	public ListStatQueriesAction(IWorkbenchWindow window) {
		super();
		this.window = window;
		setText("Statistics");
		setToolTipText("Shows statistical distributions");

		setId(getClass().getName());
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/bars.gif"));
		setMenuCreator(this);
	}

	@Override
	public boolean isEnabled() {
		// Always reports disabled, whatever setEnabled was given.
		return false;
	}

	public Menu getMenu(Control parent) {
		// Any earlier menu is disposed before a new one is built, so only one is alive at a time.
		if (fMenu != null)
			fMenu.dispose();
		fMenu = new Menu(parent);
		ContextElement[] elements = QueryModel.getInstance().getEntries();
		for (int i = 0; i < elements.length; i++)
			addActionToMenu(new QueryAction((QueryVO) elements[i]));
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

	@Override
	public void run() {

	}

	class QueryAction extends Action {
		QueryVO query;

		public QueryAction(QueryVO query) {
			this.query = query;
			// The menu label is the query's name, read once when the entry is built.
			setText(query.getName());
			setId(getClass().getName());
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/query.gif"));
		}

		@Override
		public void run() {

		}
	}

}
