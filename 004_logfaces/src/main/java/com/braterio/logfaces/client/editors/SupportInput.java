/*
 * Carries a support URL into an editor. The name and tooltip are the fixed text "Support", the URL
 * is stored as given and can be replaced, and the input is neither listed as existing nor
 * persisted.
 */
package com.braterio.logfaces.client.editors;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Input for support browser 
 */
public class SupportInput implements IEditorInput {
	
	
	String supportURL;

	public SupportInput(String user) {
		this.supportURL = user;
	}

	public boolean exists() {
		return false;
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public String getName() {
		return "Support";
	}

	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		return getName();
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
