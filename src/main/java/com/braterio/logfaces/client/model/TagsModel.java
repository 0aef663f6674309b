/*
 * Shared registry of tags keyed by name, kept sorted by TreeMap. Mutators only record the affected
 * names in a dirty set; fireContextChanged hands that set to the listeners, clears it and stamps a
 * preference, so callers must call it to publish changes. Tags are applied to a LogEvent by
 * writing a comma-joined list of matching names into its "tags" property, and bookmarks are kept
 * as event sequence numbers.
 */
package com.braterio.logfaces.client.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.Persistent;
import com.braterio.logfaces.client.model.data.TagsModelListener;
import org.springframework.util.StringUtils;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.JexlCriteria;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IMemento;

@SuppressWarnings({ "nls", "unused" })
public class TagsModel extends ContextElement implements Persistent {
	private static TagsModel instance;

	private Map<String, TagVO> tags = Maps.newTreeMap();
	private List<TagsModelListener> listeners;
	private Set<Long> bookmarks;
	private Set<String> dirty;

	public static TagsModel getInstance() {
		if (instance == null)
			instance = new TagsModel();
		return instance;
	}

	private TagsModel() {
		this.bookmarks = Sets.newHashSet();
		this.dirty = Sets.newHashSet();
		this.listeners = Lists.newArrayList();
	}
	
	public List<TagVO> getTags() {
		return Lists.newArrayList(tags.values());
	}

	// Keys follow the tag names, and the values are the tags' own criteria objects, not copies.
	public Map<String, CriteriaFilter> toCriteriaMap() {
		Map<String, CriteriaFilter> map = Maps.newTreeMap();
		for (TagVO tag : tags.values()) {
			map.put(tag.getName(), tag.getCriteria());
		}
		return map;
	}

	@Override
	public String getName() {
		return ""; //$NON-NLS-1$
	}

	@Override
	public ContextElement getParent() {
		return null;
	}

	// Does nothing when no names are dirty. Listeners receive the live set, which is cleared right
	// after the loop, so a listener that needs the names later must copy them.
	@Override
	public void fireContextChanged() {
		if (dirty.isEmpty())
			return;
		for (TagsModelListener listener : listeners) {
			listener.handleTagsChange(dirty);
		}
		dirty.clear();
		Application.getPrefs().putLong("lfs_tags",
				System.currentTimeMillis());
	}

	public ContextElement[] getEntries() {
		return tags.values().toArray(
				new ContextElement[tags.size()]);
	}
	
	// Display.getCurrent() is null off an SWT UI thread, so this must run on one. The new tag is
	// stored and replaces any existing tag with the same name.
	public TagVO create(final String name) {
		TagVO tag = new TagVO();
		tag.setName(name);
		tag.setColor(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GREEN));
		tag.setCriteria(new JexlCriteria());
		store(tag);
		return tag;
	}

	// The name is marked dirty only when it is new or the stored tag differs by equals, but the
	// passed object always replaces the stored one.
	public void store(TagVO tag) {
		if (tag == null)
			return;
		tag.getCriteria().prepare();
		TagVO stored = tags.get(tag.getName());
		if (stored == null || (stored != null &&  !stored.equals(tag) ))
			dirty.add(tag.getName());
		tags.put(tag.getName(), tag);
	}
	
	// Both names are marked dirty even when name is not registered, in which case null is
	// returned. An existing tag under newName is overwritten.
	public TagVO rename(final String name, final String newName) {
		dirty.add(name);
		dirty.add(newName);
		TagVO tag = tags.remove(name);
		if (tag != null) {
			tag.setName(newName);
			tags.put(newName, tag);
			return tag;
		}
		return null;
	}

	public TagVO get(final String name) {
		if (name == null)
			return null;
		return tags.get(name);
	}

	// Removes the old key before storing under the tag's own name, so a rename and an edit happen
	// in one step.
	public void replace(final String name, final TagVO tag) {
		dirty.add(name);
		dirty.add(tag.getName());
		tags.remove(name);
		tag.getCriteria().prepare();
		tags.put(tag.getName(), tag);
	}

	public TagVO remove(final String name) {
		TagVO removed = tags.remove(name);
		dirty.add(name);
		return removed;
	}

	// Every current name is marked dirty before the map is emptied.
	public void clear() {
		dirty.addAll(tags.keySet());
		tags.clear();
	}

	public int size() {
		return tags.size();
	}

	// The old "tags" property is removed first, so the result reflects only the currently enabled
	// tags that match. Names follow TreeMap order, for example "db,error". Returns true when at
	// least one tag matched.
	public boolean tag(final LogEvent event) {
		final Map<String, String> props = event.getProperties();
		props.remove("tags");
		String strtags = new String();
		for (TagVO tag : tags.values()) {
			if (tag.isEnabled() && tag.qualify(event)) {
				if (strtags.isEmpty()) {
					strtags = tag.getName();
				} else
					strtags += String.format(",%s", tag.getName());
			}
		}
		if (!strtags.isEmpty())
			props.put("tags", strtags);
		return !strtags.isEmpty();
	}

	// Splits the property on commas, drops the names found in tags and joins the rest back
	// together. For example, "a,b,c" with {b} becomes "a,c" and returns true. The property is
	// removed when nothing remains.
	public boolean untag(final LogEvent event, final Collection<String> tags) {
		if (tags == null || tags.isEmpty())
			return false;
		boolean removed = false;
		final Map<String, String> props = event.getProperties();
		String t = props.get("tags");
		if (t == null || t.isEmpty())
			return false;
		String strtags = new String();
		for (String tag : StringUtils.tokenizeToStringArray(t, ",")) {
			if (tags.contains(tag)) {
				removed = true;
			} else {
				if (strtags.isEmpty()) {
					strtags = tag;
				} else
					strtags += String.format(",%s", tag);
			}
		}
		if (!strtags.isEmpty())
			props.put("tags", strtags);
		else
			props.remove("tags");
		return removed;
	}
	
	public boolean isTagged(final LogEvent event) {
		String t = event.getProperties().get("tags");
		if (t == null || t.isEmpty())
			return false;
		return true;
	}

	// Sequence number 0 is never recorded, so such events cannot be bookmarked.
	public void bookmark(final LogEvent event) {
		if (event.getSequenceNumber() != 0)
			bookmarks.add(event.getSequenceNumber());
	}

	// A null event clears all bookmarks.
	public void unbookmark(final LogEvent event) {
		if (event == null)
			this.bookmarks.clear();
		else
			bookmarks.remove(event.getSequenceNumber());
	}

	public boolean isBookmark(final LogEvent event) {
		return bookmarks.contains(event.getSequenceNumber());
	}

	public boolean hasBookmarks() {
		return !bookmarks.isEmpty();
	}

	// Uses only the first name in the property, and returns null if that name is no longer
	// registered.
	public TagVO findOne(final LogEvent event) {
		if (event == null)
			return null;
		String eventTags = event.getProperties().get("tags");
		if (eventTags == null || eventTags.length() == 0)
			return null;
		String[] split = StringUtils.tokenizeToStringArray(eventTags, ",");
		if (split.length > 0)
			return tags.get(split[0]);
		return null;
	}

	public void addListener(TagsModelListener listener) {
		listeners.add(listener);
	}

	public void removeListener(TagsModelListener listener) {
		listeners.remove(listener);
	}
	
	// clear marks all old names dirty, and store marks each loaded name, so both sets end up
	// dirty.
	@Override
	public void load(IMemento memento) {
		this.clear();
		IMemento root = memento.getChild("tags");
		if (root == null)
			return;
		for (IMemento m : root.getChildren("tag")) { //$NON-NLS-1$
			store(new TagVO(m));
		}
	}

	@Override
	public void save( IMemento memento ) {
		// Each tag writes its own "tag" child under a single "tags" child, which is the layout
		// load reads back.
		IMemento root = memento.createChild("tags");
		for (TagVO tag : tags.values()) {
			tag.save(root);
		}
	}
}
