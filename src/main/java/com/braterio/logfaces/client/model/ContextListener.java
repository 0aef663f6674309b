package com.braterio.logfaces.client.model;

/**
 * Implemented by observers of a context model's contents.
 */
public interface ContextListener {
	/**
	 * called when model changed
	 */
	public void contextChanged();
}
