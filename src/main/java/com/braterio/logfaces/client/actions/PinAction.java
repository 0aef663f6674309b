/*
 * Turns the events a LogView exposes into a named pin: the view builds the query, the user edits a
 * suggested name, the pin is sent to the server as XML and then added to the local QueryModel.
 * Cancelling the name dialog stops before anything is sent, and any exception is only logged. A
 * one-time tip then tells the user that other users of the server can open the pinned events.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.editors.LogView;
import com.braterio.logfaces.client.model.QueryModel;
import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.utils.Utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.actions.ActionFactory;

public class PinAction extends Action implements ActionFactory.IWorkbenchAction {
	private static final Logger log = LogManager.getLogger(PinAction.class);

	private LogView view;
	/**
	 * Replaced on every run by the pin the view creates.
	 */
	private QueryVO query;

	public PinAction(LogView view) {
		this.view = view;
		setText("Pin visible items for sharing");
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/flag.png"));
	}

	public void run() {
		try {
			query = view.createPin();
			// Suggested name numbering counts existing pins: with 2 pins and a query named
			// "errors" the default is "pin3: errors".
			String name = String.format("pin%d: %s", (1 + QueryModel.getInstance().getNofPins()), query.getName());
			// The dialog has no parent shell and no validator, so any text, including empty, is
			// accepted on OK.
			InputDialog dialog = new InputDialog(null, "Create pin", "Pin name (for display purposes)", name, null);
			dialog.open();
			if (dialog.getReturnCode() != Window.OK) {
				return;
			}
			query.setName(dialog.getValue());
			LfsConnector connector = LfsConnector.getInstance();
			// The server is updated first; if addPin throws, addQuery is skipped and the local
			// model is left unchanged.
			connector.getConnection().addPin(connector.getSid(), query.getPinID(), query.toXml());
			QueryModel.getInstance().addQuery(query);
			log.info("created pin '{}' with {} events, selected {}", query.getName(), view.getModel().getSize(),
					view.getTableViewer().getTable().getSelectionCount());
			Utils.displayOneTimeTip("tip_first_pin",
					"These events are now shared with other users of this server instance.\nAsk them to look in 'My Queries' view to display the content.\n\n(this message will not appear again)");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	public void dispose() {
	}
}
