/*
 * Builds the main window's menus, toolbar, tray menu and status line, and keeps some of them
 * current while the application runs. makeActions creates and registers each action once, and
 * which actions exist depends on server mode, whether the database is enabled, alert compatibility
 * and the operating system. The fill methods then place those same instances, either by checking
 * for null or by repeating the conditions used at creation. The advisor also listens to the event
 * bus, to preferences and to the window's part service: connection and alert events refresh the
 * status-line items on the UI thread, a "show_alerts" change refreshes the alert indicator, and
 * part changes enable or disable the actions that depend on open editors.
 */
package com.braterio.logfaces.client;

import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.client.actions.AboutAction;
import com.braterio.logfaces.client.actions.CloseAllEditorsAction;
import com.braterio.logfaces.client.actions.CloseAllViewsAction;
import com.braterio.logfaces.client.actions.EscapeAction;
import com.braterio.logfaces.client.actions.ExportWorkspaceAction;
import com.braterio.logfaces.client.actions.FastFetchAction;
import com.braterio.logfaces.client.actions.FileIndexingAction;
import com.braterio.logfaces.client.actions.FindAction;
import com.braterio.logfaces.client.actions.FontDownAction;
import com.braterio.logfaces.client.actions.FontUpAction;
import com.braterio.logfaces.client.actions.ImportWorkspaceAction;
import com.braterio.logfaces.client.actions.LicenseAction;
import com.braterio.logfaces.client.actions.ListDashboardsAction;
import com.braterio.logfaces.client.actions.ListPerspectivesAction;
import com.braterio.logfaces.client.actions.ListQueriesAction;
import com.braterio.logfaces.client.actions.ListRepositoryAction;
import com.braterio.logfaces.client.actions.LoadSharedWorkspaceAction;
import com.braterio.logfaces.client.actions.NewWorkspaceAction;
import com.braterio.logfaces.client.actions.OpenPatternsEditorAction;
import com.braterio.logfaces.client.actions.ParseLogFileAction;
import com.braterio.logfaces.client.actions.ShareWorkspaceAction;
import com.braterio.logfaces.client.actions.ShowAdminConsoleAction;
import com.braterio.logfaces.client.actions.ShowAlertsAction;
import com.braterio.logfaces.client.actions.ShowComponentsAction;
import com.braterio.logfaces.client.actions.ShowCountersAction;
import com.braterio.logfaces.client.actions.ShowGisAction;
import com.braterio.logfaces.client.actions.ShowHostsAction;
import com.braterio.logfaces.client.actions.ShowRegexTesterAction;
import com.braterio.logfaces.client.actions.ShowRepositoryAction;
import com.braterio.logfaces.client.actions.ShowSlicesAction;
import com.braterio.logfaces.client.actions.ShowStatsAction;
import com.braterio.logfaces.client.actions.ShowSupportAction;
import com.braterio.logfaces.client.actions.StatusLineContribution;
import com.braterio.logfaces.client.actions.SwitchWorkspaceAction;
import com.braterio.logfaces.client.actions.TidyWorkspacesAction;
import com.braterio.logfaces.client.actions.UpdateAction;
import com.braterio.logfaces.client.editors.DashboardEditor;
import com.braterio.logfaces.client.jobs.DatabaseSizeJob;
import com.braterio.logfaces.client.model.ParsersModel;
import com.braterio.logfaces.client.net.ConnectionProfile;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.types.LfcEvent;
import com.braterio.logfaces.client.utils.Compatibility;
import com.braterio.logfaces.server.util.LfsEventBus;
import com.braterio.logfaces.server.util.Revision;
import com.braterio.logfaces.server.vo.AlertVO;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.util.Util;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * Acts as a preference listener for the "show_alerts" key and as a part listener, which keeps the
 * editor-dependent toolbar actions in step with the active part.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor implements IEclipsePreferences.IPreferenceChangeListener, IPartListener {
	
	// Actions - important to allocate these only in makeActions, and then use them in the fill methods.
    // This ensures that the actions aren't referenced more than once.
    
	private ActionFactory.IWorkbenchAction exitAction;
    private ActionFactory.IWorkbenchAction prefAction;
    /**
     * Several of these stay null when their creation condition fails. For example, showGisAction
     * exists only on Windows, outside server mode and with the database enabled, so every later
     * use must check for null or repeat the same condition.
     */
    private Action showGisAction;
    private Action showQueriesAction;
    private Action showPerspectivesAction;
    private Action showDashboardAction;
    private Action searchAction;
    private Action repoActions;
    private Action showStatsAction;
    private Action showCountersAction;
    private Action showAlertsAction;
    private Action showSlicesAction;
    private Action licenseAction;
    private Action indexingAction;
    private Action fontUpAction;
    private Action fontDownAction;
    private Action findAction;
    private Action updateAction;
    private Action showSupportAction;
    private Action showAdminConsoleAction;
    private Action closeAllEditorsAction;
    private Action closeAllViewsAction;
    private Action importWorkspaceAction;
    private Action exportWorkspaceAction;
    private Action shareWorkspaceAction;
    private Action loadWorkspaceAction;
    private Action switchWorkspaceAction;
    private Action newWorkspaceAction;
    private Action tidyWorkspacesAction;
    private Action parseLogFileAction;
    private Action openPatternsAction;
    private Action regexTesterAction;
    private Action aboutAction;
    /**
     * statusContribution is built whenever makeActions gets that far. alertContribution and
     * dbContribution are built only outside server mode and only under further conditions.
     */
    private StatusLineContribution statusContribution;
    private StatusLineContribution alertContribution;
    private StatusLineContribution dbContribution;
    
    /**
     * Shared connector singleton, queried both for connection state and for the current server
     * alerts.
     */
    private LfsConnector connector = LfsConnector.getInstance();
    private static final Logger log = LogManager.getLogger(ApplicationActionBarAdvisor.class);

	/**
	 * Registration with the bus and the preferences is paired with the unregistration in dispose.
	 * Without that pairing, the bus and the preference node would keep calling this advisor after
	 * its window is gone.
	 */
	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
		LfsEventBus.getInstance().register(this);
		Application.getPrefs().addPreferenceChangeListener(this);
	}
	
	@Override
	public void dispose() {
		LfsEventBus.getInstance().unregister(this);
		Application.getPrefs().removePreferenceChangeListener(this);
		super.dispose();
	}
	
	/**
	 * Runs before the fill methods, which only place the instances created here.
	 */
	protected void makeActions(IWorkbenchWindow window) {
		
		// listen to workbench activation events
		window.getPartService().addPartListener(this);
		
		// Any exception is logged and ends creation, so the actions that would have been created
		// after that point stay null.
		try {
			
			// Creates the actions and registers them. 
	        // Registering is needed to ensure that key bindings work.
	        // Registering also provides automatic disposal of the actions when
	        // the window is closed.
	
	        exitAction = ActionFactory.QUIT.create(window);
	        register(exitAction);
	        
	        // Not kept in a field and not placed in any menu or toolbar, so it is reachable only
	        // through its registration.
	        register(new EscapeAction());  
	        
	        findAction = new FindAction();
	        register(findAction);
	        fontUpAction = new FontUpAction();
	        register(fontUpAction);
	        fontDownAction = new FontDownAction();
	        register(fontDownAction);
	        
	        prefAction = ActionFactory.PREFERENCES.create(window);
	        prefAction.setText("Preferences...");
	        prefAction.setImageDescriptor(MainPlugin.getImageDescriptor("/icons/preferences.gif"));
	        register(prefAction);
	        
	        aboutAction = new AboutAction();
	        aboutAction.setImageDescriptor(MainPlugin.getImageDescriptor("icons/lf16.png"));
	        register(aboutAction);
	        
	        updateAction = new UpdateAction(); 
	        register(updateAction);
	        
	        showSupportAction = new ShowSupportAction();
	        register(showSupportAction);
	        
	        indexingAction = new FileIndexingAction(true);
	        register(indexingAction);
	        
	        // The license action exists only in server mode, and fillMenuBar adds it under the
	        // same test.
	        if (Application.isServerMode()) {
	        	licenseAction = new LicenseAction();
	        	register(licenseAction);
	        }
	        
	        // Admin console, counters, alerts and the database-backed views are client-mode only.
	        if (!Application.isServerMode()) {
	        	
	        	showAdminConsoleAction = new ShowAdminConsoleAction();
		        register(showAdminConsoleAction);
		        
	        	showCountersAction = new ShowCountersAction();
		        register(showCountersAction);
		        
		        // alertContribution is created further down under these same two conditions. That
		        // is what lets updateAlertsContribution cast and call showAlertsAction once
		        // alertContribution is non-null.
		        if (Compatibility.canUseAlerts()) {
			        showAlertsAction = new ShowAlertsAction();
			        register(showAlertsAction);
		        }
		    
		        if (ConnectionProfile.getInstance().isDatabaseEnabled()) {
		            showQueriesAction = new ListQueriesAction();
			    	register(showQueriesAction);
			    	
			    	showDashboardAction = new ListDashboardsAction();
			    	register(showDashboardAction);
					
			    	searchAction = new FastFetchAction();
					register(searchAction);
					
					// GIS is offered only on Windows, on top of the database and client-mode
					// conditions.
					if (Util.isWindows()) {
						showGisAction = new ShowGisAction();
						register(showGisAction);
					}
		        }
	        }
	    	
			showPerspectivesAction = new ListPerspectivesAction();
			register(showPerspectivesAction);
			
			if (ConnectionProfile.getInstance().isDatabaseEnabled()) {
				repoActions = new ListRepositoryAction();
				register(repoActions);
			}
			
			showStatsAction = new ShowStatsAction();
	        register(showStatsAction);
	        
	        showSlicesAction = new ShowSlicesAction();
	        register(showSlicesAction);
	        
	        closeAllEditorsAction = new CloseAllEditorsAction();
	        register(closeAllEditorsAction);
	        
	        closeAllViewsAction = new CloseAllViewsAction();
	        register(closeAllViewsAction);
	        
	        importWorkspaceAction = new ImportWorkspaceAction();
	        register(importWorkspaceAction);
	        
	        exportWorkspaceAction = new ExportWorkspaceAction();
	        register(exportWorkspaceAction);
	        
	        if (!Application.isServerMode()) {
	        	shareWorkspaceAction = new ShareWorkspaceAction();
	        	register(shareWorkspaceAction);
	        	loadWorkspaceAction = new LoadSharedWorkspaceAction();
	        	register(loadWorkspaceAction);
	        }
	        
	        parseLogFileAction = new ParseLogFileAction();
            // Enabled state is set once at creation. With zero parsers loaded, the action starts
            // disabled.
            parseLogFileAction.setEnabled(ParsersModel.getInstance().size() > 0);
        	register(parseLogFileAction);
        	
        	openPatternsAction = new OpenPatternsEditorAction();
            register(openPatternsAction);
            
            regexTesterAction = new ShowRegexTesterAction();
            register(regexTesterAction);
            
            if (!Application.isServerMode()) {
	        	switchWorkspaceAction = new SwitchWorkspaceAction();
	        	register(switchWorkspaceAction);
	        	
	        	newWorkspaceAction = new NewWorkspaceAction();
	        	register(newWorkspaceAction);
	        	
	        	tidyWorkspacesAction = new TidyWorkspacesAction();
	        	register(tidyWorkspacesAction);
	        }

            // Clicking the main status item runs aboutAction, which must already exist; it is
            // created earlier in this method. updateStatusContribution then fills in the first
            // text right away.
            statusContribution = new StatusLineContribution("statusline", 100);
            statusContribution.addListener(SWT.MouseUp, event -> aboutAction.run());
            updateStatusContribution();
            
            // The database size is not fetched at startup. The item shows a prompt, and each click
            // schedules a DatabaseSizeJob for it.
            if (!Application.isServerMode() && ConnectionProfile.getInstance().isDatabaseEnabled()) {
                dbContribution = new StatusLineContribution("dbsize", 50);
            	dbContribution.addListener(SWT.MouseUp, event -> updateDbContribution());
                dbContribution.setTooltip("click to update");
            	dbContribution.setText("click to update");
                dbContribution.setImage(ImageHolder.getInstance().getImage("icons/database.gif"));
            }
            
            if (!Application.isServerMode() && Compatibility.canUseAlerts()) {
            	alertContribution = new StatusLineContribution("alarms", 20);
            	alertContribution.addListener(SWT.MouseUp, event -> {
            		// A click opens the alerts only while "show_alerts" is on; that preference
            		// defaults to true.
            		if (Application.getPrefs().getBoolean("show_alerts", true)) {
            			showAlertsAction.run();
            		}
            	});
            	alertContribution.setTooltip("currently outstanding alarms");
            	alertContribution.setText(" "); // make sure there are some initial pixels so
                                            // we can calculate dimensions of the contribution
            }
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Adds the actions from makeActions, repeating its server-mode and database tests so that no
	 * null field is added for menus that depend on them.
	 */
	protected void fillMenuBar(final IMenuManager menuBar) {
		
        try {	
	        // Creates the menus.
	
	        MenuManager fileMenu = new MenuManager("&File", "file");
	        MenuManager viewMenu = new MenuManager("&View", "view");
	        MenuManager toolsMenu = new MenuManager("&Tools", "tools");
	        MenuManager helpMenu = new MenuManager("&Help", "help");
	        MenuManager windowsMenu = new MenuManager("&Window", "window");
	
	        if (!Application.isServerMode()) {
	            fileMenu.add(newWorkspaceAction);
	        	fileMenu.add(tidyWorkspacesAction);
		        fileMenu.add(switchWorkspaceAction);
		        fileMenu.add(new Separator());
	        }
	        fileMenu.add(importWorkspaceAction);
	        fileMenu.add(exportWorkspaceAction);
	        if (!Application.isServerMode()) {
	            fileMenu.add(new Separator());
		        fileMenu.add(shareWorkspaceAction);
		        fileMenu.add(loadWorkspaceAction);
		        fileMenu.add(new Separator());
	        }
	        fileMenu.add(new Separator());
	        ActionContributionItem prefItem = new ActionContributionItem(prefAction);
	        prefItem.setVisible(true);
	        fileMenu.add(prefItem);
	        fileMenu.add(new Separator());
	        ActionContributionItem exitItem = new ActionContributionItem(exitAction);
	        exitItem.setVisible(true);
	        fileMenu.add(exitItem);
	        
	        // Font size actions are left out of the View menu on Linux, but they are still
	        // registered in makeActions.
	        if (!Util.isLinux()) {
	        	viewMenu.add(fontUpAction);
		        viewMenu.add(fontDownAction);
		        viewMenu.add(new Separator());
	        }
	        
	        viewMenu.add(findAction);
	        
	        toolsMenu.add(indexingAction);
	        toolsMenu.add(openPatternsAction);
	        toolsMenu.add(regexTesterAction);
	        toolsMenu.add(new Separator());
	        toolsMenu.add(parseLogFileAction);
	        toolsMenu.add(new Separator());
	        if (!Application.isServerMode()) {
		        toolsMenu.add(new Separator());
		        toolsMenu.add(showAdminConsoleAction);
	        }
	        
	        helpMenu.add(new GroupMarker("additions"));
	        helpMenu.add(updateAction);
	        helpMenu.add(showSupportAction);
	        helpMenu.add(new Separator());
	        if (Application.isServerMode()) {
	        	helpMenu.add(licenseAction);
	        }
	        ActionContributionItem aboutItem = new ActionContributionItem(aboutAction);
	        aboutItem.setVisible(true);
	        helpMenu.add(aboutItem);
	        
	        // showAlertsAction is null when the alerts feature is unavailable or in server mode,
	        // so the entry and its separator are skipped in those cases.
	        if (showAlertsAction != null) {
	            windowsMenu.add(showAlertsAction);
	            windowsMenu.add(new Separator());
	        }
	        
	        // These three actions are created inline and are neither registered nor kept in
	        // fields, so enableDashboardSensitiveActions never changes their enabled state.
	        if (ConnectionProfile.getInstance().isDatabaseEnabled()) {
		        windowsMenu.add(new ShowRepositoryAction());
		        windowsMenu.add(new ShowHostsAction());
		        windowsMenu.add(new ShowComponentsAction());
		        windowsMenu.add(new Separator());
	        }
	        
	        windowsMenu.add(showSlicesAction);
	        windowsMenu.add(showStatsAction);
	        // showCountersAction is created only outside server mode, so it is added only then.
	        if (!Application.isServerMode()) {
		        windowsMenu.add(showCountersAction);
	        }
	        windowsMenu.add(new Separator());
	        windowsMenu.add(closeAllViewsAction);
	        windowsMenu.add(closeAllEditorsAction);
	
	        menuBar.add(fileMenu);
	        menuBar.add(viewMenu);
	        // Add a group marker indicating where action set menus will appear.
	        menuBar.add(new GroupMarker("additions"));
	        menuBar.add(toolsMenu);
	        menuBar.add(windowsMenu);
	        menuBar.add(helpMenu);
        }
        catch (Exception e) {
        	log.error(e.getMessage(), e);
        }
	}
	
	/**
	 * Passes each action unconditionally because addContribution drops null ones. For example,
	 * showGisAction is silently absent off Windows.
	 */
	protected void fillCoolBar(ICoolBarManager coolBar) {
		try {	
	        ToolBarManager toolbar = new ToolBarManager(coolBar.getStyle() | SWT.RIGHT);
	        
	        addContribution(showPerspectivesAction, toolbar);
	        addContribution(showQueriesAction, toolbar);
	        addContribution(showDashboardAction, toolbar);
	        addContribution(repoActions, toolbar);
	        addContribution(searchAction, toolbar);
	        addContribution(showStatsAction, toolbar);
	        addContribution(showSlicesAction, toolbar);
	        addContribution(showGisAction, toolbar);
	        
	        // Named separator that splits the view-opening actions from the two close actions.
	        toolbar.add(new Separator("additions"));

	        addContribution(closeAllEditorsAction, toolbar);
	        addContribution(closeAllViewsAction, toolbar);
	        
	        coolBar.add(toolbar);
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	protected void fillTrayItem(IMenuManager trayItem) {
		try {
	        trayItem.add(aboutAction);
	        trayItem.add(exitAction);
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * MODE_FORCE_TEXT makes the toolbar item show its label text as well as any image.
	 */
	private void addContribution(Action action, ToolBarManager toolbar) {
		if (action != null) {
			ActionContributionItem contr = new ActionContributionItem(action);
			contr.setMode(ActionContributionItem.MODE_FORCE_TEXT);
			toolbar.add(contr);
		}
	}
	
	/**
	 * Has three outcomes. Not connected gives an error text and icon. Missing license info leaves
	 * the item unchanged. Otherwise it builds the full text. In client mode with default
	 * preferences the text is "localhost:8050, v<revision> (<type>, <holder>)". In server mode
	 * with TCP on 55200 and UDP on 55201 it is "listening tcp:55200 udp:55201, v…". With only UDP
	 * on, the text starts with a space, because the UDP format appends to an empty string.
	 */
	private void updateStatusContribution() {
		
		try {
			boolean connected = connector.isConnected();
			if (!connected) {
				statusContribution.setText("not connected");
				statusContribution.setImage(ImageHolder.getInstance().getImage("icons/message_error.gif"));
				return;
			}
			
			Map<String, String> lic = ConnectionProfile.getInstance().getLicenseInfo();
			// Returning here keeps whatever the item showed before. On the first call from
			// makeActions, that means it stays blank.
			if (lic == null) {
				return;
			}
			
			String text = "";
			
			IEclipsePreferences prefs = Application.getPrefs();
			Revision revision = ConnectionProfile.getInstance().getRevision();
			if (!prefs.getBoolean("server_mode", false)) {
				
				text = String.format("%s:%d, v%s (%s, %s)", prefs.get("lfs_host_name", "localhost"),
						prefs.getInt("lfs_port_num", 8050), revision, 
						lic.get("licenseType"), lic.get("licenseHolder"));
				
			} else {

				if (prefs.getBoolean("tcp_enabled", false)) {
					text = String.format("listening tcp:%d", prefs.getInt("tcp_port_num", 55200));
				}
	            if (prefs.getBoolean("udp_enabled", false)) {
	            	text = String.format("%s udp:%d", text, prefs.getInt("udp_port_num", 55201));
				}
            
	            text = String.format("%s, v%s (%s, %s)", text, revision, lic.get("licenseType"), lic.get("licenseHolder"));
			}
            
            // The icon reflects the current workspace's SSL flag. A failure here is logged by the
            // catch below after the text has already been set.
            Workspace ws = WorkspaceHolder.getInstance().getCurrentWorkspace();
            
            statusContribution.setText(text);
            statusContribution.setImage(ImageHolder.getInstance().getImage(
            		ws.isSsl() ? "icons/lock.gif" : "/icons/connection.gif"));
            statusContribution.setTooltip(text);
		} 
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Does nothing when the database item was never created, which is the case in server mode or
	 * with the database disabled. Otherwise the item itself is handed to the scheduled job.
	 */
	private void updateDbContribution() {
		if (dbContribution != null) {
			new DatabaseSizeJob(dbContribution).schedule();
		}
	}
	
	/**
	 * Clears the indicator and hides the alerts action in three cases: the preference is off,
	 * there is no connection, or the server reports no alerts. Only a non-empty alert list makes
	 * it blink.
	 */
	private void updateAlertsContribution() {
		if (alertContribution == null) {
			return;
		}
		
		if (!Application.getPrefs().getBoolean("show_alerts", true)) {
			// turned off in settings
			alertContribution.stopBlink(" ", null);
			((ShowAlertsAction)showAlertsAction).hide();
			return;
		}
		
		boolean connected = connector.isConnected();
		if (!connected) {
			// Resetting to a single space keeps the item's width, as the comment in makeActions
			// explains.
			alertContribution.stopBlink(" ", null);
			((ShowAlertsAction)showAlertsAction).hide();
			return;
		}
		
		List<AlertVO> alerts = connector.getAlerts();
		if (alerts.isEmpty()) {
			alertContribution.stopBlink(" ", null);
			((ShowAlertsAction)showAlertsAction).hide();
			return;
		}
		
		alertContribution.blink("server alerts", ImageHolder.getInstance().getImage("icons/task_warning_misc.gif"));
	}
	
	/**
	 * These actions are enabled only when the active part is not a DashboardEditor and at least
	 * one editor is open. With a log editor active they are enabled; with a dashboard active, or
	 * with no editors open, they are disabled.
	 */
	private void enableDashboardSensitiveActions() {
		
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null) {
			return;
		}
		IWorkbenchPage page = window.getActivePage();
		// Without an active page, part is null and editors is false, so every action below is
		// disabled.
		IWorkbenchPart part = page != null ? page.getActivePart() : null;
		
		boolean dasboards = part instanceof DashboardEditor;
		boolean editors = page != null && page.getEditorReferences().length > 0;
		
		// Each action is checked for null because makeActions may not have created it.
		if (showSlicesAction != null) {
			showSlicesAction.setEnabled(!dasboards && editors);
		}
		if (showGisAction != null) {
			showGisAction.setEnabled(!dasboards && editors);
		}
		if (showStatsAction != null) {
			showStatsAction.setEnabled(!dasboards && editors);
		}
		if (repoActions != null) {
			repoActions.setEnabled(!dasboards && editors);
		}
		if (showCountersAction != null) {
			showCountersAction.setEnabled(!dasboards && editors);
		}
	}
	
	/**
	 * Items are added in the order alert, main status, then database size, skipping whichever of
	 * the conditional ones is null.
	 */
	protected void fillStatusLine(IStatusLineManager statusBar) {
		try {
			// Clearing first stops a repeated fill from adding the same items twice.
			statusBar.removeAll();
			
			if (alertContribution != null) {
				statusBar.add(alertContribution);
			}
			
			statusBar.add(statusContribution);
			
			if (dbContribution != null) {
				statusBar.add(dbContribution);
			}
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/////////// notifications ///////////////////////////////////////////////////////////////////
	
    @Subscribe
    public void handleLfcEvent(LfcEvent event) {
    	
    	// events of connecting to or disconnecting from lfs server, and of server alerts
    	
        if (event.is(LfcEvent.TYPE.CONNECTED)) {
            // The bus may deliver events on any thread, and SWT widgets may be touched only on the
            // display thread, so each update is posted there with asyncExec.
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                	updateStatusContribution();
                	updateAlertsContribution();
                }
            });
            return;
        }
        
        // On disconnect, the database item is also refreshed by scheduling its size job.
        if (event.is(LfcEvent.TYPE.DISCONNECTED)) {
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                	updateStatusContribution();
                	updateAlertsContribution();
                	updateDbContribution();
                }
            });
            return;
        }
        
        // Alert events update only the alert indicator, not the connection text.
        if (event.is(LfcEvent.TYPE.ALERTS)) {
        	Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                	updateAlertsContribution();
                }
        	});
        	return;
        }
    }
	
    ////////////// preference change listener //////////////////////////////////////////////////
    
    public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
    	
        // Changes to every key other than "show_alerts" are ignored.
        String key = event.getKey();
        
        if ("show_alerts".equals(key)) {
        	updateAlertsContribution();
        	return;
        }
    }
    
    ///////////// part listener ///////////////////////////////////////////////////////////////
    
	public void partBroughtToTop(IWorkbenchPart part) {
		// Bringing a part to the top, activating it, deactivating it or closing it all recompute
		// the editor-dependent actions. Opening a part does not.
		enableDashboardSensitiveActions();
	}
	public void partDeactivated(IWorkbenchPart part) {
		enableDashboardSensitiveActions();
	}
	public void partActivated(IWorkbenchPart part) {
		enableDashboardSensitiveActions();
	}
	public void partClosed(IWorkbenchPart part) {
		enableDashboardSensitiveActions();
	}
	public void partOpened(IWorkbenchPart part) {}
}
