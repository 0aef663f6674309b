package com.braterio.logfaces.client.jobs;

import com.google.common.collect.Lists;
import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.types.TimeRange;
import com.braterio.logfaces.client.views.DistributionDataListener;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.criteria.Rule;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.stats.StatCategory;
import com.braterio.logfaces.server.vo.StatVO;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class DailyDistributionJob extends Job {

	
	private Date date;
	private StatCategory category;
	private String domain;
	private String host;
	private DistributionDataListener listener;
	private LfsLevel level;
	private TimeRange rate;
	
	private static Logger log = LogManager.getLogger(DailyDistributionJob.class);

	public DailyDistributionJob(Date date, StatCategory category, String domain, String hostname, LfsLevel level, TimeRange rate, DistributionDataListener listener ) {
		super("Statisical distributions");
		
		this.category = category;
		this.date = date;
		this.domain = domain;
		this.host = hostname;
		this.level = level;
		this.rate = rate;
		this.listener = listener;
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		
		CriteriaFilter criteria = new JexlCriteria();
		
		Rule rule =  criteria.addRule();
		
		// A null domain or host leaves that attribute unconstrained.
		if (domain != null) {
			rule.addCondition(EventAttribute.domainName, Operation.is, domain);
		}
		
		if (host != null) {
			rule.addCondition(EventAttribute.hostName, Operation.is, host);
		}
		
		// Exception statistics count only events that carry a throwable and whose level passes
		// Operation.emore against WARN.
		if (category.equals(StatCategory.exception)) {
			rule.
				addCondition(EventAttribute.thrown, Operation.is, true).
				addCondition(EventAttribute.loggerLevel, Operation.emore, LfsLevel.WARN.name()); 
		}
		
		if (category.equals(StatCategory.level)) {
			rule.addCondition(EventAttribute.loggerLevel, Operation.emore, level.name());
		}
		
		// one day from the given date
		QueryVO query = new QueryVO();
		// Spans from the instant of date to 86,400,000 ms (24 h) later. That span is also what
		// getRangeAdjusted receives below.
		query.setTimeRange(TimeRange.CUSTOM_RANGE,
				date.getTime(),
				date.getTime() + TimeRange.DAY);
		query.setCriteria(criteria);
		
		Map<String, Object> params = query.toMap();
		params.put("statcategory", category.toString());
		params.put("statrate", rate.getRangeAdjusted(query.getToTime() - query.getFromTime(), 120));
		
		List<StatVO> stats = Lists.newArrayList();
		
		try {
			
			LfsConnector connector = LfsConnector.getInstance();
			String sid = connector.getSid();
			stats = connector.getConnection().queryDistribution(sid, params);
			
			// The listener is called exactly once per run. It gets the stats when at least one
			// count is non-zero, and null otherwise (no rows, all-zero counts, or an exception).
			if (stats == null || stats.size() == 0) {
				listener.handleDistributionData(null);
				return Status.OK_STATUS;
			}
				
			for (StatVO vo : stats) {
				if (vo.getCount() != 0f) {
					listener.handleDistributionData(stats);
					return Status.OK_STATUS;
				}
			}
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} 
		 
		listener.handleDistributionData(null);
		return Status.OK_STATUS;
		
	}

	
}
