/*
 * Synchronized singleton holding saved queries and server-supplied pins as one list of QueryVO,
 * and notifying registered listeners on each change. Creating it registers it on LfsEventBus and
 * schedules a FetchPinsJob. A PINS or CONNECTED event drops every pin and schedules a fresh fetch
 * 100 ms later. Name lookups ignore case, while getEntries and getQueryIndex first sort the shared
 * list by name. save writes only non-pin queries, so pins return only through a fetch.
 */
package com.braterio.logfaces.client.model;

import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.client.Persistent;
import com.braterio.logfaces.client.jobs.FetchPinsJob;
import com.braterio.logfaces.client.types.LfcEvent;
import com.braterio.logfaces.server.util.LfsEventBus;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.ui.IMemento;

public class QueryModel extends ContextElement implements Persistent {
	
	class ThisComparator implements Comparator<QueryVO> {
		@Override
		public int compare(QueryVO o1, QueryVO o2) {
			// The ordering is case-sensitive even though lookups are not, so "B" sorts before "a".
			return o1.getName().compareTo(o2.getName());
		}
	} 

	private List<QueryVO> queries = Lists.newArrayList();
	private ListenerList<ContextListener> listeners = new ListenerList<ContextListener>();
	private static QueryModel instance;
	private Comparator<QueryVO> comparator;

	private QueryModel() {
		comparator = new ThisComparator();
		LfsEventBus.getInstance().register(this);
		FetchPinsJob job = new FetchPinsJob(false);
		job.setUser(true);
		job.schedule();
	}

	public static synchronized QueryModel getInstance() {
		if (instance == null) {
			instance = new QueryModel();
		}
		return instance;
	}

	@Override
	public String getName() {
		return "root";
	}
	
	@Subscribe
	public void handleLfcEvent(final LfcEvent event) {
		if(event.is(LfcEvent.TYPE.PINS) || event.is(LfcEvent.TYPE.CONNECTED)) {
			// Iterates over a copy because removeQuery changes the list. Each removal notifies the
			// listeners.
			for (QueryVO query : Lists.newArrayList(queries)) {
				if (query.isPin()) {
					removeQuery(query.getName());
				}
			}
			// The job's flag is true for a PINS event and false for CONNECTED.
			FetchPinsJob job = new FetchPinsJob(event.is(LfcEvent.TYPE.PINS));
			job.setUser(true);
			job.schedule(100);
		}
	}

	@Override
	public ContextElement getParent() {
		return null;
	}

	public ContextElement[] getEntries() {
		// Sorts the shared list in place, so the new order is seen by every later caller.
		Collections.sort(queries, comparator);
		if (queries != null) {
			return queries.toArray(new ContextElement[queries.size()]);
		}
		return new ContextElement[0];
	}

	public QueryVO getQuery(String name) {
		for (QueryVO query : queries) {
			if (query.getName().equalsIgnoreCase(name)) {
				return query;
			}
		}
		return null;
	}

	public boolean addQuery(QueryVO query) {
		if (query == null) {
			return false;
		}
		// A query with the same name, ignoring case, is replaced. In that case the listeners hear
		// twice, and the method returns true only then.
		QueryVO removed = removeQuery(query.getName());
		queries.add(query);
		fireContextChanged();
		return (removed != null ? true : false);
	}

	public int getQueryIndex(String name) {
		// Returns 0 for a null or unknown name, the same as for the first entry. With "B" and "a"
		// stored, getQueryIndex("A") gives 1.
		if (name == null) {
			return 0;
		}
		int i = 0;
		Collections.sort(queries, comparator);
		for (QueryVO query : queries) {
			if (query.getName().equalsIgnoreCase(name)) {
				return i;
			}
			i++;
		}
		return 0;
	}
	
	public QueryVO removeQuery(String name) {
		// Only the first case-insensitive match is removed. The listeners fire only when something
		// was removed.
		for (QueryVO query : Lists.newArrayList(queries)) {
			if (query.getName().equalsIgnoreCase(name)) {
				queries.remove(query);
				fireContextChanged();
				return query;
			}
		}
		return null;
	}

	public void removeAll() {
		queries.clear();
		fireContextChanged();
	}

	public int getNofPins() {
		int count = 0;
		for(QueryVO query : queries) {
			if (query.isPin()) {
				count++;
			}
		}
		return count;
	}
	
	public void addContextListener(ContextListener listener) {
		listeners.add(listener);
	}

	public void removeContextListener(ContextListener listener) {
		listeners.remove(listener);
	}

	@Override
	protected void fireContextChanged() {
		// getListeners returns an array snapshot, so a listener can unregister during notification
		// without disturbing the loop.
		for (Object o : listeners.getListeners()) {
			ContextListener listener = (ContextListener) o;
			listener.contextChanged();
		}
	}

	@Override
	public void load(IMemento memento) {
		// Pins are dropped along with saved queries. If there is no "queries" child, the model
		// stays empty.
		removeAll();
		IMemento root = memento.getChild("queries");
		if (root == null) {
			return;
		}
		for (IMemento m : root.getChildren("query")) {
			// Going through addQuery means that of names equal ignoring case, only the last one
			// read is kept.
			addQuery(new QueryVO(m));
		}
	}

	@Override
	public void save(IMemento memento) {
		IMemento root = memento.createChild("queries");
		for (QueryVO query : queries) {
			if (query.isPin()) {
				continue;
			}
			query.save(root);
		}
	}
}
