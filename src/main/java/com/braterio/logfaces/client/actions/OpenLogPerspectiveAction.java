/*
 * Opens a log editor for one saved perspective, looked up by name or given directly. The
 * constructor picks a red filter icon when the perspective's criteria are parametrized; at run
 * time Utils.parameterizeCriteria supplies values for those parameters, and a null result stops
 * the editor from opening. Nothing happens without a perspective, and a popup reports a missing
 * connection or any error while opening.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.editors.LogEditorInput;
import com.braterio.logfaces.client.model.LogPerspectivesModel;
import com.braterio.logfaces.client.model.PerspectiveVO;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.utils.Utils;

import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

public class OpenLogPerspectiveAction extends Action implements ActionFactory.IWorkbenchAction {
	/**
	 * Null when the name lookup found no perspective; the constructor then sets no text, id or
	 * icon, and run returns at once.
	 */
	private PerspectiveVO perspetive;

	public OpenLogPerspectiveAction(String name) {
		this(LogPerspectivesModel.getInstance().getPerspective(name));
	}

	public OpenLogPerspectiveAction(PerspectiveVO p) {
		this.perspetive = p;
		if (perspetive == null) {
			return;
		}
		setText(perspetive.getName());
		setToolTipText("Activate selected log perspectives");
		setId(getClass().getName());
		boolean parametrized = Utils.isParametrized(perspetive.getCriteria());
		setImageDescriptor(MainPlugin.getImageDescriptor(parametrized ? "icons/filter-red.gif" : "icons/filter.gif"));
	}

	public void run() {
		if (perspetive == null) {
			return;
		}
		// The check uses the connection object, so a null connection blocks opening before any
		// editor input is built.
		if (LfsConnector.getInstance().getConnection() == null) {
			Utils.displayPopup("Error", "Not connected to server", true);
			return;
		}
		try {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IWorkbenchPage page = window.getActivePage();
			LogEditorInput input = new LogEditorInput(perspetive);
			// Parameters are resolved from the input's runtime criteria; a null map ends the run,
			// otherwise the values travel with the input into the editor.
			Map<String, String> params = Utils.parameterizeCriteria(input.getRtCriteria());
			if (params == null) {
				return;
			}
			input.setParams(params);
			page.openEditor(input, "com.braterio.logfaces.client.LogEditor");
		} catch (Exception e) {
			Utils.displayPopup("Error", "Error opening view:" + e.getMessage(), true);
		}
	}

	/**
	 * Holds no resources of its own, so there is nothing to release.
	 */
	public void dispose() {
	}

}
