/*
 * Configures the workbench: it names the initial perspective, turns on saving and restoring of
 * window state, and supplies the window advisor. Before startup it makes sure there is a server
 * connection by showing a connection dialog, and it ends the process if the user cancels. A
 * "-workspace" command-line argument preselects the workspace in that dialog; the value is tried
 * first as a file path, then as a workspace name. Before shutdown it saves log editor states and
 * workspaces, and shutdown proceeds even when saving fails.
 */
package com.braterio.logfaces.client;

import com.braterio.logfaces.client.dialogs.ConnectionDialog2;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.utils.Utils;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {
    
	private static final String PERSPECTIVE_ID = "com.braterio.logfaces.client.plugin.perspective";
	private static final Logger log = LogManager.getLogger(ApplicationWorkbenchAdvisor.class);	

	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	public String getInitialWindowPerspectiveId() {
		return PERSPECTIVE_ID;
	}
	
	public void initialize(IWorkbenchConfigurer configurer) {
        configurer.setSaveAndRestore(true);
	}
	
	public void preStartup() {

		// When a connection already exists, the dialog is skipped entirely.
		if (LfsConnector.getInstance().isConnected()) {
			return;
		}
		
    	Application.getContext().applicationRunning();

    	// ask for a connection, preselecting the workspace given on the command line if any
    	
    	ConnectionDialog2 dialog = new ConnectionDialog2();
    	dialog.setWorkspace(args2workspace());
    	// Any result other than OK ends the JVM with status 0 before the workbench opens.
    	if (dialog.open() != IDialogConstants.OK_ID) {
    		log.info("login canceled, exiting");
    		System.exit(0);
    	}
	}

    /**
     * Only the first "-workspace" with a following value is used. For example, "-workspace prod"
     * with no file named "prod" looks the workspace up by the name "prod". A trailing "-workspace"
     * with no value gives null.
     */
    private Workspace args2workspace() { 
    	
		String[] args = Platform.getCommandLineArgs();
		for (int ix = 0; ix < args.length; ix++) {
			if (args[ix].equals("-workspace") && ix + 1 < args.length) {
				String name = args[ix + 1];
                try {
       		        File file = new File(name);
       		        if (file.exists()) {
       		        	return WorkspaceHolder.getInstance().addWorkspace(file);
       		        }
                } catch (Exception e) {
    				// If the file exists but loading it throws, the lookup by name below is used
    				// as the fallback.
    				log.info("failed loading workspace from file '{}', trying the workspace by name", name); 
                }
                return WorkspaceHolder.getInstance().getWorkspace(name);
			}
		}
		
		return null;
    }
	
	public void postStartup() {
		// The startup message is logged only when this runs on the display thread.
		if (Display.getDefault().getThread() == Thread.currentThread()) {
			log.info("workbench started");
		}
	}
	
	public boolean preShutdown() {
        try {
	        Utils.saveLogEditorStates();
	        WorkspaceHolder.getInstance().save();
	        
	    } catch (Exception e) {
		    log.error(e.getMessage(), e);
        }
		// Always allows shutdown, even when saving failed and was only logged.
		return true;
	}
}
