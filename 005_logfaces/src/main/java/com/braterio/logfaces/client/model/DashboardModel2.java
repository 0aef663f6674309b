/*
 * Keeps the ordered list of dashboard counters, each a CounterModel built from a PerspectiveVO,
 * and notifies registered DashboardModelListener objects when it changes. Changes to the list
 * itself (adding, removing, clearing, reordering) fire contextChanged, while value refreshes
 * through setValues fire dashboardUpdated. A single shared instance is handed out by getInstance.
 * Counters are matched to incoming values and saved settings by their CounterVO id, and list order
 * is the display order used by getEntries, getCounterNames and getValues.
 */
package com.braterio.logfaces.client.model;

import com.braterio.logfaces.server.vo.CounterVO;
import com.braterio.logfaces.server.vo.PerspectiveSettingsVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.ui.IMemento;

public class DashboardModel2 extends ContextElement {

    private List<CounterModel> counters = new ArrayList<CounterModel>();
    /**
     * Created lazily on the first getInstance call and reused after that.
     */
    private static DashboardModel2 instance;
    private List<DashboardModelListener> listeners = new ArrayList<DashboardModelListener>();

    private DashboardModel2() {
    }

    public static DashboardModel2 getInstance() {
        if (instance == null)
            instance = new DashboardModel2();
        return instance;

    }

    @Override
    protected void fireContextChanged() {
        for (DashboardModelListener listener : listeners) {
            listener.contextChanged();
        }
    }

    protected void fireDashboardUpdated() {
        for (DashboardModelListener listener : listeners) {
            listener.dashboardUpdated();
        }
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public ContextElement getParent() {
        return null;
    }

    public void addListener(DashboardModelListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DashboardModelListener listener) {
        listeners.remove(listener);
    }

    public ContextElement[] getEntries() {
        if (counters != null) {
            // Returns a fresh array in list order, so callers can iterate it while the list is
            // later changed.
            return (ContextElement[]) counters.toArray(new ContextElement[counters.size()]);
        }
        return new ContextElement[0];
    }

    public List<CounterModel> getCounters() {
        return counters;
    }

    /**
     * Keyed by counter id; if two counters share an id, the later one in the list overwrites the
     * earlier entry.
     */
    public Map<Integer, PerspectiveSettingsVO> getSettings() {
        Map<Integer, PerspectiveSettingsVO> ret = new HashMap<Integer, PerspectiveSettingsVO>();
        for (CounterModel counter : counters) {
            ret.put(counter.getCounter().getId(), counter.getSettings().getSettings());
        }
        return ret;
    }

    /**
     * Returns null rather than throwing when there are no counters.
     */
    public synchronized CounterModel getFirst() {
        if (counters != null && counters.size() > 0)
            return counters.get(0);
        else
            return null;
    }

    /**
     * Linear search that returns the first counter whose id matches, or null if none does.
     */
    public CounterModel getCounter(int counterID) {

        for (CounterModel model : counters) {
            if (model.getCounter().getId() == counterID)
                return model;
        }
        return null;
    }

    public synchronized void add(PerspectiveVO perspective) {

        counters.add(new CounterModel(perspective));
        fireContextChanged();
    }

    public synchronized void addAll(List<PerspectiveVO> list) {
        for (PerspectiveVO perspective : list) {
            counters.add(new CounterModel(perspective));
        }
        fireContextChanged();
    }

    public synchronized void remove(CounterModel counter) {
        counters.remove(counter);
        fireContextChanged();
    }

    public synchronized void removeAll() {
        counters.clear();
        fireContextChanged();
    }

    /**
     * Swaps the entry with its predecessor, so index 2 moves to 1; index 0 is ignored because it
     * is already first, and index must be below the list size.
     */
    public synchronized void moveUp(int index) {
        if (index > 0) {
            Collections.swap(counters, index, index - 1);
            fireContextChanged();
        }
    }

    public synchronized void moveDown(int index) {
        // The last entry cannot move further down, so for a list of 3 only indexes 0 and 1 cause a
        // swap and an event.
        if (index < counters.size() - 1) {
            Collections.swap(counters, index, index + 1);
            fireContextChanged();
        }
    }

    public List<String> getCounterNames() {
        List<String> ret = new ArrayList<String>();
        for (CounterModel model : counters) {
            ret.add(model.getName());
        }
        return ret;
    }

    /**
     * Values come out in list order, matching getCounterNames entry for entry.
     */
    public synchronized List<Integer> getValues() {
        List<Integer> ret = new ArrayList<Integer>();
        for (CounterModel model : counters) {
            ret.add(model.getCounter().getValue());
        }

        return ret;
    }

    /**
     * Only counters whose id is a key in values change; for example, with {3=10}, the counter with
     * id 3 gets 10 and one with id 5 keeps its old value, and listeners are notified either way.
     */
    public synchronized void setValues(Map<Integer, Integer> values) {
        for (CounterModel model : counters) {
            CounterVO counter = model.getCounter();
            Integer value = values.get(counter.getId());
            if (value != null) {
                counter.setValue(value.intValue());
            }
        }
        fireDashboardUpdated();
    }

    public synchronized void saveState(IMemento parent) {
        for (CounterModel model : counters) {
            model.getSettings().saveState(parent);
        }

    }

    /**
     * Each memento becomes a new counter appended after any existing ones, and no listener event
     * is fired here.
     */
    public synchronized void loadState(IMemento[] mementos) {

        for (IMemento memento : mementos) {
            PerspectiveVO perspective = new PerspectiveVO(memento);
            counters.add(new CounterModel(perspective));
        }

    }

}
