/*
 * Builds the main window's menus, cool bar, tray menu and status line, and keeps the status line
 * in step with the server connection. makeActions creates each action once, picking some by the
 * server_mode preference and the query and data actions by whether the connection reported a
 * database at that moment. The fill methods then add only what was created. The advisor registers
 * itself with LfsConnector, so connected and disconnected refresh the status text, and
 * disconnected also shows an error dialog.
 */
package com.braterio.logfaces.client;

import com.braterio.logfaces.client.actions.CloseAllEditorsAction;
import com.braterio.logfaces.client.actions.ExportDataAction;
import com.braterio.logfaces.client.actions.ExportWorkspaceAction;
import com.braterio.logfaces.client.actions.ImportDataAction;
import com.braterio.logfaces.client.actions.ImportWorkspaceAction;
import com.braterio.logfaces.client.actions.LicenseAction;
import com.braterio.logfaces.client.actions.ListQueriesAction;
import com.braterio.logfaces.client.actions.ShowAdminConsoleAction;
import com.braterio.logfaces.client.actions.ShowMyQueriesAction;
import com.braterio.logfaces.client.actions.ShowMyViewsAction;
import com.braterio.logfaces.client.actions.ShowRepositoryAction;
import com.braterio.logfaces.client.actions.ShowSupportAction;
import com.braterio.logfaces.client.actions.StatusLineContribution;
import com.braterio.logfaces.client.actions.UpdateAction;
import com.braterio.logfaces.client.net.ConnectionListener;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.server.remoting.LfsRemote;

import java.rmi.RemoteException;
import java.util.Map;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

public class ApplicationActionBarAdvisor extends ActionBarAdvisor implements ConnectionListener
{

	// Actions - important to allocate these only in makeActions, and then use
	// them
	// in the fill methods. This ensures that the actions aren't recreated
	// when fillActionBars is called with FILL_PROXY.
	private IWorkbenchWindow window;

	private ActionFactory.IWorkbenchAction exitAction;
	private ActionFactory.IWorkbenchAction aboutAction;
	private ActionFactory.IWorkbenchAction prefAction;

	private ListQueriesAction listQueriesAction;
	private ShowMyQueriesAction showQueriesAction;
	private ShowRepositoryAction showRepositoryAction;
	private ShowMyViewsAction showViewsAction;
	private LicenseAction licenseAction;
	private UpdateAction updateAction;
	private ShowSupportAction showSupportAction;
	private ShowAdminConsoleAction showAdminConsoleAction;
	private CloseAllEditorsAction closeAllEditorsAction;

	private ImportWorkspaceAction importWorkspaceAction;
	private ExportWorkspaceAction exportWorkspaceAction;
	private ImportDataAction importDataAction;
	private ExportDataAction exportDataAction;

	private StatusLineContribution statusContribution;

	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer)
	{
		super(configurer);
	}

	protected void makeActions(final IWorkbenchWindow window)
	{
		// Kept as the source of the parent shell for the dialog in disconnected.
		this.window = window;

		exitAction = ActionFactory.QUIT.create(window);
		register(exitAction);

		prefAction = ActionFactory.PREFERENCES.create(window);
		prefAction.setText("Preferences...");
		prefAction.setImageDescriptor(MainPlugin.getImageDescriptor("/icons/preferences.gif"));
		register(prefAction);

		aboutAction = ActionFactory.ABOUT.create(window);
		aboutAction.setImageDescriptor(MainPlugin.getImageDescriptor("icons/lf-16x16.gif"));
		register(aboutAction);

		updateAction = new UpdateAction(window);
		register(updateAction);

		// The license action exists only in server mode and the admin console action only outside
		// it; fillMenuBar tests the same preference so it adds whichever one was created.
		if (Application.getPrefs().getBoolean("server_mode", false))
		{
			licenseAction = new LicenseAction(window);
			register(licenseAction);
		}

		showSupportAction = new ShowSupportAction(window);
		register(showSupportAction);

		if (!Application.getPrefs().getBoolean("server_mode", false))
		{
			showAdminConsoleAction = new ShowAdminConsoleAction(window);
			register(showAdminConsoleAction);
		}

		closeAllEditorsAction = new CloseAllEditorsAction(window);
		register(closeAllEditorsAction);

		showRepositoryAction = new ShowRepositoryAction(window);
		register(showRepositoryAction);

		try
		{
			// The listener is added before the connection check, so later connect and disconnect
			// events still reach this advisor when no connection exists yet.
			LfsConnector.getInstance().addListener(this);

			LfsRemote connection = LfsConnector.getInstance().getConnection();
			// Database actions are decided once here; with no connection, a disabled database or a
			// RemoteException they stay null, and fillMenuBar and fillCoolBar skip them.
			if (connection != null && connection.isDatabaseEnabled())
			{
				listQueriesAction = new ListQueriesAction(window);
				register(listQueriesAction);

				importDataAction = new ImportDataAction(window);
				register(importDataAction);

				exportDataAction = new ExportDataAction(window);
				register(exportDataAction);
			}

		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		showViewsAction = new ShowMyViewsAction(window);
		register(showViewsAction);

		showRepositoryAction = new ShowRepositoryAction(window);
		register(showRepositoryAction);

		importWorkspaceAction = new ImportWorkspaceAction(window);
		register(importWorkspaceAction);

		exportWorkspaceAction = new ExportWorkspaceAction(window);
		register(exportWorkspaceAction);

		// The status contribution must exist before updateStatusLine is queued, because its
		// runnable writes into it.
		statusContribution = new StatusLineContribution("statusline", 100);
		updateStatusLine();
	}

	protected void fillMenuBar(IMenuManager menuBar)
	{
		MenuManager fileMenu = new MenuManager("&File", "file"); //$NON-NLS-1$
		MenuManager toolsMenu = new MenuManager("&Tools", "tools"); //$NON-NLS-1$
		MenuManager helpMenu = new MenuManager("&Help", "help"); //$NON-NLS-1$
		MenuManager windowMenu = new MenuManager("&Window", "window"); //$NON-NLS-1$

		// file menu
		fileMenu.add(importWorkspaceAction);
		fileMenu.add(exportWorkspaceAction);
		fileMenu.add(new Separator("additions"));
		fileMenu.add(prefAction);
		fileMenu.add(new Separator("additions"));
		fileMenu.add(exitAction);

		// tools menu
		toolsMenu.add(new Separator("additions")); //$NON-NLS-1$
		
		// Data import and export appear only outside server mode and only when makeActions created
		// both.
		if (!Application.getPrefs().getBoolean("server_mode", false) && (importDataAction != null && exportDataAction != null))
		{
			toolsMenu.add(importDataAction);
			toolsMenu.add(exportDataAction);
		}
		
		if (!Application.getPrefs().getBoolean("server_mode", false))
		{
			toolsMenu.add(new Separator("additions"));
			toolsMenu.add(showAdminConsoleAction);
		}		

		// help menus
		helpMenu.add(updateAction);
		helpMenu.add(showSupportAction);
		helpMenu.add(new Separator("additions")); //$NON-NLS-1$
		if (Application.getPrefs().getBoolean("server_mode", false))
			helpMenu.add(licenseAction);
		helpMenu.add(aboutAction);
		
		// window menu
		windowMenu.add(showRepositoryAction);
		windowMenu.add(showViewsAction);
		
		if (showQueriesAction!=null)
			windowMenu.add(showQueriesAction);

		menuBar.add(fileMenu);
		// Add a group marker indicating where action set menus will appear.
		menuBar.add(new GroupMarker("additions")); //$NON-NLS-1$
		menuBar.add(toolsMenu);
		menuBar.add(windowMenu);
		menuBar.add(helpMenu);
	}

	protected void fillCoolBar(ICoolBarManager coolBar)
	{
		// SWT.RIGHT places each button's text to the right of its image, and MODE_FORCE_TEXT below
		// makes the text label show alongside any image.
		IToolBarManager toolbar = new ToolBarManager(coolBar.getStyle() | SWT.RIGHT);

		ActionContributionItem item = new ActionContributionItem(showViewsAction);
		item.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		toolbar.add(item);
		
		if (listQueriesAction != null)
		{
			item = new ActionContributionItem(listQueriesAction);
			item.setMode(ActionContributionItem.MODE_FORCE_TEXT);
			toolbar.add(item);
		}
		
		item = new ActionContributionItem(showRepositoryAction);
		item.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		toolbar.add(item);

		toolbar.add(new Separator("additions"));
		
		item = new ActionContributionItem(closeAllEditorsAction);
		item.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		toolbar.add(item);
		
		coolBar.add(toolbar);
	}

	/**
	 * Used by the window advisor to fill the tray icon's popup menu each time that menu is opened.
	 */
	protected void fillTrayItem(IMenuManager menu)
	{
		menu.add(aboutAction);
		menu.add(exitAction);
	}

	private void updateStatusLine()
	{
		// All work is queued onto the UI thread, so callers on any thread can request a refresh;
		// the connection is looked up when the runnable runs, not when it is queued.
		Display.getDefault().asyncExec(new Runnable()
		{
			public void run()
			{
				LfsRemote connection = LfsConnector.getInstance().getConnection();

				// With no connection the status shows an error icon and stops without any remote
				// call.
				if (connection == null)
				{
					statusContribution.setText("not connected");
					statusContribution.setImage(MainPlugin.getImageDescriptor("icons/message_error.gif").createImage());
					return;
				}

				String statusText = null;

				try
				{
					IEclipsePreferences prefs = new ConfigurationScope().getNode(Application.PLUGIN_ID);
					String revision = connection.getRevision();
					Map mlicense = connection.getLicenseInfo();
					
					// Client mode shows host, port, server revision and license; host srv, port
					// 55200, revision 3.1, type trial and holder H give "srv:55200, v3.1(trial,
					// H)".
					if (!prefs.getBoolean("server_mode", false))
					{
						statusText = prefs.get("lfs_host_name", "") + ":" + prefs.getInt("lfs_port_num", 0) + ", v" + revision 
								+ "(" + (String) mlicense.get("licenseType") + ", " + (String) mlicense.get("licenseHolder") + ")";
					}
					else
					{
						// Server mode lists the enabled listeners: with TCP on 55200 and UDP on
						// 55201 the text begins " tcp:55200 udp:55201", with only UDP it begins
						// "listening udp:55201", and with neither it is just "listening".
						String listens = "listening";
						
						if (prefs.getBoolean("tcp_enabled", false))
							listens = " tcp:" + prefs.getInt("tcp_port_num", 0);
						
						if (prefs.getBoolean("udp_enabled", false))
							listens = listens + " udp:" + prefs.getInt("udp_port_num", 0);
						
						statusText = listens + ", v" + revision + "(" + (String) mlicense.get("licenseType") + ", " + (String) mlicense.get("licenseHolder") + ")"; 
					}
				}
				catch (RemoteException e)
				{
					// A remote failure returns early and leaves the previous status text and image
					// in place.
					e.printStackTrace();
					return;
				}

				statusContribution.setText(statusText);
				statusContribution.setImage(MainPlugin.getImageDescriptor("/icons/connection.gif").createImage());
			}
		});
	}

	protected void fillStatusLine(IStatusLineManager statusLine)
	{
		// statusContribution is created in makeActions, which the workbench runs before the fill
		// methods.
		statusLine.add(statusContribution);
	}

	public void connected()
	{
		updateStatusLine();
	}

	public void disconnected()
	{
		// The refresh and the error dialog are both queued on the UI thread, the refresh first, so
		// the status line is updated before the dialog opens.
		updateStatusLine();

		Display.getDefault().asyncExec(new Runnable()
		{
			public void run()
			{
				MessageDialog.openError(window.getShell(), "Communication lost",
						"Lost connection with logFaces server. Most of the actions will not be available until connection is regained.");
			}
		});
	}
}
