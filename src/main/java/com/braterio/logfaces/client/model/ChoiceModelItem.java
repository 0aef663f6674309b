package com.braterio.logfaces.client.model;

import org.eclipse.core.runtime.PlatformObject;

/**
 * One selectable item of a ChoiceModel. It is named by the string of the object it wraps.
 */
public class ChoiceModelItem extends PlatformObject {

	private ChoiceModel parent;
	private Object item;
	private boolean selected;

	public ChoiceModelItem(ChoiceModel parent, Object item, boolean selected) {
		this.parent = parent;
		this.item = item;
		this.selected = selected;
	}

	public ChoiceModel getParent() {
		return parent;
	}

	public Object getItem() {
		return item;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public String toString() {
		return String.valueOf(item);
	}
}
