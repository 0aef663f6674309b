/*
 * Configures the main workbench window and reacts to events for its whole lifetime. Before the
 * window opens, it checks the license in server mode, sets up the window chrome and file drops,
 * and registers adapter factories. After it opens, it adds a tray icon, positions the window on
 * first launch, initializes the workspace, starts file indexing and runs any query given on the
 * command line. Through the event bus, a workspace load retitles the window and reopens saved
 * editors. A preference listener adds or removes the tray icon at runtime, using the tray fields
 * shared by the hook and dispose methods.
 */
package com.braterio.logfaces.client;

import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.client.actions.FastFetchAction;
import com.braterio.logfaces.client.actions.FileIndexingAction;
import com.braterio.logfaces.client.dialogs.LicenseDialog;
import com.braterio.logfaces.client.editors.LogEditorInput;
import com.braterio.logfaces.client.embedded.LicenseManager;
import com.braterio.logfaces.client.jobs.FetchQueryJob;
import com.braterio.logfaces.client.jobs.QueryDataFetcher;
import com.braterio.logfaces.client.model.ChoiceAdapterFactory;
import com.braterio.logfaces.client.model.ChoiceModel;
import com.braterio.logfaces.client.model.ChoiceModelItem;
import com.braterio.logfaces.client.model.ContextAdapterFactory;
import com.braterio.logfaces.client.model.ContextElement;
import com.braterio.logfaces.client.model.LogPerspectivesModel;
import com.braterio.logfaces.client.model.PerspectiveVO;
import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.model.RepositoryAdapterFactory;
import com.braterio.logfaces.client.model.RepositoryElement;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.types.LfcEvent;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.util.LfsEventBus;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.util.Util;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor implements IEclipsePreferences.IPreferenceChangeListener {

    /**
     * Stays false on Linux: preWindowOpen forces it there, and preferenceChange returns early
     * before changing it.
     */
    private boolean useTray;
    /**
     * The tray item and its image are created together in initTaskItem and released together in
     * disposeTray.
     */
    private TrayItem trayItem;
    private Image trayImage;
    /**
     * Rebuilt on every menu-detect event; the previous manager is disposed first so its menus are
     * released.
     */
    private MenuManager trayMenu;
    /**
     * Kept so that hooking again after a preference change replaces the old listener instead of
     * adding a second one.
     */
    private ShellAdapter shellListener;
    /**
     * Null until createActionBarAdvisor runs; hookPopupMenu relies on it to fill the tray menu.
     */
    private ApplicationActionBarAdvisor actionBarAdvisor;
    private IEclipsePreferences prefs = Application.getPrefs();
    private static final Logger log = LogManager.getLogger(ApplicationWorkbenchWindowAdvisor.class);

    // ----------------------------------------
    public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        super(configurer);
        // Registers with the shared bus so the @Subscribe method handleLfcEvent receives LfcEvent
        // posts.
        LfsEventBus.getInstance().register(this);
    }

    public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
        actionBarAdvisor = new ApplicationActionBarAdvisor(configurer);
    	return actionBarAdvisor;
    }
    
    public void preWindowOpen() {
        try {
            // In server mode, a license the user declines to replace ends the process with status
            // 0 before any window setup.
            if (Application.isServerMode() && !verifyLicense()) {
                log.warn("license not valid, exiting");
                System.exit(0);
            }
            this.useTray = Util.isLinux() ? false : prefs.getBoolean("minimize_to_tray", true);
            // Registered after useTray is first read, so later edits of minimize_to_tray reach
            // preferenceChange.
            prefs.addPreferenceChangeListener(this);

            IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
            configurer.setShowCoolBar(true);
            configurer.setShowStatusLine(true);
            configurer.setShowPerspectiveBar(false);
            configurer.setShowProgressIndicator(true);
            // Accepting FileTransfer on the editor area lets files dragged from the desktop arrive
            // in Dropper as a String array of paths.
            configurer.addEditorAreaTransfer(FileTransfer.getInstance());
            configurer.configureEditorAreaDropListener(new Dropper());

            Platform.getAdapterManager().registerAdapters( new ContextAdapterFactory(), ContextElement.class);
            Platform.getAdapterManager().registerAdapters( new RepositoryAdapterFactory(), RepositoryElement.class);
            // Each ChoiceAdapterFactory instance serves one adaptable type: one for the model and
            // one for its items.
            Platform.getAdapterManager().registerAdapters( new ChoiceAdapterFactory(), ChoiceModel.class);
            Platform.getAdapterManager().registerAdapters( new ChoiceAdapterFactory(), ChoiceModelItem.class);

            PlatformUI.getPreferenceStore().setValue("SHOW_MEMORY_MONITOR", true);

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            MessageDialog.openError(null, "Internal error", "Failed to load workspace: " + e.getMessage());
        }
    }

    public void postWindowOpen() {
        try {
            IWorkbenchWindow window = getWindowConfigurer().getWindow();
            // initTaskItem returns null when the tray is disabled or the platform has no system
            // tray; the hooks need a live item, so they are skipped then.
            trayItem = initTaskItem(window);
            if (trayItem != null) {
                hookPopupMenu(window);
                hookMinimize(window);
            }

            // The flag defaults to true, so only the first launch sizes and centres the window;
            // later launches keep the workbench's restored bounds.
            if (prefs.getBoolean("com.braterio.lfc.firstTime", true)) {
                prefs.putBoolean("com.braterio.lfc.firstTime", false);
                positionMainWindow(window);
            }

            // The workspace is initialized before indexing and before the command-line query, so
            // both run against a loaded workspace.
            WorkspaceHolder.getInstance().initialize();

            FileIndexingAction action = new FileIndexingAction(false);
            action.run();

            processCommandLine();

            if (Application.isServerMode()) {
                PreferenceManager pm = PlatformUI.getWorkbench().getPreferenceManager();
                // In server mode, the query preference page is removed from the preferences
                // dialog.
                pm.remove("com.braterio.logfaces.client.prefs.query");
            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public void postWindowClose() {
        // Tray resources are released before the superclass finishes closing the window.
        disposeTray();
        super.postWindowClose();
    }

    /**
     * Each field is nulled after disposal, so a second call does nothing, and initTaskItem can
     * later create fresh ones.
     */
    private void disposeTray() {
        if (trayItem != null) {
            trayItem.dispose();
            trayItem = null;
        }
        if (trayImage != null) {
            trayImage.dispose();
            trayImage = null;
        }
    }

    private void positionMainWindow(IWorkbenchWindow window) {
        // syncExec runs the resize on the display thread and blocks until it is done.
        Display.getDefault().syncExec(new Runnable() {
            
            @Override
            public void run() {
                try {
                    Shell shell = Application.getShell();
                    Monitor primary = shell.getDisplay().getPrimaryMonitor();

                    // set size
                    Rectangle bounds = primary.getBounds();
                    // The window takes 90% of the monitor width and about 83% of its height; on a
                    // 1920x1080 monitor, that is 1728x900.
                    shell.setSize(bounds.width - bounds.width/10, bounds.height - bounds.height / 6);
                    // set central position
                    Rectangle rect = shell.getBounds();
                    int x = bounds.x + (bounds.width - rect.width) / 2;
                    // Continuing the example, with the monitor at the origin: x = (1920-1728)/2 =
                    // 96 and y = (1080-900)/2 = 90.
                    int y = bounds.y + (bounds.height - rect.height) / 2;
                    shell.setLocation(x, y);
                    log.info("main window is positioned in display center");

                } catch (Throwable e) {
                    log.error(e.getMessage(), e);
                }
            }
        });
    }

    // ----------------------------------------
    class Dropper extends DropTargetAdapter {

        @Override
        public void drop(DropTargetEvent event) {
            // Only file-path arrays from FileTransfer are handled; other payloads are ignored.
            if (!(event.data instanceof String[]))
                return;
            try {
                String[] names = (String[]) event.data;
                // Each dropped path starts its own fast fetch, in drop order; an exception stops
                // the rest of the files and is logged.
                for (String name : names) {
                    File file = new File(name);
                    FastFetchAction action = new FastFetchAction(file);
                    action.run();
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }

        @Override
        public void dragEnter(DropTargetEvent event) {
            // Forces a copy operation, so the source files are never moved by the drop.
            event.detail = DND.DROP_COPY;
            super.dragEnter(event);
        }

        @Override
        public void dropAccept(DropTargetEvent event) {
        }
    }

    // ----------------------------------------
    private boolean verifyLicense() {
        // Repeats until verification passes: each failure asks whether to install a new license,
        // and returns false if the user says no; otherwise it opens LicenseDialog and tries again.
        for (;;) {
            try {
                LicenseManager.getInstance().verifyLicense();
                break;
            } catch (Exception e1) {
                if (!MessageDialog.openQuestion(null, "License",
                        "Currently installed license is not valid or expired. Would you like to install new license now? "))
                    return false;

                LicenseDialog ld = new LicenseDialog();
                ld.open();
            }
        }

        // check first time trial event
        try {
            if (LicenseManager.getInstance().isTrial()) {
                // The trial notice appears once; the flag is cleared and flushed before the
                // dialog, so it is not shown again even if the dialog is dismissed abnormally.
                if (Application.getPrefs().getBoolean("first_time_trial", true)) {
                    Application.getPrefs().putBoolean("first_time_trial", false);
                    Application.getPrefs().flush();
                    MessageDialog
                            .openInformation(null, "One time notice",
                                    "Thank you for evaluating logFaces!\n\nYour free trial license is activated for 10 days.\nHave fun!");
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return true;
    }

    // ----------------------------------------
    private void processCommandLine() {
        String[] args = Platform.getCommandLineArgs();
        if (args == null)
            return;
        for (int i = 0; i < args.length; i++) {
            // Only the first -query that has a value after it is used; that value is parsed into a
            // map, turned into a QueryVO, and fetched by a job marked as user-initiated.
            if (args[i].equals("-query") && i + 1 < args.length) {
                QueryVO vo = QueryVO.fromCommandLine(Utils.commandLine2map(args[i + 1]));
                QueryDataFetcher fetcher = new QueryDataFetcher(vo, false);
                FetchQueryJob job = new FetchQueryJob(fetcher);
                job.setUser(true);
                job.schedule();
                return;
            }
        }
    }

    // ----------------------------------------
    private void hookMinimize(final IWorkbenchWindow window) {
        // Removing the previous listener keeps re-hooking from stacking duplicate minimize
        // handlers.
        if (shellListener != null)
            window.getShell().removeShellListener(shellListener);
        window.getShell().addShellListener(shellListener = new ShellAdapter() {
                    public void shellIconified(ShellEvent e) {
                        // When the tray is on, minimizing hides the shell, so the tray item
                        // becomes the way back; with the tray off, normal minimize applies.
                        if (useTray) {
                            window.getShell().setVisible(false);
                            log.info("main shell iconified");
                        }
                    }

                    public void shellDeiconified(ShellEvent e) {
                        log.info("main shell de-iconified");
                    }
                });
        // The default selection on the tray item restores a hidden shell: it un-minimizes first,
        // relays out, then shows the shell, and in every case gives it focus.
        trayItem.addListener(SWT.DefaultSelection, new Listener() {
            // if associated shell was hidden restore it and give focus.
            public void handleEvent(Event event) {
                Shell shell = window.getShell();
                if (!shell.isVisible()) {
                    shell.setMinimized(false);
                    window.getShell().requestLayout();
                    shell.setVisible(true);
                }
                shell.setFocus();
            }
        });
    }

    // ----------------------------------------
    private void hookPopupMenu(final IWorkbenchWindow window) {
        // The popup menu is created anew on each request, so the action bar advisor can fill it
        // with current items.
        trayItem.addListener(SWT.MenuDetect, new Listener() {
            public void handleEvent(Event event) {
                if (trayMenu != null)
                    trayMenu.dispose();
                trayMenu = new MenuManager();
                Menu menu = trayMenu.createContextMenu(window.getShell());
                actionBarAdvisor.fillTrayItem(trayMenu);
                menu.setVisible(true);
            }
        });
    }

    // ----------------------------------------
    private TrayItem initTaskItem(IWorkbenchWindow window) {
        if (useTray && !Util.isLinux()) {
            final Tray tray = window.getShell().getDisplay().getSystemTray();
            // Some platforms report no system tray, in which case no item is created and the
            // caller skips hooking.
            if (tray == null)
                return null;

            trayItem = new TrayItem(tray, 0);
            trayImage = AbstractUIPlugin.imageDescriptorFromPlugin("com.braterio.logfaces.client.plugin",
                    "icons/lf32x.png").createImage();
            trayItem.setImage(trayImage);

            Workspace ws = WorkspaceHolder.getInstance().getCurrentWorkspace();
            // The tooltip shows the current workspace name, or a fixed product label when no
            // workspace is loaded yet.
            trayItem.setToolTipText( ws != null ?   ws.getName() : "logFaces client");

            return trayItem;
        }
        return null;
    }

    // ----------------------------------------
    private void restoreEditors() {
        try {
            // Editors are reopened only while the server connection is up; otherwise nothing is
            // restored.
            if (!LfsConnector.getInstance().isConnected())
                return;

            log.info("restoring real-time perspectives");

            IWorkbenchWindow window = getWindowConfigurer().getWindow();
            IWorkbenchPage page = window.getActivePage();

            for (PerspectiveVO vo : LogPerspectivesModel.getInstance().listEntries()) {
                try {
                    // Reopens only perspectives marked opened whose criteria are not parametrized;
                    // a failure on one entry is logged and the rest still open.
                    if (vo.isOpened() && !Utils.isParametrized(vo.getCriteria())) {
                        page.openEditor(new LogEditorInput(vo), "com.braterio.logfaces.client.LogEditor");
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        }
    }

    @Subscribe
    public void handleLfcEvent(LfcEvent event) {
        // Only the workspace-loaded event is acted on: the window title becomes "name (host)", for
        // example "ws1 (host1)".
        if (event.is(LfcEvent.TYPE.WORKSPACE_LOADED)) {
            Workspace ws = WorkspaceHolder.getInstance().getCurrentWorkspace();
            if (ws != null) {
                String wsName = String.format("%s (%s)", ws.getName(), ws.getServerHost());
                IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
                configurer.setTitle(wsName);
                log.info("workspace '{}' is loaded", wsName);
            }
            // restore editors
            Display.getDefault().asyncExec(new Runnable() {

                @Override
                public void run() {
                    restoreEditors();
                }
            });
        }
    }

    @Override
    public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
        // Only the minimize_to_tray key matters here, and it is ignored on Linux, where the tray
        // is never used.
        if (event.getKey().equals("minimize_to_tray")) {
            if (Util.isLinux())
                return;

            this.useTray = prefs.getBoolean("minimize_to_tray", true);
            // Turning the tray on creates the item again and re-hooks it; turning it off releases
            // the tray resources.
            if (useTray) {
                IWorkbenchWindow window = getWindowConfigurer().getWindow();
                trayItem = initTaskItem(window);
                if (trayItem != null) {
                    hookPopupMenu(window);
                    hookMinimize(window);
                }
            } else {
                disposeTray();
            }
        }
    }
}
