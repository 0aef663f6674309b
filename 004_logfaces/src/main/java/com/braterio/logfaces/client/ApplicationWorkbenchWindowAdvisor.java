/*
 * Sets up each workbench window: a license gate and window layout before it opens, then a system
 * tray icon with a popup menu and minimize-to-tray, workspace loading and reopening of log editors
 * after it opens. saveState writes the names of open log editors into the workbench memento.
 * restoreState keeps that memento so restoreEditors, run from postWindowOpen, can reopen each
 * editor in its recorded editor stack. Tray resources created here are released in dispose.
 */
package com.braterio.logfaces.client;

import com.braterio.logfaces.client.dialogs.LicenseDialog;
import com.braterio.logfaces.client.editors.LogEditor;
import com.braterio.logfaces.client.editors.LogEditorInput;
import com.braterio.logfaces.client.embedded.LicenseManager;
import com.braterio.logfaces.client.model.ContextAdapterFactory;
import com.braterio.logfaces.client.model.ContextElement;
import com.braterio.logfaces.client.model.LogPerspectivesModel;
import com.braterio.logfaces.client.model.PerspectiveVO;
import com.braterio.logfaces.client.model.RepositoryAdapterFactory;
import com.braterio.logfaces.client.model.RepositoryElement;

import java.util.ArrayList;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.internal.EditorStack;
import org.eclipse.ui.internal.WorkbenchPage;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor
{

	private TrayItem trayItem;
	private Image trayImage;
	private MenuManager trayMenuManager;
	private ApplicationActionBarAdvisor actionBarAdvisor;

	private IMemento memento;

	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer)
	{
		super(configurer);
	}

	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer)
	{
		// Kept so the tray popup menu can be filled through its fillTrayItem.
		actionBarAdvisor = new ApplicationActionBarAdvisor(configurer);
		return actionBarAdvisor;
	}

	public void preWindowOpen()
	{
		// Here a missing server_mode preference counts as true, so the license gate runs unless
		// client mode is set; declining a license ends the whole JVM before the window opens.
		if (Application.getPrefs().getBoolean("server_mode", true) && !verifyLicense())
			System.exit(0);

		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		configurer.setInitialSize(new Point(1000, 800));
		configurer.setShowCoolBar(true);
		configurer.setShowStatusLine(true);
		configurer.setShowPerspectiveBar(false);
		configurer.setShowProgressIndicator(true);

		// register adapters
		Platform.getAdapterManager().registerAdapters(new ContextAdapterFactory(), ContextElement.class);
		Platform.getAdapterManager().registerAdapters(new RepositoryAdapterFactory(), RepositoryElement.class);

		PlatformUI.getPreferenceStore().setValue("SHOW_MEMORY_MONITOR", true);
	}

	private boolean verifyLicense()
	{
		// Retries until verification passes: each failure asks the user, and a yes opens the
		// license dialog and loops to verify again, while a no returns false.
		while (true)
		{
			try
			{
				LicenseManager.getInstance().verifyLicense();
			}
			catch (Exception e)
			{
				if (!MessageDialog.openQuestion(null, "License", "Currently installed license is not valid or expired. Would you like to install new license now? "))
					return false;
				LicenseDialog d = new LicenseDialog();
				d.open();
				continue;
			}

			break;
		}
		
		try
		{
			if (LicenseManager.getInstance().isTrial())
			{
				// The flag is cleared and flushed before the notice, so the trial message shows at
				// most once per configuration; failures here are only printed and the license
				// still counts as valid.
				if (Application.getPrefs().getBoolean("first_time_trial", true))
				{
					Application.getPrefs().putBoolean("first_time_trial", false);
					Application.getPrefs().flush();
					MessageDialog.openInformation(null, "One time notice", "Thank you for evaluating logFaces!\n\nYour free trial license is activated for 30 days.\nHave fun!");
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}
	
	public void postWindowOpen()
	{
		final IWorkbenchWindow window = getWindowConfigurer().getWindow();

		// initTaskItem returns null when the platform has no system tray, in which case neither
		// the tray menu nor minimize-to-tray is wired.
		trayItem = initTaskItem(window);
		if (trayItem != null)
		{
			hookPopupMenu(window);
			hookMinimize(window);
		}

		Workspace.getInstance().initialize();
		restoreEditors();
	}

	private void hookMinimize(final IWorkbenchWindow window)
	{
		window.getShell().addShellListener(new ShellAdapter()
		{
			// Iconifying hides the shell entirely, so it is reachable only through the tray icon
			// until it is restored below.
			public void shellIconified(ShellEvent e)
			{
				window.getShell().setVisible(false);
			}
		});
		trayItem.addListener(SWT.DefaultSelection, new Listener()
		{
			// Default selection on the tray icon shows the hidden shell again and clears its
			// minimized state.
			public void handleEvent(Event e)
			{
				Shell shell = window.getShell();
				if (!shell.isVisible())
				{
					shell.setVisible(true);
					window.getShell().setMinimized(false);
				}
			}
		});
	}

	private void hookPopupMenu(final IWorkbenchWindow window)
	{
		trayItem.addListener(SWT.MenuDetect, new Listener()
		{
			public void handleEvent(Event event)
			{
				// The menu is rebuilt on every menu-detect event; disposing the previous manager
				// keeps only one alive, and dispose releases the last one.
				if (trayMenuManager != null)
					trayMenuManager.dispose();
				MenuManager menuManager = trayMenuManager = new MenuManager();
				Menu menu = menuManager.createContextMenu(window.getShell());
				actionBarAdvisor.fillTrayItem(menuManager);
				menu.setVisible(true);
			}
		});
	}

	private TrayItem initTaskItem(IWorkbenchWindow window)
	{
		final Display display = window.getShell().getDisplay();
		Tray tray = display.getSystemTray();
		if (tray == null)
			return null;

		// The item is stored in the field as well as returned, and its image is kept so dispose
		// can free it.
		trayItem = new TrayItem(tray, 0);
		trayImage = AbstractUIPlugin.imageDescriptorFromPlugin(Application.PLUGIN_ID, "icons/lf-32x32.gif").createImage();
		trayItem.setImage(trayImage);
		trayItem.setToolTipText("logFaces");
		return trayItem;

	}

	@Override
	public void dispose()
	{
		if (trayMenuManager != null)
			trayMenuManager.dispose();
		if (trayItem != null)
			trayItem.dispose();
		if (trayImage != null)
			trayImage.dispose();
		super.dispose();
	}

	@Override
	public IStatus saveState(IMemento memento)
	{
		// Any failure is printed and OK is still returned, so the workbench save goes on.
		try
		{
			IWorkbenchPage activePage = getWindowConfigurer().getWindow().getActivePage();
			IMemento perspectivesMemento = memento.createChild("logperspectives");

			if (activePage != null)
			{

				IEditorReference[] editors = activePage.getEditorReferences();
				if (editors != null)
					for (int i = 0; i < editors.length; i++)
					{
						// getEditor(false) does not restore editors, so editors not yet
						// instantiated return null and are left out of the saved list.
						if (editors[i].getEditor(false) instanceof LogEditor)
						{
							LogEditor editor = (LogEditor) editors[i].getEditor(false);
							IMemento perspectiveMemento = perspectivesMemento.createChild("logperspective");
							perspectiveMemento.putString("name", editor.getPartName());
						}
					}
			}
			Workspace.getInstance().save();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return Status.OK_STATUS;
	}

	@Override
	public IStatus restoreState(IMemento memento)
	{
		// Kept because editors can be reopened only once the window and its page exist, which
		// restoreEditors does from postWindowOpen.
		this.memento = memento;

		return super.restoreState(memento);
	}

	@SuppressWarnings("unchecked")
	private EditorStack findEditorStack(String id)
	{
		// Relies on workbench internal classes; stack ids match case-insensitively, and a null id
		// or no match yields null.
		if (id == null)
			return null;

		WorkbenchPage page = (WorkbenchPage) getWindowConfigurer().getWindow().getActivePage();
		ArrayList<EditorStack> stacks = page.getEditorPresentation().getWorkbooks();

		for (int i = 0; i < stacks.size(); i++)
		{
			EditorStack st = stacks.get(i);
			if (st.getID().equalsIgnoreCase(id))
				return st;
		}

		return null;
	}

	public void restoreEditors()
	{
		if (memento == null)
			return;

		IMemento perspectivesMemento = memento.getChild("logperspectives");
		if (perspectivesMemento == null)
			return;

		IMemento[] perspectiveMementos = perspectivesMemento.getChildren("logperspective");
		if (perspectiveMementos == null || perspectiveMementos.length == 0)
			return;

		IWorkbenchWindow wnd = getWindowConfigurer().getWindow();
		for (int i = 0; i < perspectiveMementos.length; i++)
		{
			// Each saved name is looked up in LogPerspectivesModel; names with no perspective or
			// no matching editor stack are skipped.
			String perspectiveName = perspectiveMementos[i].getString("name");
			PerspectiveVO perspective = LogPerspectivesModel.getInstance().getPerspective(perspectiveName);
			if (perspective == null)
				continue;

			EditorStack stack = findEditorStack(perspective.getStackID());
			if (stack == null)
				continue;

			// Focusing the stack first makes it the active one, so the editor opens in the stack
			// the perspective recorded.
			stack.setFocus();
			try
			{
				wnd.getActivePage().openEditor(new LogEditorInput(perspective), "com.braterio.logfaces.client.LogEditor");
			}
			catch (Exception e)
			{
				// A failed open shows its message and the loop continues with the next saved
				// editor.
				MessageDialog.openError(null, "Operation failed", e.getMessage());
			}
		}
	}
}
