/*
 * Keeps one shared, name-keyed registry of regex definitions and saves it to and restores it from
 * an Eclipse memento. Entries live in a TreeMap keyed by each RegexVO's name, so every listing
 * comes out in name order and a second entry with the same name replaces the first. create, store,
 * rename and remove change the map. load clears the map and rebuilds it from the "regex" children
 * of an "expressions" child. save writes those children back through RegexVO.save.
 */
package com.braterio.logfaces.client.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.Persistent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.ui.IMemento;

public class RegexModel extends ContextElement implements Persistent {
    /**
     * The key must stay equal to the value's name: only rename changes both together, while
     * calling setName on a stored RegexVO leaves it under its old key. A null name can't be
     * stored, since a TreeMap with natural ordering rejects null keys.
     */
    private Map<String, RegexVO> store = new TreeMap<String, RegexVO>();
    private static RegexModel instance = null;

    /**
     * The instance is built on the first call, and every later call returns that same object.
     */
    public static RegexModel getInstance() {
        if (instance == null) {
            instance = new RegexModel();
        }
        return instance;
    }

    /**
     * This class is a singleton, private Constructor is private to prevent misuse.
     *
     */
    private RegexModel() {
        // Empty constructor kept private.
    }

    public List<RegexVO> getRegexes() {
        // The list is new, so callers can add to it or remove from it without touching the store,
        // but its elements are the stored objects.
        return new ArrayList<RegexVO>(store.values());
    }
    
    @Override
    public String getName() {
        return "";
    }
    
    @Override
    public ContextElement getParent() {
        return null;
    }

    @Override
    public void fireContextChanged() {
        // Reports a change by writing the current time in milliseconds under "lfs_regex" in the
        // application preferences, so each call normally stores a new value.
        Application.getPrefs().putLong("lfs_regex", System.currentTimeMillis());
    }
    public ContextElement[] getEntries() {
        return store.values().toArray(new ContextElement[store.size()]);
    }

    public RegexVO create(String name) {
        RegexVO regex = new RegexVO();
        regex.setName(name);
        // Stored under the given name, replacing any entry that already has it.
        store(regex);
        return regex;
    }

    public void store(RegexVO regex) {
        if (regex != null) {
            store.put(regex.getName(), regex);
        }
    }

    public RegexVO rename(String name, String newName) {
        // Removes the entry under the old key first, then re-inserts it under the new one. If
        // newName is already taken, that entry is overwritten. An unknown name returns null and
        // changes nothing.
        final RegexVO regex = store.remove(name);
        if (regex != null) {
            regex.setName(newName);
            store.put(newName, regex);
            return regex;
        }
        return null;
    }
    
    public RegexVO get(String name) {
        // Needed because TreeMap.get(null) throws under natural ordering.
        if (name == null) {
            return null;
        }
        return store.get(name);
    }

    public RegexVO remove(String name) {
        return store.remove(name);
    }

    public void clear() {
        store.clear();
    }

    public int size() {
        return store.size();
    }

    /**
     * Only "pattern" (in any case) yields values: the distinct expressions, sorted. Two regexes
     * sharing one expression give one item, and any other argument gives an empty list.
     */
    public List<String> getOptions(String what) {
        final Set<String> set = Sets.newTreeSet();
        try {
            for (final RegexVO regex : store.values()) {
                if ("pattern".equalsIgnoreCase(what)) {
                    set.add(regex.getExpression());
                }
            }
        } catch (final Exception e) {
        }
        return Lists.newArrayList(set);
    }

    @Override
    public void load(final IMemento memento) {
        // Clearing first makes a load a replacement, not a merge. When there is no "expressions"
        // child the model is left empty.
        clear();
        final IMemento root = memento.getChild("expressions");
        if (root == null) {
            return;
        }
        for (final IMemento m : root.getChildren("regex")) {
            // Children with a repeated name overwrite earlier ones, so the last one wins.
            final RegexVO regex = new RegexVO(m);
            store(regex);
        }
    }

    @Override
    public void save(IMemento memento) {
        // Each call adds one "expressions" child holding one "regex" child per entry, in name
        // order.
        final IMemento root = memento.createChild("expressions");
        for (final RegexVO regex : store.values()) {
            regex.save(root);
        }
    }
}
