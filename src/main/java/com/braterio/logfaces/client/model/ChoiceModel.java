/*
 * Holds choice items, each with a selected flag, in a map keyed by the item's string form, so
 * items come back sorted by that string and an item with an equal string replaces the earlier one.
 * Add, remove, update and clear notify registered listeners after changing the map, while the
 * selection methods only flip item flags. A substring filter narrows getItems, and the
 * single-selection flag makes the select methods clear other choices or do nothing.
 */
package com.braterio.logfaces.client.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.PlatformObject;

/**
 * Model of selectable choice items.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class ChoiceModel extends PlatformObject {

	// Keyed by ChoiceModelItem.toString(); lookups by name go through this key, and the tree keeps
	// results in sorted order.
	private TreeMap<String, ChoiceModelItem> items = new TreeMap<>();

	private List<ChoiceModelListener> listeners = new ArrayList<>();

	// Null or empty shows every item; otherwise a case-sensitive substring of the key.
	private String filter;

	// When set, selecting one item first deselects the rest, and bulk select or deselect calls
	// clear or do nothing.
	private boolean singleSelection;

	/**
	 * Constructor.
	 */
	public ChoiceModel() {
	}

	/**
	 * Constructor.
	 *
	 * @param data
	 *            data
	 */
	public ChoiceModel(Object[] data) {
		// Items built here start unselected and no listener hears of them, since none can be
		// registered yet.
		for (int i = 0; i < data.length; i++) {
			ChoiceModelItem item = new ChoiceModelItem(this, data[i], false);
			items.put(item.toString(), item);
		}
	}

	/**
	 * Constructor.
	 *
	 * @param data
	 *            data
	 */
	public ChoiceModel(Collection data) {
		Iterator it = data.iterator();
		while (it.hasNext()) {
			ChoiceModelItem item = new ChoiceModelItem(this, it.next(), false);
			items.put(item.toString(), item);
		}
	}

	public void addListener(ChoiceModelListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ChoiceModelListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Add an item to selection.
	 *
	 * @param item
	 *            item
	 * @param selected
	 *            selected
	 */
	public void addItem(Object item, boolean selected) {
		ChoiceModelItem theItem = new ChoiceModelItem(this, item, selected);
		// An item whose string matches an existing key replaces it, yet listeners still get
		// itemAdded rather than itemUpdated.
		items.put(theItem.toString(), theItem);
		for (ChoiceModelListener listener : listeners) {
			listener.itemAdded(theItem);
		}
	}

	/**
	 * Remove the item.
	 *
	 * @param item
	 *            item
	 */
	public void removeItem(ChoiceModelItem item) {
		// Removes by the item's current string; listeners are told even if no entry had that key.
		items.remove(item.toString());
		for (ChoiceModelListener listener : listeners) {
			listener.itemRemoved(item);
		}
	}

	/**
	 * Clear the model.
	 */
	public void clear() {
		items.clear();
		for (ChoiceModelListener listener : listeners) {
			listener.cleared();
		}
	}

	/**
	 * Update the item.
	 *
	 * @param item
	 *            item
	 */
	public void updateItem(ChoiceModelItem item) {
		items.put(item.toString(), item);
		for (ChoiceModelListener listener : listeners) {
			listener.itemUpdated(item);
		}
	}

	/**
	 * Get items.
	 *
	 * @return items
	 */
	public ChoiceModelItem[] getItems() {
		if (filter == null) {
			return items.values().toArray(new ChoiceModelItem[items.size()]);
		}
		if (filter.length() == 0) {
			return items.values().toArray(new ChoiceModelItem[items.size()]);
		}
		List<ChoiceModelItem> ret = new ArrayList<>();
		// Walks keys in sorted order, so matches keep that order: filter "err" keeps "error" and
		// "stderr" but not "Error".
		for (String name : items.keySet()) {
			if (name.indexOf(filter) != -1) {
				ret.add(items.get(name));
			}
		}
		return ret.toArray(new ChoiceModelItem[ret.size()]);
	}

	/**
	 * Get selection as model items.
	 *
	 * @return selection
	 */
	public ChoiceModelItem[] getSelection() {
		Vector ret = new Vector<>();
		Iterator it = items.values().iterator();
		while (it.hasNext()) {
			ChoiceModelItem item = (ChoiceModelItem) it.next();
			if (item.isSelected()) {
				ret.add(item);
			}
		}
		return (ChoiceModelItem[]) ret.toArray(new ChoiceModelItem[ret.size()]);
	}

	/**
	 * Get selection as strings.
	 *
	 * @return selection
	 */
	public String[] getSelectionAsString() {
		Vector ret = new Vector<>();
		Iterator it = items.values().iterator();
		while (it.hasNext()) {
			ChoiceModelItem item = (ChoiceModelItem) it.next();
			if (item.isSelected()) {
				ret.add(item.getItem().toString());
			}
		}
		return (String[]) ret.toArray(new String[ret.size()]);
	}

	/**
	 * Get selection as set.
	 *
	 * @return selection
	 */
	public Set getSelectionAsSet() {
		// Unlike the array variants, the returned set has no defined order.
		Set ret = new HashSet<>();
		Iterator it = items.values().iterator();
		while (it.hasNext()) {
			ChoiceModelItem item = (ChoiceModelItem) it.next();
			if (item.isSelected()) {
				ret.add(item.getItem().toString());
			}
		}
		return ret;
	}


	/**
	 * Get selection as regex.
	 *
	 * @return selection
	 */
	public String getSelectionAsRegex() {
		// Each selected string is escaped with Pattern.quote so regex metacharacters match
		// literally, then joined with "|": selected "a.b" and "c" give \Qa.b\E|\Qc\E. No selection
		// gives an empty string.
		String ret = "";
		Iterator it = items.values().iterator();
		while (it.hasNext()) {
			ChoiceModelItem item = (ChoiceModelItem) it.next();
			if (item.isSelected()) {
				if (ret.length() > 0) {
					ret += "|";
				}
				ret += Pattern.quote(item.getItem().toString());
			}
		}
		return ret;
	}

	/**
	 * Select the item.
	 *
	 * @param name
	 *            name
	 * @param select
	 *            select or not
	 */
	public void selectItem(String name, boolean select) {
		// In single-selection mode everything is deselected first, leaving at most the named item
		// selected; deselecting skips this step.
		if (select && singleSelection) {
			selectAll(false);
		}
		// An unknown name is ignored, though in single-selection mode the other items were already
		// cleared.
		ChoiceModelItem item = items.get(name);
		if (item != null) {
			item.setSelected(select);
		}
	}

	/**
	 * Is selected.
	 *
	 * @param name
	 *            name
	 * @return true/false
	 */
	public boolean isItemSelected(String name) {
		ChoiceModelItem item = items.get(name);
		if (item != null) {
			return item.isSelected();
		}
		return false;
	}

	/**
	 * Select the items.
	 *
	 * @param data
	 *            data
	 */
	public void selectItems(Object[] data) {
		// A null array, or any call in single-selection mode, deselects everything instead of
		// selecting.
		if (data == null || singleSelection) {
			selectAll(false);
			return;
		}
		for (int i = 0; i < data.length; i++) {
			// Elements are looked up as map keys, so they must be strings equal to an item's key;
			// ones not found are skipped.
			ChoiceModelItem item = items.get(data[i]);
			if (item != null) {
				item.setSelected(true);
			}
		}
	}

	/**
	 * Deselect the items.
	 *
	 * @param data
	 *            data
	 */
	public void deselectItems(Object[] data) {
		// Does nothing for a null array or in single-selection mode.
		if (data == null || singleSelection) {
			return;
		}
		for (int i = 0; i < data.length; i++) {
			ChoiceModelItem item = items.get(data[i]);
			if (item != null) {
				item.setSelected(false);
			}
		}
	}

	/**
	 * Select all or deselect all.
	 *
	 * @param select
	 *            boolean
	 */
	public void selectAll(boolean select) {
		// Selecting all is refused in single-selection mode, but deselecting all still runs, which
		// selectItem relies on.
		if (select && singleSelection) {
			return;
		}
		Iterator it = items.values().iterator();
		while (it.hasNext()) {
			ChoiceModelItem item = (ChoiceModelItem) it.next();
			item.setSelected(select);
		}
	}

	/**
	 * Set the filter.
	 *
	 * @param filter
	 *            filter
	 */
	public void setFilter(String filter) {
		this.filter = filter;
	}

	public boolean isSingleSelection() {
		return singleSelection;
	}

	public void setSingleSelection(boolean singleSelection) {
		this.singleSelection = singleSelection;
	}

}
