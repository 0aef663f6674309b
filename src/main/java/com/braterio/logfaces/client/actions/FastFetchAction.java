/*
 * Builds a query, either by loading it from a file or by editing the stored fast-fetch query in a
 * dialog. It then stores that query back and schedules a job that fetches its data. A live server
 * connection is checked first, on both paths.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.dialogs.QueryDialog;
import com.braterio.logfaces.client.jobs.FetchQueryRapidJob;
import com.braterio.logfaces.client.jobs.QueryDataFetcher;
import com.braterio.logfaces.client.model.FastFetch;
import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.prefs.PersistentCounter;
import com.braterio.logfaces.client.utils.Utils;

import java.io.File;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/** Creates a query (from a file or a dialog) and fetches its data */
public class FastFetchAction extends Action {
	/**
	 * When set, run loads the query from this file instead of showing the dialog.
	 */
	private File fromFile;

	public FastFetchAction() {
		setText("Fetch");
		setToolTipText("Create and run query instantly");
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/feed.gif"));
		setId(this.getClass().getName());
		setActionDefinitionId("lfs.command.fetch");
	}


	public FastFetchAction(File file) {
		fromFile = file;
	}


	@Override
	public void run() {
		QueryVO query = null;
		LfsConnector connector = LfsConnector.getInstance();
		// Without a connection a popup says so, and no query is loaded or edited.
		if (!connector.isConnected()) {
			Utils.displayPopup("Error", "Not connected to server", true);
			return;
		}
		if (fromFile != null) {
			// using file
			try {
				query = QueryVO.load(fromFile);
			} catch (Exception e) {
				Utils.displayWarning("Failed", e.getMessage());
				return;
			}
		} else {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			// The dialog edits a clone whose name carries the persistent counter, for example Fast
			// fetch (7). Any return code other than 0 cancels, and the stored query is then left
			// as it was.
			query = FastFetch.getInstance().getQuery().clone();
			query.setName(String.format("Fast fetch (%d)", PersistentCounter.getInstance().getCounter()));
			QueryDialog dialog = new QueryDialog(window.getShell(), query, false);
			if (dialog.open() != 0) {
				return;
			}
		}
		// Storing the loaded or accepted query makes it the starting point for the next
		// dialog-based fetch.
		FastFetch.getInstance().setQuery(query);
		QueryDataFetcher fetcher = new QueryDataFetcher(query, true);
		FetchQueryRapidJob job = new FetchQueryRapidJob(fetcher);
		// The fetch is marked as a user job, so the platform treats it as started by the user.
		job.setUser(true);
		job.schedule();
	}
}
