/*
 * Runs a saved query against the server in a background job, pulling results page by page, and
 * shows them in a results editor. run executes Fetcher synchronously. Fetcher opens a server-side
 * query with queryBegin, keeps calling queryNext into its results list, and closes the query with
 * queryEnd on every exit. run then checks cancellation, Fetcher's stored error and an empty list,
 * and otherwise hands the list to displayQueryResults. On the UI thread, that method reloads an
 * open editor whose title matches the query name or opens a new one. setDrillEvent must be called
 * before the job runs to reach the new editor's input.
 */
package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.editors.QueryResultsEditor;
import com.braterio.logfaces.client.editors.QueryResultsInput;
import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.server.remoting.LfsRemote;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;

public class FetchQueryJob extends Job {
	private IWorkbenchWindow window;
	private QueryVO query;
	/**
	 * Running count of events received across pages, updated by Fetcher and shown in the subtask
	 * text.
	 */
	private int got;
	private int pageSize;
	private LoggingEventVO drillEvent;

	public FetchQueryJob(IWorkbenchWindow window, QueryVO query, final int pageSize) {
		super("Getting '" + query.getName() + "' data");
		this.query = query;
		this.pageSize = pageSize;
		this.window = window;
	}
	
	private void displayPopup(final String title, final String message, final boolean error) {
		final Display display = Display.getDefault();
		display.asyncExec(new Runnable() {
			@Override public void run() {
				if(!error)
					MessageDialog.openInformation(window.getShell(), title, message);
				else 
					MessageDialog.openError(window.getShell(), title, message);
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	protected IStatus run(final IProgressMonitor monitor) {
		final Fetcher job = new Fetcher();
		try {
			job.run(monitor);
		} catch (Exception e) {
			displayPopup(query.getName(), e.getMessage(), true);
			return Status.OK_STATUS;
		}

		// Cancellation is checked before the error, so a cancelled fetch shows no dialog even if
		// it also failed.
		if(monitor.isCanceled())
			return Status.OK_STATUS;
		
		if(job.returnEx!=null) {
			displayPopup(query.getName(), 
					job.returnEx.getMessage()==null 
						? job.returnEx.toString() : job.returnEx.getMessage(), true);
			return Status.OK_STATUS;
		}

		if(job.results.isEmpty()) {
			displayPopup(query.getName(), "No data found", false);
			return Status.OK_STATUS;
		}
		
		displayQueryResults(job.results);
		
		return Status.OK_STATUS;
	}
	
	class Fetcher implements IRunnableWithProgress {
		List<LoggingEventVO> results = new ArrayList<LoggingEventVO>();
		Throwable returnEx;
		
		@Override public void run(IProgressMonitor monitor) throws InvocationTargetException {
			System.out.println("spinning: " + query);
			LfsRemote remote = LfsConnector.getInstance().getConnection();
			String sid = LfsConnector.getInstance().getSid();
			// The current time in milliseconds names this query on the server across queryBegin,
			// queryNext and queryEnd.
			String queryId = "" + System.currentTimeMillis();
			try {
				int size = query.getSize();
				List<LoggingEventVO> list
					= remote.queryBegin(sid, queryId, query.toMap(), pageSize, size);
				
				monitor.beginTask("Retrieving log from database..", size);
					
				// A null first page ends the fetch with empty results, which run reports as "No
				// data found"; the finally block still ends the server query.
				if(list==null) return;
				results.addAll(list);
				
				while(true) { 
					got += list.size();
					monitor.subTask("getting results " + got);
					
					list = remote.queryNext(sid, queryId);
					if(list==null) return; 
					
					// A positive size caps the fetch against the count of pages already added. If
					// each page holds 200 events and size is 500, three pages (600 events) are
					// kept and the fourth fetched page is dropped. A size of zero or less fetches
					// until queryNext returns null.
					if(got>=size && size > 0)
						return;
	
					monitor.worked(list.size());
					results.addAll(list);

					// Checked after adding, so the pages fetched so far are kept, though run shows
					// nothing once it sees the cancel.
					if(monitor.isCanceled())
						return;
				}
			
			} catch (Exception e) {
				returnEx = e;
				Throwable t = e.getCause();
				if(t!=null) returnEx = t;
			} finally {
				try {
					// Runs on every exit path (null page, size cap, cancel or exception) so the
					// server query is released; a failure here overwrites any earlier error.
					remote.queryEnd(sid, queryId);
				} catch (RemoteException e) {
					returnEx = e;
				}
			}

		};
	}
	
	void displayQueryResults(final List<LoggingEventVO> results) {
		Display.getDefault().asyncExec(new Runnable() {
			@Override public void run() {
				IWorkbenchPage page = window.getActivePage();
				IEditorReference[] references = page.getEditorReferences();
				if(references == null) return;
				// Reuses the first open results editor whose part name equals the query name.
				// getEditor(false) does not restore editors that are not yet instantiated; those
				// return null and fail the instanceof test.
				for(int i=0; i<references.length; i++) {
					IEditorPart editor = references[i].getEditor(false);
					if(!(editor instanceof QueryResultsEditor)) continue;
					
					// this assumes that there is unique query per results editor
					String editorTitle = ((QueryResultsEditor) editor).getPartName();
					if(editorTitle.equals(query.getName())) {
						((QueryResultsEditor) editor).reload(results);
						page.activate(editor);
						return;
					}
				}
				
				// No matching editor was found, so a new one is opened with the query, the drill
				// event and the results; a failure to open is only printed.
				try {
					QueryResultsInput input = new QueryResultsInput(query, drillEvent);
					input.setResults(results);
					page.openEditor(input, "com.braterio.logfaces.client.QueryResultsEditor");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void setDrillEvent(LoggingEventVO drillEvent) {
		this.drillEvent = drillEvent;
	}
}
