/*
 * Blocks the Eclipse splash screen until a connection to the log server succeeds, by running the
 * SWT event loop in init or initx until the connected flag is set. Connection details come from a
 * -workspace command-line argument, from saved auto-login settings, or from the user. On Linux and
 * macOS the user fills in a modal ConnectionDialog; elsewhere the form is a ConnectionComposite
 * placed on the splash. Both activate and loadFromCommandLine post the real connect to the UI
 * thread. That runnable either sets connected or stores the thrown failure, then wakes the display
 * so the waiting loop can react. Progress shows on a cached ThisMonitorPart laid over the splash,
 * which is disposed before the form is shown again; cancelling exits the process.
 */
package com.braterio.logfaces.client;

import com.braterio.logfaces.client.dialogs.ConnectionAdapter;
import com.braterio.logfaces.client.dialogs.ConnectionComposite;
import com.braterio.logfaces.client.dialogs.ConnectionDialog;
import com.braterio.logfaces.client.net.ConnectionDetails;
import com.braterio.logfaces.client.net.LfsConnector;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressIndicator;
import org.eclipse.jface.util.Util;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.StartupThreading;
import org.eclipse.ui.splash.BasicSplashHandler;

public class InteractiveSplashHandlerOriginal extends BasicSplashHandler implements ConnectionAdapter {

	/**
	 * Progress part drawn over the splash image. Each UI-changing override goes through updateUI,
	 * so calls from any thread run on the display thread. Each queued runnable returns quietly if
	 * the part was disposed before it ran, for example by disposeMonitor.
	 */
	class ThisMonitorPart extends ProgressMonitorPart {

		public ThisMonitorPart(Composite parent) {
			// The bar is hidden and the layout removed so that getBundleProgressMonitor can place
			// the label with explicit bounds.
			super(parent, null);
			fProgressIndicator.setVisible(false);
			setLayout(null);
		}

		public ProgressIndicator getProgressIndicator() {
			return fProgressIndicator;
		}
		
		public Label getProgressText() {
			return fLabel;
		}
		
		@Override
		public void beginTask(final String name, final int totalWork) {
			updateUI(new Runnable() {

				@Override
				public void run() {
					if (isDisposed()) return;
					ThisMonitorPart.super.beginTask(name, totalWork);
				}});
		}
		
		@Override
		public void done() {
			updateUI(new Runnable() {

				@Override
				public void run() {
					if (isDisposed()) return;
					ThisMonitorPart.super.done();
				}});
		}

		@Override
		public void internalWorked(final double work) {
			updateUI(new Runnable() {

				@Override
				public void run() {
					if (isDisposed()) return;
					ThisMonitorPart.super.internalWorked(work);
				}});
		}
		
		@Override
		public void setFont(final Font font) {
			updateUI(new Runnable() {

				@Override
				public void run() {
					if (isDisposed()) return;
					ThisMonitorPart.super.setFont(font);
				}});
		}
		
		@Override
		protected void updateLabel() {
			updateUI(new Runnable() {

				@Override
				public void run() {
					if (isDisposed()) return;
					ThisMonitorPart.super.updateLabel();
				}});
		}
	}
	
	/**
	 * connected and failure pass results from the posted connect runnables to the loops in init
	 * and initx; failure is cleared once it has been shown.
	 */
	private WorkspaceHolder workspaces;

	private Composite composite;
	private boolean connected;
	private ConnectionDetails connectionDetails;
	private Throwable failure = null;
	private Shell splash;
	private ThisMonitorPart monitor;
	
	
	public InteractiveSplashHandlerOriginal() {
		workspaces = WorkspaceHolder.getInstance();
		connected = false;
		connectionDetails = new ConnectionDetails();
	}

	@Override
	public void init(Shell splash) {
		super.init(splash);
		
		this.splash = splash;
		
		splash.setLayout(new FillLayout());
		splash.setBackgroundMode(SWT.INHERIT_DEFAULT);

		// Same rectangle as the label bounds set in getBundleProgressMonitor, so both messages
		// appear in one place.
		setMessageRect(new Rectangle(150, 140, 300, 50));
				
		if (Util.isLinux() || Util.isMac()) {
			initx();
			return;
		}
		
		// If no -workspace argument was handled, connect at once with saved auto-login, or show
		// the embedded form, which calls back activate or cancel.
		if (!loadFromCommandLine()) {
			if (connectionDetails.isAutoLogin()) {
				activate();
			} else {
				createUI();
			}
		}
		
		// Dispatch pending events or sleep; the wake() in the connect runnable makes the loop
		// check connected and failure again. After an error the form is rebuilt so the user can
		// retry.
		while (!connected) {
			if (failure != null) {
				MessageDialog.openError(splash, "Connection failed", failure.getMessage());
				createUI();
				failure = null;
			}
			
			if (!splash.getDisplay().readAndDispatch())
				splash.getDisplay().sleep();
		}
	}

	
	// dialog-driven connection loop, used on Linux and macOS
	public void initx() {
		boolean doretry = true;
		// Built before the loop so that failure handling has a monitor whose subtask it can clear.
		IProgressMonitor monitor = getBundleProgressMonitor();

		// The first dialog is skipped for a command-line workspace or auto-login; any later failure
		// sets doretry so the dialog reopens.
		if (loadFromCommandLine()) {
			doretry = false;
		} else if (connectionDetails.isAutoLogin()) {
			activate();
			doretry = false;
		}
		
	    while (!connected) {
			if (doretry) {
				doretry = false;
				ConnectionDialog dlg = new ConnectionDialog(splash, connectionDetails);
				
				// Any result other than OK ends the application.
				if (dlg.open() != IDialogConstants.OK_ID) {
					handleCancel();
					return;
				}
				
				activate();
			}
			
			if (failure != null) {
				// Clears the loading text before the error dialog, which is titled host:port;
				// doretry then reopens the connection dialog on the next pass.
				monitor.subTask("");
				MessageDialog.openError(getSplash(), 
								connectionDetails.getLfsHost() + ":" + connectionDetails.getLfsPort(), 
								failure.getMessage());
				failure = null;
				doretry = true;
			}

			if (!splash.getDisplay().readAndDispatch())
				splash.getDisplay().sleep();
		}
	}

	/**
	 * Closes the display before exiting with status 0; cancel does the same.
	 */
	private void handleCancel() {
		getSplash().getDisplay().close();
		System.exit(0);
	}

	/**
	 * Drops any progress monitor first, then puts a new form on the splash shell with this object
	 * as the adapter it calls back.
	 */
	private void createUI() {
		disposeMonitor();
		composite = new ConnectionComposite(splash.getShell(), connectionDetails, this);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		splash.getShell().layout(true, true);
	}
	
	/**
	 * Runs r at once on the display thread, and otherwise queues it with asyncExec. Once the
	 * splash shell is gone or disposed, r is dropped silently.
	 */
	private void updateUI(Runnable r) {
		Shell splashShell= getSplash();
		if (splashShell != null && !splashShell.isDisposed()) {
			Display display= splashShell.getDisplay();
			if (Thread.currentThread() == display.getThread())
				r.run();
			else {
				StartupThreading.StartupRunnable startupRunnable= new StartupThreading.StartupRunnable() {
					@Override
					public void runWithException() throws Throwable {
						r.run();
					}
				};
				display.asyncExec(startupRunnable);
			}
		}
	}
	
   /**
    * Returns the progress monitor for rendering startup progress. The progress monitor
    * is cached and created on first use.
    *
    * @return the progress monitor used for rendering startup
    */
    public IProgressMonitor getBundleProgressMonitor() {
		
		if (monitor != null) {
	    	return monitor;
	    }

		// Parent covers the whole splash; disposeMonitor disposes this parent, which takes the
		// monitor with it.
		Composite parent = new Composite(splash, Window.getDefaultOrientation());
		Point size= splash.getSize();
        parent.setBounds(new Rectangle(0, 0, size.x, size.y));
        
        monitor = new ThisMonitorPart(parent);
        monitor.setSize(size);
        monitor.getProgressText().setBounds(new Rectangle(150, 140, 300, 50));
        monitor.setBackgroundMode(SWT.INHERIT_FORCE);
        // Reuses the splash background image, and INHERIT_FORCE passes it down to child widgets
        // such as the label, so the monitor blends into the splash.
        monitor.setBackgroundImage(getSplash().getShell().getBackgroundImage());

        return monitor;
    }

    /**
     * Nulling the field makes the next getBundleProgressMonitor build a fresh part.
     */
    private void disposeMonitor() {
    	if (monitor != null) {
    		monitor.getParent().dispose();
    		monitor = null;
    		splash.layout(true, true);
    	}
    }
    

    /**
     * Handles the first "-workspace" argument only. It returns false if there are no args, the
     * flag is last, or the name is unknown to WorkspaceHolder. For {"-workspace","prod"}, i=0
     * finds the flag and "prod" is looked up. On a match the workspace's server settings are saved
     * and a connect is posted; it returns true without waiting.
     */
    private boolean loadFromCommandLine() {
		String[] args = Platform.getCommandLineArgs();
		
		if (args == null)
			return false;
		
		for (int i=0; i < args.length; i++) {
			if (args[i].equals("-workspace")) {
				if (i + 1 >= args.length)
					return false;
				
				final Workspace ws = workspaces.getWorkspace(args[i+1]);
				
				if (ws == null)
					return false;
				
				workspaces.setCurrentWorkspace(ws);
				
				connectionDetails.setCurrentWorkspace(ws.getName());
				connectionDetails.setLfsHost(ws.getServerHost());
				connectionDetails.setLfsPort(ws.getServerPort());
				connectionDetails.setSsl(ws.isSsl());
				connectionDetails.save();
				
				// Display.getCurrent() returns null off the UI thread, so this must be called from
				// the UI thread.
				Display.getCurrent().asyncExec(new Runnable() {

					@Override
					public void run() {
						
						try {
							getBundleProgressMonitor();
							monitor.subTask(String.format("loading '%s'", ws.getName()));
							LfsConnector.getInstance().connect(monitor);
							// connected becomes true only if connect returns without throwing.
							connected = true;
							splash.getDisplay().wake();
						} catch (Throwable e) {
							splash.getDisplay().wake();
							failure = e;
						} }});
				return true;
			}
			
		}
		
		return false;
    }

	@Override
	public void activate() {
		
		if (composite != null) {
			composite.dispose();
			splash.layout(true, true);
		}
		
		Display.getCurrent().asyncExec(new Runnable() {

			@Override
			public void run() {
				
				try {
					disposeMonitor();
					getBundleProgressMonitor();
				
					// Copies the host, port and SSL values the user entered into the named
					// workspace before making it current.
					Workspace ws = workspaces.getWorkspace(connectionDetails.getCurrentWorkspace());
					ws.setServerHost(connectionDetails.getLfsHost());
					ws.setServerPort(connectionDetails.getLfsPort());
					ws.setSsl(connectionDetails.isSsl());
										
					workspaces.setCurrentWorkspace(ws);
					
					LfsConnector.getInstance().connect(monitor);
					connected = true;
					splash.getDisplay().wake();
				} catch (Throwable e) {
					splash.getDisplay().wake();
					failure = e;
				} }});
	}
	
	@Override
	public void cancel() {
		getSplash().getDisplay().close();
		System.exit(0);
	}
}
