/*
 * Builds a toolbar drop-down that lists each dashboard held by the shared DashboardsModel
 * singleton and adds commands to add, duplicate, remove and remove all dashboards. Every time a
 * menu is requested, the previous menu is disposed and a new one is built from the model, so the
 * list matches the model when it opens. The nested actions all edit the same model instance. When
 * they create or pick a dashboard, they pass it to ShowDashboardAction, which brings an existing
 * DashboardEditor to the front or opens a new one. When the model is empty, a toolbar click opens
 * the add dialog instead of a menu.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.WorkspaceHolder;
import com.braterio.logfaces.client.dashboard.Dashboard;
import com.braterio.logfaces.client.dashboard.DashboardsModel;
import com.braterio.logfaces.client.dialogs.ListSelectionDialog;
import com.braterio.logfaces.client.editors.DashboardEditor;
import com.braterio.logfaces.client.editors.DashboardEditorInput;
import com.braterio.logfaces.client.model.ChoiceModel;
import com.braterio.logfaces.client.utils.Compatibility;
import com.braterio.logfaces.client.utils.Utils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public class ListDashboardsAction extends Action implements IMenuCreator {
	private Menu menu;
	/**
	 * Fetched once at construction; every nested action reads and writes through this same
	 * reference.
	 */
	private DashboardsModel dashboards = DashboardsModel.getInstance();

	public ListDashboardsAction() {
		setId(getClass().getName());
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/dashboard.gif"));
		setMenuCreator(this);
		// Enablement is fixed at construction from the server compatibility check, and the tooltip
		// follows it; nothing here checks it again later.
		boolean enabled = Compatibility.canUseDashboards();
		setText("Dashboards");
		setToolTipText(enabled ? "Show dashboard view"
				: "This server version doesn't support Dashboards\nMinimum server requirement for Dashboards is v4.2.0");
		setEnabled(enabled);
	}

	@Override
	public Menu getMenu(Control parent) {
		// Returning null means no drop-down; runWithEvent relies on this to fall back to the add
		// dialog.
		if (dashboards.isEmpty())
			return null;
		// Only one menu is kept at a time; the old one is disposed before its replacement is
		// built.
		if (menu != null)
			menu.dispose();
		menu = new Menu(parent);
		for (Dashboard dashboard : dashboards.getDashboards()) {
			Action action = new ShowDashboardAction(dashboard);
			ActionContributionItem item = new ActionContributionItem(action);
			// Index -1 appends, so dashboards appear in the model's iteration order, followed by
			// the command items.
			item.fill(menu, -1);
		}
		new MenuItem(menu, SWT.SEPARATOR);
		ActionContributionItem item = new ActionContributionItem(new AddDashboardAction());
		item.fill(menu, -1);
		item = new ActionContributionItem(new DuplicateDashboardAction());
		item.fill(menu, -1);
		new MenuItem(menu, SWT.SEPARATOR);
		item = new ActionContributionItem(new RemoveDashboardAction());
		item.fill(menu, -1);
		item = new ActionContributionItem(new RemoveAllDashboardsAction());
		item.fill(menu, -1);
		return menu;
	}

	@Override
	public Menu getMenu(Menu parent) {
		if (dashboards.isEmpty())
			return null;
		if (menu != null)
			menu.dispose();
		menu = new Menu(parent);
		for (Dashboard dashboard : dashboards.getDashboards()) {
			Action action = new ShowDashboardAction(dashboard);
			ActionContributionItem item = new ActionContributionItem(action);
			item.fill(menu, -1);
		}
		new MenuItem(menu, SWT.SEPARATOR);
		ActionContributionItem item = new ActionContributionItem(new AddDashboardAction());
		item.fill(menu, -1);
		item = new ActionContributionItem(new DuplicateDashboardAction());
		item.fill(menu, -1);
		new MenuItem(menu, SWT.SEPARATOR);
		item = new ActionContributionItem(new RemoveDashboardAction());
		item.fill(menu, -1);
		item = new ActionContributionItem(new RemoveAllDashboardsAction());
		item.fill(menu, -1);
		return menu;
	}

	@Override
	public void dispose() {
	}

	@Override
	public void runWithEvent(Event e) {
		Widget item = e.widget;
		// Assumes the event comes from a toolbar item; any other widget type causes a
		// ClassCastException here.
		ToolItem ti = (ToolItem) item;
		Menu m = getMenu(ti.getParent());
		if (m != null) {
			Rectangle rect = ti.getBounds();
			Point point = ti.getParent().toDisplay(new Point(rect.x, rect.y));
			// Opens the menu at the item's left edge, lowered by the full toolbar height. For
			// example, an item at display (200, 40) in a 24-pixel-high toolbar opens the menu at
			// (200, 64).
			m.setLocation(point.x, point.y + ti.getParent().getBounds().height);
			m.setVisible(true);
		} else
			new AddDashboardAction().run();
	}

	class AddDashboardAction extends Action {

		public AddDashboardAction() {
			setText("Add new dashboard..");
			setId(AddDashboardAction.this.getClass().getName());
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/add.gif"));
		}

		@Override
		public void run() {
			String wname = WorkspaceHolder.getInstance().getCurrentWorkspace().getName();
			// Suggests the current workspace name as the default; if the dialog is cancelled, the
			// model is left untouched.
			InputDialog dlg = new InputDialog(Application.getShell(), "New dashboard", "There are no dashboards yet, would you like to create one?", wname, null);
			if (dlg.open() != InputDialog.OK)
				return;
			// The dashboard returned by the model is opened at once through ShowDashboardAction.
			Dashboard dashboard = dashboards.add(dlg.getValue());
			new ShowDashboardAction(dashboard).run();
		}
	}

	class DuplicateDashboardAction extends Action {

		public DuplicateDashboardAction() {
			setText("Duplicate dashboard..");
			setId(getClass().getName());
			setImageDescriptor(MainPlugin.getImageDescriptor("/icons/copy.gif"));
		}

		@Override
		public void run() {
			ChoiceModel choice = new ChoiceModel(dashboards.getDashboards());
			choice.setSingleSelection(true);
			ListSelectionDialog sd = new ListSelectionDialog("Select dashboard to duplicate", "icons/dashboard.gif", choice, false);
			// Any return value other than 0 from the selection dialog counts as cancel.
			if (sd.open() != 0)
				return;
			// Single selection is set above, so the first selected name is the source. The
			// suggested name appends "(copy)", turning "Ops" into "Ops(copy)".
			String name = choice.getSelectionAsString()[0];
			InputDialog input = new InputDialog(Application.getShell(), "Dashboard name", "New name:", name + "(copy)", null);
			if (input.open() != InputDialog.OK)
				return;
			Dashboard clone = dashboards.clone(name, input.getValue());
			new ShowDashboardAction(clone).run();
		}
	}

	class RemoveDashboardAction extends Action {

		public RemoveDashboardAction() {
			setText("Remove dashboard..");
			setId(RemoveDashboardAction.this.getClass().getName());
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/close.gif"));
		}

		@Override
		public void run() {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			ChoiceModel choice = new ChoiceModel(dashboards.getDashboards());
			ListSelectionDialog dialog = new ListSelectionDialog("Select dashboards to remove", "icons/dashboard.gif", choice, false);
			if (dialog.open() != 0)
				return;
			for (String name : choice.getSelectionAsString()) {
				// Any open editor for the dashboard is closed before the model entry is removed.
				// Passing true to closeEditor lets the user save pending changes.
				IEditorPart editor = Utils.findEditor(name, DashboardEditor.class);
				if (editor != null) {
					page.closeEditor(editor, true);
				}
				dashboards.remove(name);
				// If the parent action's label equals the removed name, the label is reset to "My
				// dashboards".
				if (name.equals(ListDashboardsAction.this.getText()))
					ListDashboardsAction.this.setText("My dashboards");
			}
		}
	}

	class RemoveAllDashboardsAction extends Action {

		public RemoveAllDashboardsAction() {
			setText("Remove all dashboards");
			setId(RemoveAllDashboardsAction.this.getClass().getName());
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/eclipse3_clear.gif"));
		}

		@Override
		public void run() {
			// Nothing is closed or removed unless the user confirms.
			if (!MessageDialog.openConfirm(Application.getShell(), "Please confirm", "Remove all existing dashboards?"))
				return;
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			// Every open DashboardEditor is closed first, then the model is emptied.
			for (IEditorPart editor : Utils.findEditors(DashboardEditor.class)) {
				page.closeEditor(editor, true);
			}
			dashboards.clear();
		}
	}

	class ShowDashboardAction extends Action {
		private IEditorInput input;

		public ShowDashboardAction(Dashboard dashboard) {
			// The editor input is built once from the dashboard; its name is the key used to find
			// an already open editor.
			input = new DashboardEditorInput(dashboard);
			setText(dashboard.getName());
			setId(ShowDashboardAction.this.getClass().getName());
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/dashboard.gif"));
		}

		@Override
		public void run() {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			// If an editor is already open under this name, it is activated instead of opening a
			// second one.
			IEditorPart editor = Utils.findEditor(input.getName(), DashboardEditor.class);
			if (editor != null) {
				page.activate(editor);
			} else {
				try {
					page.openEditor(input, "com.braterio.logfaces.client.editors.DashboardEditor");
					// The last-used marker is updated only after a successful open, not when an
					// existing editor is activated.
					dashboards.setLastUsed(input.getName());
				} catch (Exception e) {
					// Any failure while opening is shown to the user as a popup instead of being
					// thrown on.
					Utils.displayPopup("Error", "Error opening view:" + e.getMessage(), true);
				}
			}
		}
	}
}
