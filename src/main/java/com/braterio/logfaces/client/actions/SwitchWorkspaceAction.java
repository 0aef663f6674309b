/*
 * Provides a drop-down menu listing every workspace known to WorkspaceHolder, with the current one
 * checked; choosing an entry saves editor states, closes all editors, terminates the connector and
 * switches. The action listens on the shared event bus and rebuilds its entries when a workspace
 * is loaded or removed. It counts as enabled only while more than one workspace exists, and the
 * top-level run does nothing, so only the drop-down entries act.
 */
package com.braterio.logfaces.client.actions;

import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.WorkspaceHolder;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.types.LfcEvent;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.util.LfsEventBus;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

public class SwitchWorkspaceAction extends Action implements IMenuCreator
{
	/**
	 * Created by getMenu(Menu) and reused by repopulate; it stays null until the drop-down has
	 * been requested once.
	 */
	private Menu fMenu;
	private WorkspaceHolder wsh = WorkspaceHolder.getInstance();
	/**
	 * Contribution items placed into fMenu, kept so repopulate can dispose them before adding new
	 * ones.
	 */
	private List<ActionContributionItem> items = new ArrayList<>();
	
	private static final Logger log = LogManager.getLogger(SwitchWorkspaceAction.class);


	public SwitchWorkspaceAction()
	{
		// AS_DROP_DOWN_MENU combined with setMenuCreator(this) makes this object supply the menu
		// through the getMenu methods.
		super("Switch workspace", AS_DROP_DOWN_MENU);
		setId(getClass().getName());
		setMenuCreator(this);
		
		// Registration is what routes LfcEvent posts to handleLfcEvent.
		LfsEventBus.getInstance().register(this);
	}


	@Subscribe
	public void handleLfcEvent(LfcEvent event)
	{
		if (event.is(LfcEvent.TYPE.WORKSPACE_LOADED) ||  event.is(LfcEvent.TYPE.WORKSPACE_REMOVED))
		{
			// Update menu
			repopulate();
			
			// Set button to enabled
			setEnabled(wsh.getNames().size() > 1);
		}
	}


	@Override
	public boolean isEnabled()
	{
		// Computed from the live workspace count on each call, so it follows WorkspaceHolder
		// regardless of what setEnabled last stored.
		if (wsh.getNames().size() > 1)
		{
			return true;
		}
		
		return false;
	}
	
	
	@Override
	public Menu getMenu(Control parent)
	{
		// Returns null, so no menu is provided for a Control parent.
		return null;
	}

	
	@Override
	public Menu getMenu(Menu parent)
	{
		// Each call builds a new Menu and adds its items to the same items list.
		fMenu = new Menu(parent);
		for (String name : wsh.getNames())
		{
			ActionContributionItem item = new ActionContributionItem(new SwitchAction(name));
			// An index of -1 appends the item at the end of the menu.
			item.fill(fMenu, -1);
			items.add(item);
		}
		return fMenu;
	}
	
	
	public void repopulate()
	{
		// Disposes every item recorded so far, then adds one new item per workspace name to fMenu.
		for (ActionContributionItem item : items)
		{
			item.dispose();
		}
		
		for (String name : wsh.getNames())
		{
			ActionContributionItem item = new ActionContributionItem(new SwitchAction(name));
			item.fill(fMenu, -1);
			items.add(item);
		}		
	}
	

	public void dispose()
	{
		// fMenu stays null until the drop-down has been opened once.
		if (fMenu != null)
		{
			fMenu.dispose();
		}
	}
	

	public void run()
	{
	}
	

	class SwitchAction extends Action
	{
		private final String name;

		
		public SwitchAction(String name)
		{
			this.name = name;
			setText(name);
			// Checked when the name matches the current workspace, which marks the active entry in
			// the menu.
			setChecked(name.equals(WorkspaceHolder.getInstance().getCurrentWorkspace().getName()));
			setId(getClass().getName());
		}

		
		@Override
		public void run()
		{
			// Editor states are saved before the editors are closed, and the connector is
			// terminated before the switch; a failing switch is logged and reported in a dialog.
			Utils.saveLogEditorStates();
			Utils.closeAllEditors();
			
			LfsConnector.getInstance().terminate();
			
			try
			{
				WorkspaceHolder.getInstance().switchTo(name);
			}
			catch (Exception e)
			{
				log.error(e.getMessage(),  e);
				MessageDialog.openError(Application.getShell(), "Error", "Unable to switch workspace: " + e.getMessage());
			}
		}
	}

}
