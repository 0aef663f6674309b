/*
 * Runs a quick server query for a selected repository or component node. run first checks for a
 * live server connection. It then builds a query from the first selected element using the
 * severity and range type fixed at construction, may ask the user for a day or a date range, and
 * schedules a user-visible fetch job. makeQueryObject picks the domains, loggers or hosts to query
 * from the element's model type.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.dialogs.DateTimeChooser;
import com.braterio.logfaces.client.dialogs.DateTimeRangeChooser;
import com.braterio.logfaces.client.jobs.FetchQueryJob;
import com.braterio.logfaces.client.jobs.QueryDataFetcher;
import com.braterio.logfaces.client.model.ComponentModel;
import com.braterio.logfaces.client.model.ComponentPackageModel;
import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.model.RepositoryDomainModel;
import com.braterio.logfaces.client.model.RepositoryHostModel;
import com.braterio.logfaces.client.model.RepositoryLoggerModel;
import com.braterio.logfaces.client.model.RepositoryPackageModel;
import com.braterio.logfaces.client.net.LfsConnector;

import java.util.TimeZone;

import org.apache.log4j.Level;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IWorkbenchPartSite;

public class FastQueryAction extends Action {
	/**
	 * Range types 10 and 11 make run open a date dialog. Any other value is passed to the query
	 * with no dialog.
	 */
	private int rangeType;
	/**
	 * This is a log4j level integer, stored as the query level and shown through Level.toLevel in
	 * the query name.
	 */
	private int severity;
	private String name;
	private IStructuredSelection selection;
	private IWorkbenchPartSite site;

	public FastQueryAction(IWorkbenchPartSite site, IStructuredSelection selection, 
					String name, int rangeType, int severity) {
		this.rangeType = rangeType;
		this.severity = severity;
		this.name = name;
		this.selection = selection;
		this.site = site;
		setText(name);
		setId("com.braterio.logfaces.client.plugin.dbQuery");
		setActionDefinitionId("com.braterio.logfaces.client.plugin.dbQuery");
		setImageDescriptor(MainPlugin.getImageDescriptor("/icons/clock.gif"));
	}

	@Override
	public void run() {
		if (LfsConnector.getInstance().getConnection() == null) {
	        MessageDialog.openError(site.getShell(), "Not connected to server", "Please try again when connection regained");
	        return;
		}
		
		// Only the first selected element is used, even when several are selected.
		QueryVO query = makeQueryObject(selection.toArray()[0]);
		// a single day picked by the user
		if (rangeType == 10) {
			Point pt = site.getShell().getDisplay().getCursorLocation();
		    DateTimeChooser dlg = new DateTimeChooser(site, System.currentTimeMillis(), TimeZone.getDefault(), pt);
            dlg.setTimeVisible(false);
		    // JFace dialogs return 0 for OK, so a positive result such as cancel aborts the query.
		    int result = dlg.open();
		    if (result > 0)
		    	return;
		    
		    query.setFromTime(dlg.getTime());
		    // The day ends exactly 24 hours (86,400,000 ms) after the picked time.
		    query.setToTime(dlg.getTime() + 86400000L);
		}
		// a from/to range picked by the user
		if (rangeType == 11) {
			Point pt = site.getShell().getDisplay().getCursorLocation();
			long now = System.currentTimeMillis();
		    // The range dialog opens preset to the last hour, from now minus 3,600,000 ms to now.
		    DateTimeRangeChooser dlg = new DateTimeRangeChooser(site, now - 3600000L, now, TimeZone.getDefault(), pt);
            dlg.setTimeVisible(false);
		    int result = dlg.open();
		    if (result > 0)
		    	return;
		    
		    query.setFromTime(dlg.getTime());
		    query.setToTime(dlg.getTime2());
		}

		QueryDataFetcher fetcher = new QueryDataFetcher(query, 100);
		FetchQueryJob job = new FetchQueryJob(site.getWorkbenchWindow(), fetcher);
		// Marking the job as a user job lets the workbench show its progress to the user.
		job.setUser(true);
		job.schedule();
	}

	/**
	 * Common fields are filled first, then the targets are set by the element's type. Package
	 * nodes take their domain from the parent node. An element of none of the listed types leaves
	 * targets and name unset. For example, name "Errors", a domain node "web" and severity 40000
	 * give the name "Errors (web) ERROR".
	 */
	private QueryVO makeQueryObject(Object o) {
		QueryVO vo = new QueryVO();
		vo.setLevel(severity);
		vo.setSize(-1);
		vo.setTimeRangeType(rangeType);
		vo.setTimeZone(TimeZone.getDefault());
		
		if (o instanceof RepositoryDomainModel) {
			RepositoryDomainModel model = (RepositoryDomainModel) o;
			vo.setDomains(new String[] { model.getName() });
			vo.setName(String.format("%s (%s) %s", name, model.getName(), Level.toLevel(severity)));
		}
		else if (o instanceof RepositoryPackageModel) {
			RepositoryPackageModel model = (RepositoryPackageModel) o;
			vo.setDomains(new String[] { model.getParent().getName() });
			vo.setLoggers(model.getLoggerNames());
			vo.setName(String.format("%s (%s) %s", name, model.getName(), Level.toLevel(severity)));
		}
		else if (o instanceof RepositoryLoggerModel) {
			RepositoryLoggerModel model = (RepositoryLoggerModel) o;
			vo.setDomains(new String[] { model.getDomainName() });
			vo.setLoggers(new String[] { model.getFullName() });
			vo.setName(String.format("%s (%s) %s", name, model.getName(), Level.toLevel(severity)));
		}
		else if (o instanceof RepositoryHostModel) {
			RepositoryHostModel model = (RepositoryHostModel) o;
			vo.setHosts(new String[] { model.getName() });
			vo.setName(String.format("%s (%s) %s", name, model.getName(), Level.toLevel(severity)));
		}
		else if (o instanceof ComponentModel) {
			// Component nodes set only loggers, with no domain or host.
			ComponentModel model = (ComponentModel) o;
			vo.setLoggers(model.getFullLoggerNames());
			vo.setName(String.format("%s (%s) %s", name, model.getName(), Level.toLevel(severity)));
		}
		else if (o instanceof ComponentPackageModel) {
			ComponentPackageModel model = (ComponentPackageModel) o;
			vo.setLoggers(model.getFullLoggerNames());
			vo.setName(String.format("%s (%s) %s", name, model.getName(), Level.toLevel(severity)));
		}
		return vo;
	}
	
}
