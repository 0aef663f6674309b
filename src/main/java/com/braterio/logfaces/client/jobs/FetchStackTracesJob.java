/*
 * Fetches the throwable text of one logging event from the server and shows the event in the
 * exception view. The view is looked up in the constructor on the caller's thread, and if none is
 * found, run does nothing. The fetched value is stored on the event, and the view is then updated
 * through syncExec, so the job waits until the display thread has run it. Any failure shows a note
 * in the view instead.
 */
package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.views.ExceptionView;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.remoting.LfsRemote;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * A job to fetch stack traces of an event.
 * 
 */
public class FetchStackTracesJob extends Job
{
	private LoggingEventVO event;
	private ExceptionView view;

	/**
	 * Constructor
	 * 
	 * @param event the event to fetch stack traces for
	 */
	public FetchStackTracesJob(LoggingEventVO event)
	{
		super("Fetching stack traces, one moment...");
		this.event = event;
		
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// getActiveWorkbenchWindow returns null when there is no active window, leaving view null
		// so run returns at once.
		if(window != null)
			this.view = (ExceptionView) window.getActivePage().findView(
					"com.braterio.logfaces.client.ExceptionView");
	}

	@Override
	protected IStatus run(IProgressMonitor monitor)
	{
		if(view == null)
			return Status.OK_STATUS;
		
		try 
		{
			LfsRemote connection = LfsConnector.getInstance().getConnection();
			// Requests a single attribute, named by the throwableInfo enum constant, for this
			// event's id.
			Object value = connection.queryOne(LfsConnector.getInstance().getSid(), 	
					event.getId(), EventAttribute.throwableInfo.name());
			// A null value throws here and is reported through the catch below like any remote
			// failure.
			event.setThrowableInfo(value.toString());
		} 
		catch (Exception e1)
		{
			// View updates go through the display thread; syncExec blocks the job until the note
			// is shown.
			Display.getDefault().syncExec(new Runnable()
				{
					public void run()
					{
						view.displayNote("Unabled to fetch stack traces");
					}
				});

			return Status.OK_STATUS;
		}

		Display.getDefault().syncExec(new Runnable()
			{
				public void run()
				{
					view.display(event);
				}
			});
		
		return Status.OK_STATUS;
	}
}
