/*
 * Holds one shared query used for quick fetches. It starts as "Fast fetch", covers the hour before
 * now in the default time zone, and filters on logger level with Operation.emore against INFO. The
 * query is saved under a "fastfetch" memento child and restored from it. A restored query with no
 * criteria gets the level condition again.
 */
package com.braterio.logfaces.client.model;

import com.braterio.logfaces.client.Persistent;
import com.braterio.logfaces.client.types.TimeRange;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.log4j.LfsLevel;

import java.util.TimeZone;

import org.eclipse.ui.IMemento;

public class FastFetch implements Persistent{
	
	private QueryVO query;
	
	private static FastFetch instance;
	
	private FastFetch(){
		query = new QueryVO("Fast fetch");
		query.setTimeRange(TimeRange.BEFORE_1_HOUR, 0L, 0L);
		query.setTimeZone(TimeZone.getDefault());
		setDefaultCriteria();
	}
	
	public static FastFetch getInstance(){
		if (instance == null)
			instance = new FastFetch();
		return instance;
	}
	
	/**
	 * Replaces any criteria on the query with a single rule holding one level condition.
	 */
	private void setDefaultCriteria(){
		CriteriaFilter criteria = new JexlCriteria();
		criteria.addRule().addCondition(EventAttribute.loggerLevel, Operation.emore, LfsLevel.INFO.name());
		query.setCriteria(criteria);
	}
	
	public QueryVO getQuery() {
		return query;
	}

	public void setQuery(final QueryVO query) {
		this.query = query;
	}

	/**
	 * If either memento node is missing, the current query, which may be the built-in default,
	 * stays in place.
	 */
	@Override
	public void load(final IMemento memento) {
		IMemento root = memento.getChild("fastfetch");
		if (root == null)
			return;
		IMemento m = root.getChild("query");
		if (m == null)
			return;
		query = new QueryVO(m);
		if (query.getCriteria() == null)
			setDefaultCriteria();
	}

	/**
	 * The "fastfetch" node is created even when query is null, and then it is left empty.
	 */
	@Override
	public void save(final IMemento memento) {
		IMemento root = memento.createChild("fastfetch");
		if (query != null)
			query.save(root);
	}
	
}
