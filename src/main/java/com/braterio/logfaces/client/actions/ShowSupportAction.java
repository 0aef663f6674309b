/*
 * Opens the support page whose address comes from the application preferences, falling back to a
 * built-in default. On Linux the address is passed to the system's default browser and the method
 * stops there; on other platforms the page opens in a SupportEditor inside the active workbench
 * page. All of the work runs under a busy cursor on the window's display, or the default display
 * when no window is active.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.editors.SupportEditor;
import com.braterio.logfaces.client.editors.SupportInput;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.Util;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ShowSupportAction extends Action implements IAction
{
	public ShowSupportAction()
	{
		setId(getClass().getName());
		setText("&Report bug / request feature");
		setToolTipText("Open support ticket");
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/level_debug3.gif"));
	}
	

	@Override
	public void run()
	{
		final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

		// Falls back to the default display so the busy cursor still has a display when no
		// workbench window is active.
		BusyIndicator.showWhile(window != null ? window.getShell().getDisplay() : Display.getDefault(), new Runnable() {
			public void run() {

				// The preference key lfs_support_url overrides the built-in address.
				String supportUrl = Application.getPrefs().get("lfs_support_url", "https://helpdesk.example/servicedesk/customer/portals");
				
				// Returns after launching whether or not the launch succeeded, so the embedded
				// editor is never used on Linux.
				if (Util.isLinux() == true)
				{
					// On Linux the page is opened in the external default browser
					if (Program.launch(supportUrl) == false)
					{
						// A null parent shell is passed when there is no active window.
						MessageDialog.openError(window != null ? window.getShell() : null, "Error", "Unable to run default browser. Please navigate to this url manually: " + supportUrl);
					}
					return;					
				}
				
				if (window != null)
				{
					try
					{
						// Check whether another support window is open
						IWorkbenchPage page = window.getActivePage();
						IEditorReference[] refs = page.getEditorReferences();
						
						if (refs != null)
						{
							for (int i = 0; i < refs.length; i++)
							{
								// getEditor(false) does not restore editors that have not been
								// instantiated, so those return null and are skipped by the
								// instanceof test.
								IEditorPart editor = refs[i].getEditor(false);
								if (editor instanceof SupportEditor)
								{
									// Every SupportEditor found is activated; the loop does not
									// stop at the first one.
									page.activate(editor);
								}
							}
							// Support page
							page.openEditor(new SupportInput(supportUrl), "com.braterio.logfaces.client.editors.SupportEditor");
						}
					}
					catch (Exception e)
					{
						// The error is written to standard error and also shown in a dialog.
						e.printStackTrace();
						MessageDialog.openError(window.getShell(), "Error", "Unable to open support page: " + e.getMessage());
					}
				}
			}
		});
	}
}
