/*
 * Holds the process-wide ordered list of counters, each a CounterModel built from a PerspectiveVO,
 * reached through the lazily created singleton. Methods that reshape the list call
 * fireContextChanged. setValues only refreshes counter values and calls fireDashboardUpdated, so
 * listeners can tell structural edits from value updates. save writes each counter's settings
 * under a "dashboard" child of a memento, and load rebuilds the list from the "logperspective"
 * children of that child.
 */
package com.braterio.logfaces.client.model;

import com.braterio.logfaces.client.Persistent;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.vo.CounterVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.ui.IMemento;

public class CountersModel extends ContextElement implements Persistent {
	private List<CounterModel> counters = new ArrayList<CounterModel>();
	private static CountersModel instance;
	private List<CounterModelListener> listeners = new ArrayList<CounterModelListener>();

	private CountersModel() {
	}

	/**
	 * Synchronized so that two threads calling it for the first time cannot each create an
	 * instance.
	 */
	public static synchronized CountersModel getInstance() {
		if (instance == null) {
			instance = new CountersModel();
		}
		return instance;
	}

	@Override
	protected void fireContextChanged() {
		for (CounterModelListener listener : listeners) {
			listener.contextChanged();
		}
	}

	protected void fireDashboardUpdated() {
		for (CounterModelListener listener : listeners) {
			listener.dashboardUpdated();
		}
	}

	public String getName() {
		return "";
	}

	public ContextElement getParent() {
		return null;
	}

	public void addListener(CounterModelListener l) {
		listeners.add(l);
	}

	public void removeListener(CounterModelListener listener) {
		listeners.remove(listener);
	}

	public ContextElement[] getEntries() {
		if (counters != null) {
			return counters.toArray(new ContextElement[counters.size()]);
		} else {
			return new ContextElement[0];
		}
	}

	public List<CounterModel> getCounters() {
		return counters;
	}

	/**
	 * Maps each counter id to its criteria; if two counters share an id, the later one in list
	 * order wins.
	 */
	public Map<Integer, CriteriaFilter> getSettings() {
		Map<Integer, CriteriaFilter> ret = new HashMap<Integer, CriteriaFilter>();
		for (CounterModel counter: counters) {
			ret.put(counter.getCounter().getId(), counter.getSettings().getCriteria());
		}
		return ret;
	}

	public synchronized CounterModel getFirst() {
		if (counters != null && counters.size() > 0) {
			return counters.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Returns null instead of throwing for an index outside the list, e.g. index 3 on a list of
	 * three.
	 */
	public CounterModel getCounterByIndex(final int index) {
		if (index >= 0 && index < counters.size()) {
			return counters.get(index);
		} else {
			return null;
		}
	}

	/**
	 * Linear search by id that returns the first match, or null when no counter has that id.
	 */
	public CounterModel getCounter(final int counterID) {
		for (CounterModel c: counters) {
			if (c.getCounter().getId() == counterID) {
				return c;
			}
		}
		return null;
	}

	public synchronized CounterModel add(final PerspectiveVO perspective) {
		final CounterModel model = new CounterModel(perspective);
		counters.add(model);
		fireContextChanged();
		return model;
	}

	/**
	 * Adds every perspective before firing once, so listeners see a single change for the whole
	 * list.
	 */
	public synchronized void addAll(final List<PerspectiveVO> list) {
		for(PerspectiveVO t: list) {
			counters.add(new CounterModel(t));
		}
		fireContextChanged();
	}

	public synchronized void remove(final CounterModel counter) {
		counters.remove(counter);
		fireContextChanged();
	}

	public synchronized void removeAll() {
		counters.clear();
		fireContextChanged();
	}

	/**
	 * Swaps with the previous element. Index 0 has nothing above it and is ignored, so no event
	 * fires. For example, moveUp(2) on [a, b, c] gives [a, c, b].
	 */
	public synchronized void moveUp(final int index) {
		if (index > 0) {
			Collections.swap(counters, index, index - 1);
			fireContextChanged();
		}
	}

	/**
	 * Mirror of moveUp: the last index is ignored, e.g. moveDown(2) on three counters changes
	 * nothing and fires nothing.
	 */
	public synchronized void moveDown(final int index) {
		if (index < counters.size() - 1) {
			Collections.swap(counters, index, index + 1);
			fireContextChanged();
		}
	}

	public List<String> getCounterNames() {
		final List<String> ret = new ArrayList<String>();
		for(CounterModel m: counters) {
			ret.add(m.getName());
		}
		return ret;
	}

	public synchronized List<Integer> getValues() {
		final List<Integer> ret = new ArrayList<Integer>();
		for(CounterModel m: counters) {
			ret.add(m.getCounter().getValue());
		}
		return ret;
	}

	/**
	 * Values are keyed by counter id; a counter with no entry in the map keeps its old value.
	 */
	public synchronized void setValues(final Map<Integer, Integer> values) {
		for(CounterModel m: counters) {
			final CounterVO c = m.getCounter();
			Integer value = values.get(c.getId());
			if (value != null) {
				c.setValue(value);
			}
		}
		fireDashboardUpdated();
	}

	@Override
	public void load(final IMemento memento) {
		// removeAll clears the list and fires a change before loading. Counters read afterwards
		// are added straight to the list, so no further event fires for them. Without a
		// "dashboard" child the model stays empty.
		removeAll();
		final IMemento cntrs = memento.getChild("dashboard");
		if (cntrs == null) {
			return;
		}
		for(IMemento m: cntrs.getChildren("logperspective")) {
			final PerspectiveVO perspective = new PerspectiveVO(m);
			counters.add(new CounterModel(perspective));
		}
	}

	@Override
	public void save(final IMemento memento) {
		// Each counter writes its own settings beneath the single new child.
		final IMemento cntrs = memento.createChild("dashboard");
		for(CounterModel m: counters) {
			m.getSettings().save(cntrs);
		}
	}
}
