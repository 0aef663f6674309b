/*
 * Builds a log query from the first node selected in the tree and runs it as a background job. run
 * first checks the server connection. It then calls makeQueryObject to turn the node into JEXL
 * criteria, which hold a minimum-severity condition plus domain, host or logger conditions. For
 * the particular-day and custom ranges, it asks the user for dates and overwrites the query's time
 * range. The four fields are assigned only in the constructor, so each instance always builds the
 * same kind of query for the same selection.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.dialogs.DateTimeChooser;
import com.braterio.logfaces.client.dialogs.DateTimeRangeChooser;
import com.braterio.logfaces.client.jobs.FetchQueryRapidJob;
import com.braterio.logfaces.client.jobs.QueryDataFetcher;
import com.braterio.logfaces.client.model.ComponentModel;
import com.braterio.logfaces.client.model.ComponentPackageModel;
import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.model.RepositoryDomainModel;
import com.braterio.logfaces.client.model.RepositoryHostModel;
import com.braterio.logfaces.client.model.RepositoryLoggerModel;
import com.braterio.logfaces.client.model.RepositoryPackageModel;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.types.TimeRange;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.criteria.Rule;
import com.braterio.logfaces.server.log4j.LfsLevel;

import java.util.TimeZone;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Contribution action, that is used to display query on node(s) selection in
 * tree view
 */
public class SelectionQueryAction extends Action {

	/**
	 * Recorded in the query; it also decides whether run shows a date dialog, which happens only
	 * for PARTICULAR_DAY and CUSTOM_RANGE.
	 */
	private TimeRange range;
	/**
	 * Converted through LfsLevel.toLevel both into the minimum level name used in the criteria and
	 * into the suffix of the query name.
	 */
	private int severity;
	/**
	 * Used as the menu text and as the prefix of the query name, e.g. "Today (myhost) ERROR".
	 */
	private String name;
	/**
	 * Only its first element is ever read, so it must hold at least one element.
	 */
	private IStructuredSelection selection;

	/**
	 * Creates query from selected node(s) in the tree view
	 * 
	 * @param selection
	 * @param name
	 * @param range
	 * @param severity
	 */
	public SelectionQueryAction(IStructuredSelection selection, String name,
			TimeRange range, int severity) {
		super();
		this.range = range;
		this.severity = severity;
		this.name = name;
		this.selection = selection;
		setText(name);
		setId(this.getClass().getName());
		setImageDescriptor(MainPlugin.getImageDescriptor("/icons/clock.gif"));
	}

	@Override
	public void run() {
		IWorkbenchWindow window = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();

		// Checked before any dialog opens, so no query is built or prompted for while
		// disconnected.
		if (LfsConnector.getInstance().getConnection() == null) {
			MessageDialog.openError(window.getShell(),
					"Not connected to server",
					"Please try again when connection regained");
			return;
		}

		QueryVO query = makeQueryObject(selection.toArray()[0]);

		if (TimeRange.PARTICULAR_DAY.equals(range)) {
			DateTimeChooser dlg = new DateTimeChooser(window.getShell(),
					System.currentTimeMillis(), TimeZone.getDefault());
			dlg.setTimeVisible(false);
			// Any positive return code, such as Cancel, drops the query entirely.
			if (dlg.open() > 0) {
				return;
			}
			// The end is the chosen day start plus 24*60*60*1000 = 86,400,000 ms, so a start at
			// midnight ends at the next midnight.
			query.setTimeRange(range, dlg.getTime(), dlg.getTime()
					+ 24l * 60 * 60 * 1000);
		}

		if (TimeRange.CUSTOM_RANGE.equals(range)) {
			long now = System.currentTimeMillis();
			// The dialog starts preset to the last hour: now minus 3,600,000 ms through now.
			DateTimeRangeChooser dlg = new DateTimeRangeChooser(
					window.getShell(), now - 3600l * 1000, now,
					TimeZone.getDefault());
			dlg.setTimeVisible(false);
			if (dlg.open() > 0) {
				return;
			}
			query.setTimeRange(range, dlg.getTime(), dlg.getTime2());
		}

		QueryDataFetcher fetcher = new QueryDataFetcher(query, true);
		FetchQueryRapidJob job = new FetchQueryRapidJob(fetcher);
		// Marks the job as user-initiated, so the Eclipse Jobs framework shows its progress to the
		// user.
		job.setUser(true);
		job.schedule();

	}

	/**
	 * Starts with one rule holding the severity condition and adds node-specific conditions to
	 * that same rule. Component nodes instead get one rule per package. The time range starts with
	 * zero start and end, and run replaces these only for the two prompting ranges. A node of any
	 * other type leaves only the severity rule and no query name.
	 */
	private QueryVO makeQueryObject(Object o) {
		QueryVO vo = new QueryVO();
		vo.setLimit(-1);
		vo.setTimeRange(range, 0, 0);
		vo.setTimeZone(TimeZone.getDefault());
		CriteriaFilter criteria = new JexlCriteria();
		Rule rule = criteria.addRule().addCondition(EventAttribute.loggerLevel,
				Operation.emore, LfsLevel.toLevel(severity).name());
		vo.setCriteria(criteria);
		if (o instanceof RepositoryDomainModel) {
			RepositoryDomainModel model = (RepositoryDomainModel) o;
			rule.addCondition(EventAttribute.domainName, Operation.is,
					model.getName());
			vo.setName(String.format("%s (%s) %s", name, model.getName(),
					LfsLevel.toLevel(severity)));
		} else if (o instanceof RepositoryPackageModel) {
			RepositoryPackageModel model = (RepositoryPackageModel) o;
			// A package node filters by its parent's domain plus a substring match of the package
			// name in the logger name.
			rule.addCondition(EventAttribute.domainName, Operation.is, model
					.getParent().getName());

			rule.addCondition(EventAttribute.loggerName, Operation.contains,
					model.getName());

			vo.setName(String.format("%s (%s) %s", name, model.getName(),
					LfsLevel.toLevel(severity)));
		} else if (o instanceof RepositoryLoggerModel) {
			RepositoryLoggerModel model = (RepositoryLoggerModel) o;
			rule.addCondition(EventAttribute.domainName, Operation.is,
					model.getDomainName());

			// A logger node matches the full logger name exactly, while the query title uses the
			// short name.
			rule.addCondition(EventAttribute.loggerName, Operation.is,
					model.getFullName());
			vo.setName(String.format("%s (%s) %s", name, model.getName(),
					LfsLevel.toLevel(severity)));
		} else if (o instanceof RepositoryHostModel) {
			RepositoryHostModel model = (RepositoryHostModel) o;
			rule.addCondition(EventAttribute.hostName, Operation.is,
					model.getName());
			vo.setName(String.format("%s (%s) %s", name, model.getName(),
					LfsLevel.toLevel(severity)));
		} else if (o instanceof ComponentModel) {
			// The shared rule is dropped so that each package gets its own rule with its own
			// severity condition. If the component lists no packages, the criteria end up with no
			// rules.
			criteria.removeRule(rule);
			ComponentModel model = (ComponentModel) o;
			for (String packageName : model.getPackageNames()) {
				rule = criteria.addRule().addCondition(
						EventAttribute.loggerLevel, Operation.emore,
						LfsLevel.toLevel(severity).name());
				rule.addCondition(EventAttribute.loggerName, Operation.contains,
						packageName);
			}
			vo.setName(String.format("%s (%s) %s", name, model.getName(),
					LfsLevel.toLevel(severity)));
		} else if (o instanceof ComponentPackageModel) {
			ComponentPackageModel model = (ComponentPackageModel) o;
			// Unlike the repository package case, no domain condition is added here, so loggers in
			// any domain match.
			rule.addCondition(EventAttribute.loggerName, Operation.contains,
					model.getName());
			vo.setName(String.format("%s (%s) %s", name, model.getName(),
					LfsLevel.toLevel(severity)));
		}
		return vo;
	}
}
