/*
 * Wraps a support address as an Eclipse editor input, titled and tooltipped "Support", so an
 * editor can be opened for it and its address read or replaced later.
 */
package com.braterio.logfaces.client.editors;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class SupportInput implements IEditorInput {
    String supportURL;

    public SupportInput(String supportURL) {
        this.supportURL = supportURL;
    }

    /**
     * False tells the workbench there is no backing resource, so the input is left out of the
     * recently-opened list.
     */
    public boolean exists() {
        return false;
    }

    public ImageDescriptor getImageDescriptor() {
        return null;
    }

    public String getName() {
        return "Support";
    }

    /**
     * Null means this input is not saved and restored with the workbench state.
     */
    public IPersistableElement getPersistable() {
        return null;
    }

    public String getToolTipText() {
        return "Support";
    }

    public Object getAdapter(Class adapter) {
        return null;
    }

    public String getSupportURL() {
        return supportURL;
    }

    public void setSupportURL(String supportURL) {
        this.supportURL = supportURL;
    }
}
