package com.braterio.logfaces.client.jobs;

import com.google.common.collect.Lists;
import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.editors.LogView;
import com.braterio.logfaces.client.model.AIModel;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.utils.Compatibility;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.client.views.AIContentView;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.remoting.LfsRemote;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Fetches AI prompts or AI content for a log event from the server<br>
 */
public class FetchAiJob extends Job {

	/**
	 * Kept so that canceling(), which is called from another thread, can flag the running job's
	 * monitor. It is null until run() starts, hence the null check there.
	 */
	private IProgressMonitor monitor;
	private String prompt;
	private LogEvent event;
	private LogView origin;
	
	private static Logger log = LogManager.getLogger(FetchAiJob.class);
	
	public static void initPrompts() {
		FetchAiJob job = new FetchAiJob();
		// Prompt listing runs as a background system job, while content fetches are user jobs that
		// show progress.
		job.setUser(false);
		job.schedule();
	}
	
	public static void fetchContent(String prompt, LogEvent event) {
		FetchAiJob job = new FetchAiJob(prompt, event);
		job.setUser(true);
		job.schedule();
	}
	
	public static void fetchContent(String prompt, LogView origin, LogEvent event) {
		FetchAiJob job = new FetchAiJob(prompt, origin, event);
		job.setUser(true);
		job.schedule();
	}
	
	private FetchAiJob() {
		super("Fetch AI prompts jobs");
	}

	private FetchAiJob(String prompt, LogEvent event) {
		super("Fetch AI content job");
		this.prompt = prompt;
		this.event = event;
	}
	
	private FetchAiJob(String prompt, LogView origin, LogEvent event) {
		super("Fetch AI content job");
		this.prompt = prompt;
		this.origin = origin;
		this.event = event;
	}

	@Override
	protected void canceling() {
		if (monitor != null) {
			monitor.setCanceled(true);
		}
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		
		this.monitor = monitor;
		
		if (!Compatibility.canUseAI() ||
				Application.isServerMode()) {
			// AI not available 
			return Status.OK_STATUS;
		}
		
		// A null prompt selects prompt listing; only the no-argument constructor leaves it null.
		if (prompt == null) {
			return fetchPrompts();
		} else {
			return fetchContent();
		}
		
	}
	
	private IStatus fetchPrompts() {
		
		try {
			
			LfsRemote connection = LfsConnector.getInstance().getConnection();
			String sid = LfsConnector.getInstance().getSid();
			
			List<String> list = connection.listAiPrompts(sid);
			AIModel.getInstance().setPrompts(list);
			
			log.info("fetched {} ai prompts", list.size());
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return Status.CANCEL_STATUS;
		}
		
		return Status.OK_STATUS;
		
	}
	
	private IStatus fetchContent() {
		
		if (prompt == null || event == null) {
			return Status.CANCEL_STATUS;
		}
		
		try {
			
			// AIModel acts as a cache keyed by prompt and event. The server is asked only on a
			// miss, and its answer is stored for later requests.
			String content = AIModel.getInstance().getContent(prompt, event);

			if (content == null) {

				LfsRemote connection = LfsConnector.getInstance().getConnection();
				String sid = LfsConnector.getInstance().getSid();

				content = connection.getAiContent(sid, prompt, Lists.newArrayList(event));
				AIModel.getInstance().addContent(prompt, event, content);
			}

			final String update = content;
					
			// Workbench pages and views may only be touched on the UI thread.
			Display.getDefault().asyncExec(new Runnable() {

				@Override
				public void run() {

					try {
						// 1. Show AI content view
						// 2. Make origin view active

						IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
						IWorkbenchPage page = window.getActivePage();
						IViewPart part = page.showView("com.braterio.logfaces.client.AIContentView");							
						((AIContentView)part).display(event, update, prompt);	

						log.info("rendering ai prompt '{}' content, size '{}' bytes", 
								prompt, update.length());

						// Re-activating the originating editor returns focus to the log view once
						// the content view has been shown. The instanceof test alone already
						// excludes null.
						if (origin != null && origin instanceof IEditorPart) {
							page.activate((IEditorPart)origin);
						}

					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
				
			});
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			Utils.displayPopup("Error", "Failed to obtain AI content, error: " + e.getMessage(), true);
		}
		
		
		return Status.OK_STATUS;
		
	}

	
}
