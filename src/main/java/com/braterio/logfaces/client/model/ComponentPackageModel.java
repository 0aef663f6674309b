package com.braterio.logfaces.client.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Model for a package.
 */
public class ComponentPackageModel extends ContextElement {

	private ContextElement parent;

	private String name;

	/**
	 * Constructor.
	 *
	 * @param name
	 *            name
	 * @param parent
	 *            parent
	 */
	public ComponentPackageModel(String name, ContextElement parent) {
		this.name = name;
		// The parent receives no events from here, because fireContextChanged is empty.
		this.parent = parent;
	}

	@Override
	protected void fireContextChanged() {
	}

	/**
	 * @see com.braterio.logfaces.client.model.ContextElement#getName()
	 */
	public String getName() {
		return name;
	}

	/**
	 * @see com.braterio.logfaces.client.model.ContextElement#getParent()
	 */
	public ContextElement getParent() {
		return parent;
	}

	/**
	 * Get full qualified class names.
	 *
	 * @return class names
	 */
	public String[] getFullLoggerNames() {
		// Uses the same last-dot rule as ComponentModel: "a.b.C" matches "a.b", while "a.b.c.D"
		// does not.
		List<String> ret = new ArrayList<>();
		for (String logger : RepositoryModel.getInstance().getLoggerNames()) {
			int index = logger.lastIndexOf('.');
			String lpn = logger;
			if (index != -1) {
				lpn = logger.substring(0, index);
			}
			if (name.equals(lpn)) {
				ret.add(logger);
			}
		}
		return ret.toArray(new String[ret.size()]);
	}

}
