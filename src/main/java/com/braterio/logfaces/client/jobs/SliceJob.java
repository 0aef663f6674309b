/*
 * Filters the events of an existing log view into a new result set without querying a server, then
 * hands that set to the shared result display. The job's run creates a SliceFetcher, runs it
 * synchronously with no progress monitor, and passes it to Utils.displayQueryResults, which reads
 * the name, query and results back through the Fetcher methods. The fetcher reads the enclosing
 * job's model, criteria and view name, so the constructor must have set them. Any exception along
 * this path makes the job return CANCEL_STATUS instead of OK_STATUS.
 */
package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.model.data.Log4jModel;
import com.braterio.logfaces.client.model.data.LogDataModel;
import com.braterio.logfaces.client.types.TimeRange;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.CriteriaFilter;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class SliceJob extends Job {
	private LogDataModel model;
	private CriteriaFilter criteria;
	private String viewName;
	private Fetcher fetcher;

	/**
	 * @param viewName
	 * @param model
	 * @param filter
	 */
	public SliceJob(String viewName, LogDataModel model, CriteriaFilter filter) {
		super("Slicing " + viewName);
		this.viewName = viewName;
		this.model = model;
		this.criteria = filter;

	}

	@Override
	public IStatus run(IProgressMonitor monitor) {
		try {
			fetcher = new SliceFetcher();
			fetcher.run(null);
			Utils.displayQueryResults(fetcher);
		} catch (Exception ex) {
			return Status.CANCEL_STATUS;
		}
		return Status.OK_STATUS;
	}

	class SliceFetcher implements Fetcher {
		LogDataModel outputModel;
		QueryVO query;

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.braterio.logfaces.client.jobs.Fetcher#run(org.eclipse.core.runtime.IProgressMonitor )
		 */
		@Override
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			outputModel = new Log4jModel();
			// The first stored event supplies the time range, and its timestamp is used as both
			// start and end, so the query records a zero-width custom range at that instant.
			LogEvent ev = model.getStorageData().get(0);
			query = new QueryVO();
			query.setName(viewName);
			query.setCriteria(criteria);
			query.setTimeRange(TimeRange.CUSTOM_RANGE, ev.getLoggerTimeStamp(), ev.getLoggerTimeStamp());

			// Only the view data is filtered, not the full storage data. Each qualifying event is
			// added in its original order, and an empty view yields an empty result.
			for (LogEvent event : model.getViewData()) {
				if (criteria.qualify(event)) {
					outputModel.add(event);
				}
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.braterio.logfaces.client.jobs.Fetcher#getName()
		 */
		@Override
		public String getName() {
			// Valid only after run or setQuery has created the query.
			return query.getName();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.braterio.logfaces.client.jobs.Fetcher#getResults()
		 */
		@Override
		public LogDataModel getResults() {
			return outputModel;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.braterio.logfaces.client.jobs.Fetcher#getError()
		 */
		@Override
		public Throwable getError() {
			// Filtering stores no error; failures surface as exceptions from run instead.
			return null;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.braterio.logfaces.client.jobs.Fetcher#getQuery()
		 */
		@Override
		public QueryVO getQuery() {
			return query;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.braterio.logfaces.client.jobs.Fetcher#setQuery(com.braterio.logfaces.client.model.QueryVO )
		 */
		@Override
		public void setQuery(QueryVO vo) {
			query = vo;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.braterio.logfaces.client.jobs.Fetcher#getQueryTime()
		 */
		@Override
		public long getQueryTime() {
			// No timing is measured for a local slice, so zero is reported.
			return 0;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.braterio.logfaces.client.jobs.Fetcher#dispose()
		 */
		@Override
		public void dispose() {
			outputModel.clear();
		}

	}
}
