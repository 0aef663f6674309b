/*
 * Configures the workbench so each window gets an ApplicationWorkbenchWindowAdvisor and opens in
 * the fixed perspective id; window state is saved and restored between sessions, and preShutdown
 * always allows shutdown.
 */
package com.braterio.logfaces.client;

import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor
{

	private static final String PERSPECTIVE_ID = "com.braterio.logfaces.client.plugin.perspective";

	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer)
	{
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	public String getInitialWindowPerspectiveId()
	{
		return PERSPECTIVE_ID;
	}

	public void initialize(IWorkbenchConfigurer configurer)
	{
		// Turning this on makes the workbench call saveState and restoreState on the window
		// advisor, which is how open log editors are recorded and reopened.
		configurer.setSaveAndRestore(true);
	}

	@Override
	public boolean preShutdown()
	{
		return true;
	}
}
