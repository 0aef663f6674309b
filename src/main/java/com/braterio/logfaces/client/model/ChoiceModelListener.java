/*
 * Callbacks for changes to a set of ChoiceModelItem entries: add, remove, update or clear all.
 */
package com.braterio.logfaces.client.model;

public interface ChoiceModelListener {

    public void itemAdded(ChoiceModelItem item);

    public void itemRemoved(ChoiceModelItem item);

    public void itemUpdated(ChoiceModelItem item);

    public void cleared();

}
