package com.braterio.logfaces.client.options;

import com.braterio.logfaces.client.Persistent;

import org.eclipse.swt.widgets.Composite;

/**
 * defines logfaces options called from the preferences.
 */
public interface Option extends Persistent {
	
	/**
	 * the name of the option for contributors.
	 */
	public static final String MAX_CONTRIBUTORS="maxContributors";
	public static final String RANGE_COLORS="rangeColors";
	String getTitle();
	String getName();
	Composite renderComposite(Composite parent);
	/**
	 * Copies edits from the widgets built by renderComposite into the option; writing it out is
	 * done separately by save(IMemento).
	 */
	void save();
	
}
