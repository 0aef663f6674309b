/*
 * Asks the server in one background call for a statistical distribution of a query's events and
 * hands the whole list to a listener. The category defaults to level, and the rate is adjusted to
 * the query's time span before the request is sent. The listener gets the stats only when at least
 * one entry has a non-zero count. It gets null when there is no connection, the server returns
 * nothing, every count is zero or a RemoteException is thrown.
 */
package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.types.TimeRange;
import com.braterio.logfaces.client.views.DistributionDataListener;
import com.braterio.logfaces.server.stats.StatCategory;
import com.braterio.logfaces.server.vo.StatVO;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Entry point for querying statistical distributions for 
 * a given query. This is run in background and feeds the listener 
 * with all data at once.
 * 
 */
public class QueryDistributionJob extends Job {

	private QueryVO query;
	private TimeRange rate;
	private StatCategory cat;
	private DistributionDataListener listener;
	
	private static Logger log = LogManager.getLogger(QueryDistributionJob.class);
	
	public QueryDistributionJob(QueryVO query, TimeRange rate, DistributionDataListener listener) {		
		super("Statisical distributions");
		
		this.query = query;
		this.rate = rate;
		cat = StatCategory.level;
		
		this.listener = listener;
	}
	
	public QueryDistributionJob(QueryVO query, TimeRange rate, StatCategory cat, DistributionDataListener listener) {		
		super("Statisical distributions");
		
		this.query = query;
		this.rate = rate;
		this.cat = cat;
		
		this.listener = listener;
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {

		// The query's own map is extended with the category and with a rate that getRangeAdjusted
		// derives from the span between the query's from and to times.
		Map<String, Object> params = query.toMap();
		params.put("statcategory", cat);
		
		//determine rate now.
		params.put("statrate", rate.getRangeAdjusted(query.getToTime() - query.getFromTime(), 100));		
		
		try {
			
			LfsConnector connector = LfsConnector.getInstance();
			String sid = connector.getSid();
			// A missing connection yields null stats, which is handled like an empty result rather
			// than as an error.
			List<StatVO> stats = connector.getConnection() == null ? null : connector.getConnection().queryDistribution(sid, params);
			
			if(stats == null || stats.size() == 0) {
				
				listener.handleDistributionData(null);
				return Status.OK_STATUS;
			}

			//determine if all categories have 0 count events. if so
			//treat it as no data.
			for(StatVO vo : stats) {
				
				// Returns at the first non-zero count; if the loop finishes, all counts were zero
				// and control falls through to the null call below.
				if(vo.getCount() != 0) {
					
					listener.handleDistributionData(stats);					
					return Status.OK_STATUS;
				}
			}
			
		} catch(RemoteException ex) {
			
			// After a RemoteException, the listener still receives null below, so it is not left
			// waiting.
			log.error(ex.getMessage(), ex);
		}
		
		listener.handleDistributionData(null);
		
		return Status.OK_STATUS;
	}
}
