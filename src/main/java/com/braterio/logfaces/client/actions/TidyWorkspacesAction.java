/*
 * Lets the user delete workspaces other than the current one. The action is enabled while more
 * than one workspace exists, and it is updated from workspace load and remove events on the shared
 * bus. Run offers the non-current names in a selection dialog, asks for confirmation and then
 * removes each chosen workspace through WorkspaceHolder.
 */
package com.braterio.logfaces.client.actions;

import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.WorkspaceHolder;
import com.braterio.logfaces.client.dialogs.ListSelectionDialog;
import com.braterio.logfaces.client.model.ChoiceModel;
import com.braterio.logfaces.client.types.LfcEvent;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.util.LfsEventBus;

import java.util.Collection;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;

/**
 * Shows dialog allowing to remove logFaces workspaces other than the
 * one currently in use.
 */
public class TidyWorkspacesAction extends Action
{
	/**
	 * Single holder shared with the rest of the client; every check and removal goes through it.
	 */
	WorkspaceHolder wsh = WorkspaceHolder.getInstance();


	public TidyWorkspacesAction()
	{
		setText("Tidy up workspaces...");
		setId(getClass().getName());
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/eclipse3_clear.gif"));
		LfsEventBus.getInstance().register(this);
	}


	@Override
	public boolean isEnabled()
	{
		// Evaluated on each call, so the state follows the current workspace count.
		if (wsh.getNames().size() > 1)
		{
			return true;
		}
		return false;
	}


	@Subscribe
	public void handleLfcEvent(LfcEvent event)
	{
		if (event.is(LfcEvent.TYPE.WORKSPACE_LOADED) ||  event.is(LfcEvent.TYPE.WORKSPACE_REMOVED))
		{
			setEnabled(wsh.getNames().size() > 1);
		}
	}


	public void run()
	{
		Collection<String> names = wsh.getNames();
		// The current workspace is dropped from the candidates, so it can never be selected for
		// removal.
		names.remove(wsh.getCurrentWorkspace().getName());

		// Only the current workspace exists, so there is nothing to offer.
		if (names.isEmpty() == true)
		{
			Utils.displayWarning("Nothing to do", "Current workspace can't be removed");
			return;
		}

		ChoiceModel choice = new ChoiceModel(names);
		ListSelectionDialog dialog = new ListSelectionDialog("Select worskpaces to remove", "icons/dashboard.gif", choice, false);
		if (dialog.open() != Window.OK)
		{
			return;
		}
		// A dialog closed with OK but with nothing ticked ends here without asking for
		// confirmation.
		String[] choices = choice.getSelectionAsString();
		if (choices.length == 0)
		{
			return;
		}

		// Declining leaves every workspace in place.
		if (MessageDialog.openConfirm(Application.getShell(), "Please confirm", "Selected workspaces and their files will be permanently removed from this computer.\nProceed?") == false)
		{
			return;
		}
		
		for (String name : choices)
		{
			// Each selected name is handed to WorkspaceHolder, which does the actual removal.
			wsh.remove(name);
		}
	}

}
