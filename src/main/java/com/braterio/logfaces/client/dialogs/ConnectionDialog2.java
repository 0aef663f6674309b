/*
 * Shows a modal, centered login dialog over a splash background and swaps its content between a
 * connection form and a progress view. The connection starts in activate, which is called either
 * through the dialog's role as ConnectionAdapter for the form or on the first shell activation
 * when auto-login is set or a workspace was preset. activate replaces the form with the progress
 * monitor and connects on a background thread. Success closes the dialog with OK; failure shows
 * the error and rebuilds the form. Calls from the worker thread reach widgets only through
 * updateUI and invokeLater, and both do nothing once the container is disposed.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.Workspace;
import com.braterio.logfaces.client.WorkspaceHolder;
import com.braterio.logfaces.client.model.EventStyles;
import com.braterio.logfaces.client.net.ConnectionDetails;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.utils.Utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressIndicator;
import org.eclipse.jface.util.Util;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.internal.DPIUtil;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.StartupThreading;

public class ConnectionDialog2 extends Dialog implements ConnectionAdapter
{
	/**
	 * Progress part whose updates all go through updateUI, so the worker thread can report
	 * progress. Each queued runnable checks isDisposed because the part can be disposed between
	 * queuing and running.
	 */
	class ThisMonitorPart extends ProgressMonitorPart
	{
		public ThisMonitorPart(Composite parent)
		{
			super(parent, null);
			// With the bar hidden and no layout, only the label shows, and displayProgressUI
			// places it with explicit bounds.
			fProgressIndicator.setVisible(false);
			setLayout(null);
		}

        public ProgressIndicator getProgressIndicator()
		{
			return fProgressIndicator;
		}
		
		public Label getProgressText()
		{
			return fLabel;
		}
		
		@Override
		public void subTask(final String name)
		{
			// Pauses the calling thread for 50 ms before changing the label; activate calls this
			// on the display thread, where the pause blocks the UI.
			Utils.sleep(50);
			fSubTaskName = name;
			updateLabel();
		}

		@Override
		public void beginTask(final String name, final int totalWork)
		{
			updateUI(new Runnable()
			{
				@Override
				public void run()
				{
					if (isDisposed())
					{
						return;
					}
					ThisMonitorPart.super.beginTask(name, totalWork);					
				}
			});

		}
		
		@Override
		public void done()
		{
			updateUI(new Runnable()
			{
				@Override
				public void run()
				{
					if (isDisposed())
					{
						return;
					}
					log.info("ThisMonitorPart done");
					// Runs on the display thread, so the half-second pause holds the UI before the
					// inherited done clears the task.
					Utils.sleep(500);
					ThisMonitorPart.super.done();
				}
			});
		}
		
		@Override
		public void internalWorked(final double work)
		{
			updateUI(new Runnable()
			{
				@Override
				public void run()
				{
					if (isDisposed())
					{
						return;
					}
					ThisMonitorPart.super.internalWorked(work);
				}
			});
		}
		
		@Override
		public void setFont(final Font font)
		{
			updateUI(new Runnable()
			{
				@Override
				public void run()
				{
					if (isDisposed())
					{
						return;
					}
					ThisMonitorPart.super.setFont(font);					
				}
			});
		}
		
		protected void updateLabel()
		{
			updateUI(new Runnable()
			{
				@Override
				public void run()
				{
					if (isDisposed())
					{
						return;
					}
					ThisMonitorPart.super.updateLabel();					
				}
			});
		}

		/**
		 * Each call appends another " *" to the current text; update forces an immediate repaint.
		 */
		public void playLabelText()
        {
			fLabel.setText(fLabel.getText() + " *");
			fLabel.update();
        }
	};

	private WorkspaceHolder workspaces = WorkspaceHolder.getInstance();
	
	private Workspace workspace;
	
	private ConnectionDetails connectionDetails;

	private ConnectionComposite2 connectionComposite;
	
	private Image[] images;
	
	private Composite container;
	
	private ThisMonitorPart monitor;
	
	private Image background;
	
	private Logger log = LogManager.getLogger(getClass());
	
	public ConnectionDialog2()
	{
		// No parent shell and fresh default connection details.
		this(null, new ConnectionDetails());
	}
	
	public ConnectionDialog2(Shell parent, ConnectionDetails connectionDetails)
	{
		super(parent);
		this.connectionDetails = connectionDetails;
		
		setShellStyle(SWT.APPLICATION_MODAL);
	}
	
	@Override
	protected void configureShell(final Shell newShell)
	{
		super.configureShell(newShell);
		newShell.setText("logFaces");
		// Fixed pixel size, larger on Linux; it must be set before the centering below reads the
		// bounds.
		newShell.setSize(Util.isLinux() ? new Point(550, 350) : new Point(460, 312));
		
		/*
		 * Calculating the center coordinates of this dialog
		 */
		final Monitor primary = newShell.getDisplay().getPrimaryMonitor();
		final Rectangle bounds = primary.getBounds();
		final Rectangle rect = newShell.getBounds();
		
		// Centers on the primary monitor, e.g. a 1920x1080 screen at 0,0 and a 460x312 shell give
		// x = 730, y = 384.
		final int x = bounds.x + (bounds.width - rect.width) / 2;
		final int y = bounds.y + (bounds.height - rect.height) / 2;
		
		newShell.setLocation(x, y);
		
		newShell.addShellListener(new ShellAdapter()
		{
			@Override
			public void shellActivated(ShellEvent shellevent)
			{
				// The listener removes itself first, so activation can only trigger an automatic
				// connection once.
				newShell.removeShellListener(this);
				// A workspace set through setWorkspace before opening also triggers auto-connect,
				// even without auto-login.
				if (connectionDetails.isAutoLogin() || workspace != null)
				{
					log.info("performing automatic connection");
					activate();
				}
			}
		});
		
		log.info("Connection dialog: {}, zoom: {}, scale: {}", newShell.getSize(), DPIUtil.getDeviceZoom(), System.getProperty("swt.autoScale", "???"));
	}	
	
	@Override
	public boolean close()
	{
		if (images != null)
		{
			for (int i = 0; i < images.length; i++)
			{
				images[i].dispose();
			}
		}
		if (background != null)
		{
			// The background is a resized copy made in createDialogArea and owned by this dialog,
			// so it is freed here.
			background.dispose();
		}
		return super.close();
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		// No buttons are created; zeroing the margin keeps the empty button bar from taking
		// height.
		final GridLayout layout = (GridLayout) parent.getLayout();
		layout.marginHeight = 0;
	}
	
	@Override
	protected Control createDialogArea(Composite parent)
	{
		container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(1, false));
		container.setBackgroundMode(SWT.INHERIT_FORCE);
		container.setBackground(EventStyles.BG_INFO);
		
		container.addListener(SWT.Paint, new Listener()
		{	
			@Override
			public void handleEvent(Event e)
			{
				final Rectangle rect = container.getBounds();
				// Shrinking by one pixel on each side keeps the 2-pixel stroke inside the area.
				final Rectangle rect1 = new Rectangle(rect.x + 1, rect.y + 1, rect.width - 2, rect.height - 2);
				
				e.gc.setLineStyle(SWT.LINE_SOLID);
				e.gc.setLineWidth(2);
				e.gc.setForeground(EventStyles.BG_SELECTION);
				e.gc.drawRectangle(rect1);
			}
		});
		
		final Image image = ImageHolder.getInstance().getImage("icons/splash.png");
		final Point size = getShell().getSize();
		// Scaled to the shell size that configureShell already set, so it fills the whole dialog.
		background = Utils.resizeImage(image, size.x, size.y);		
		container.setBackgroundImage(background);
		
		// In auto-login mode no form is built; the activation listener goes straight to the
		// progress view.
		if (!connectionDetails.isAutoLogin())
		{
			displayConnectionUI();
		}
		
		return container;
	}
	
	private void displayConnectionUI()
	{
		try
		{
			// Removes whichever view is present so the container holds at most one of them.
			dispose();
			connectionComposite = new ConnectionComposite2(container, connectionDetails, this);
			
			connectionComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));	
			container.layout(true, true);
			/*
			 * Focus is moved to the connection composite once the UI is laid out
			 */
			invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					if (!connectionComposite.isDisposed())
					{
						connectionComposite.forceFocus();
					}
				}
			});
		}
		catch (Exception ex)
		{
			log.error(ex.getMessage(), ex);
			MessageDialog.openError(getShell(), "Internal error, see log file", ex.getMessage());	
		}
	}
	
	private boolean displayProgressUI()
	{		
		try
		{
			dispose();
			final Composite parent = new Composite(container, SWT.TRANSPARENT | SWT.NO_BACKGROUND);
			final Point size = container.getSize();
			// Bounds are set explicitly, since this child gets no layout data from the container's
			// grid.
			parent.setBounds(new Rectangle(0, 0, size.x, size.y));
			monitor = new ThisMonitorPart(parent);
			monitor.setSize(size);
			// Label at x 150 and half the container height, e.g. height 312 puts it at y 156.
			monitor.getProgressText().setBounds(new Rectangle(150, size.y / 2, 300, 50));
			monitor.setBackgroundMode(SWT.INHERIT_FORCE);
			container.layout(true, true);		
			return true;
		}
		catch (Exception ex)
		{
			log.error(ex.getMessage(), ex);
			MessageDialog.openError(getShell(), "Internal error, see log file", ex.getMessage());
			/*
			 * No recovery !
			 */
			return false;
		}
	}
	
	private void dispose()
	{
		if (monitor != null)
		{
			// The monitor's parent composite is disposed too, as displayProgressUI made it only to
			// hold the monitor. Nulling both makes repeated calls no-ops.
			monitor.getParent().dispose();
			monitor.dispose();
		}
		if (connectionComposite != null)
		{
			connectionComposite.dispose();
		}
		connectionComposite = null;
		monitor = null;
	}
	
	@Override
	public void activate()
	{		
		log.info("activating connection");
		
		// A false result means the error was already shown, so no connection is attempted.
		if (!displayProgressUI())
		{
			return;
		}
		monitor.subTask("initializing application");
		// Background thread: widget updates go only through invokeLater or monitor methods that
		// use updateUI.
		new Thread(new Runnable()
		{	
			@Override
			public void run()
			{
				try
				{
					/* 
					 * Updating connection details in the data model
					 */
					if (workspace != null)
                    {
						/*
						 * Already provided by the caller
						 */
						workspaces.setCurrentWorkspace(workspace);
                    }
					else
                    {
	                    // The workspace named in the details is looked up and its host, port and
	                    // SSL flag overwritten before it becomes current.
	                    final Workspace ws = workspaces.getWorkspace(connectionDetails.getCurrentWorkspace());
	                    ws.setServerHost(connectionDetails.getLfsHost());
	                    ws.setServerPort(connectionDetails.getLfsPort());
	                    ws.setSsl(connectionDetails.isSsl());
	                    workspaces.setCurrentWorkspace(ws);
                    }
					
					// The monitor is passed in so connection progress reaches the dialog through
					// ThisMonitorPart.
					LfsConnector.getInstance().connect(monitor);
					
					// okPressed must run on the display thread; it closes the dialog with OK.
					invokeLater(() -> okPressed());
				}
				catch (Throwable ex)
				{
					// Any Throwable, including errors, shows its message and rebuilds the form so
					// the user can retry.
					invokeLater(() ->
					{
						MessageDialog.openError(getShell(), "Connection failed", ex.getMessage());
						displayConnectionUI();
					});
				}
			}
		}).start();
	}
	
	@Override
	public void cancel()
	{
		cancelPressed();
	}
	
	/**
	 * Runs r inline on the display thread, otherwise queues it with asyncExec; exceptions are
	 * logged and swallowed.
	 */
	private void updateUI(Runnable r)
	{
		try
		{
			if (container.isDisposed())
			{
				return;
			}
			final Display display = container.getDisplay();
			if (Thread.currentThread() == display.getThread())
			{
				r.run();
			}
			else
			{
				display.asyncExec(new StartupThreading.StartupRunnable()
				{
					@Override
					public void runWithException() throws Throwable
					{
						r.run();
					}
				});
			}
		}
		catch (Throwable ex)
		{
			log.error(ex.getMessage(), ex);
		}
	}
	
	private void invokeLater(Runnable r)
	{
		if (container.isDisposed())
		{
			return;
		}
		// Always asynchronous, even on the display thread, and unlike updateUI it catches nothing.
		container.getDisplay().asyncExec(new StartupThreading.StartupRunnable()
		{	
			@Override
			public void runWithException() throws Throwable
			{
				r.run();
            }
        });
	}
	
	public Workspace getWorkspace()
    {
    	return workspace;
    }
	
	public void setWorkspace(Workspace workspace)
    {
    	this.workspace = workspace;
    }	
}
