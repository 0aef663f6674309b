/*
 * Contract for objects that read and write state through an IMemento.
 */
package com.braterio.logfaces.client;

import org.eclipse.ui.IMemento;

public interface Persistent {
    public void load(IMemento memento);
	
	public void save(IMemento memento);
}
