/*
 * Describes one tag: a name, a color, an enabled flag and a criteria filter that decides which log
 * events the tag matches. It is persisted as a "tag" child, with the color stored as "r,g,b" and
 * the criteria written through Utils. Ordering compares names ignoring case, while equals compares
 * name, enabled flag, color and criteria.
 */
package com.braterio.logfaces.client.model;

import com.braterio.logfaces.client.Persistent;
import org.springframework.util.StringUtils;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.JexlCriteria;

import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.IMemento;

@SuppressWarnings("nls")
public class TagVO extends ContextElement implements Comparable<TagVO>,
		Cloneable, Persistent {
	private String name;
	private Color color;
	private boolean enabled;
	private CriteriaFilter criteria;

	public TagVO() {
		this.name = "tag"; //$NON-NLS-1$
		this.color = new Color(null, 0, 80, 160);
		this.criteria = new JexlCriteria();
		this.enabled = true;
	}

	/**
	 * Fields come only from the memento. If load fails partway, the fields not yet read take the defaults.
	 */
	public TagVO(IMemento memento) {
		load(memento);
	}

	/**
	 * If the color is missing or malformed (fewer than three parts, or not numbers), it falls back
	 * to the default. A missing "enabled" value means true. The outer catch fills in only the
	 * fields that are still null, so when this is called on an existing tag, its earlier values
	 * survive a failed load.
	 */
	public void load(IMemento memento) {
		try {
			this.name = memento.getString("name");
			try {
				String[] split = StringUtils.tokenizeToStringArray(
						memento.getString("color"), ",");
				this.color = new Color(null, Integer.parseInt(split[0]),
						Integer.parseInt(split[1]), Integer.parseInt(split[2]));
			} catch (RuntimeException e) {
				this.color = new Color(null, 0, 80, 160);
			}
			if( memento.getBoolean("enabled") == null )
				this.enabled = true;
			else
				this.enabled = memento.getBoolean("enabled");
			this.criteria = Utils.unserializeCriteria(memento);
			// The unserialized criteria is prepared before use, matching what setCriteria does.
			this.criteria.prepare();
		} catch (Exception e) {
			if (this.name == null)
				this.name = "tag"; //$NON-NLS-1$
			if (this.color == null)
				this.color = new Color(null, 0, 80, 160);
			if (this.criteria == null)
				setCriteria(null);
		}
	}

	public void save(IMemento memento) {
		IMemento root = memento.createChild("tag"); //$NON-NLS-1$
		root.putString("name", this.name); //$NON-NLS-1$
		root.putBoolean("enabled", this.enabled); //$NON-NLS-1$
		root.putString(
				"color", String.format("%d,%d,%d", color.getRed(), color.getGreen(), color.getBlue()));
		Utils.serializeCriteria(root, this.criteria);
	}

	/**
	 * The clone shares the same Color object but gets its own copy of the criteria, which
	 * setCriteria prepares.
	 */
	public TagVO clone() {
		TagVO clone = new TagVO();
		clone.setName(this.name);
		clone.setEnabled(this.enabled);
		clone.setColor(this.color);
		clone.setCriteria(this.criteria.clone());
		return clone;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof TagVO))
			return false;
		TagVO other = (TagVO) o;
		if (this.name.equals(other.name) 
				&& this.enabled == other.enabled
				&& this.color.equals(other.color)
				&& this.criteria.equals(other.criteria))
			return true;
		return false;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	/**
	 * A null argument returns -1, so this tag sorts before null. Otherwise, for example, "alpha"
	 * sorts before "Beta" because case is ignored.
	 */
	@Override
	public int compareTo(TagVO other) {
		if (other == null) {
			return -1;
		}
		return this.name.compareToIgnoreCase(other.name);

	}

	/**
	 * The parent is always the TagsModel singleton, whether or not this tag is stored in it.
	 */
	@Override
	public ContextElement getParent() {
		return TagsModel.getInstance();
	}

	@Override
	protected void fireContextChanged() {
	}

	public CriteriaFilter getCriteria() {
		return criteria;
	}

	/**
	 * A null argument installs a fresh JexlCriteria, and prepare runs in both cases.
	 */
	public void setCriteria(CriteriaFilter criteria) {
		if (criteria == null) {
			this.criteria = new JexlCriteria();
		} else
			this.criteria = criteria;
		this.criteria.prepare();
	}

	public boolean qualify(LogEvent event) {
		return this.criteria.qualify(event);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
