/*
 * Resolves the active editor through window and page, then dispatches on its type: a dashboard is
 * restored, while a log view's searchable or a searchable editor has its filter and its marks
 * cleared, each only when active.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.ICommandIds;
import com.braterio.logfaces.client.editors.DashboardEditor;
import com.braterio.logfaces.client.editors.LogView;
import com.braterio.logfaces.client.editors.Searchable;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Escape key: takes away the find filter and the find annotations of the active log view, or
 * restores the maximized widget of the active dashboard.
 */
public class EscapeAction extends Action {

	public EscapeAction() {
		setText("Escape");
		setId(ICommandIds.CMD_ESCAPE);
		setActionDefinitionId(ICommandIds.CMD_ESCAPE);
	}

	@Override
	public void run() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// Each lookup accepts null from the step before, so with no window, page or editor the
		// action ends at the null target check.
		IWorkbenchPage page = window != null ? window.getActivePage() : null;
		IEditorPart editor = page != null ? page.getActiveEditor() : null;

		Searchable target = null;
		// Dashboards are tested first, so one that is also Searchable is only restored.
		if (editor instanceof DashboardEditor) {
			((DashboardEditor) editor).restore();
		} else if (editor instanceof LogView) {
			target = ((LogView) editor).getSearchable();
		} else if (editor instanceof Searchable) {
			target = (Searchable) editor;
		}
		if (target == null) {
			return;
		}
		// Filter and marks are cleared independently; either, both or neither may be active.
		if (target.isFiltered()) {
			target.unfilter();
		}
		if (target.isMarked()) {
			target.unmark();
		}
	}
}
