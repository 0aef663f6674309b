package com.braterio.logfaces.client.editors;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Input of the patterns library editor. There is one library per workspace, so all inputs are
 * equal and the workbench opens the editor once.
 */
public class PatternsEditorInput implements IEditorInput {

	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public String getName() {
		return "Patterns library";
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return "Regex patterns library";
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PatternsEditorInput;
	}

	@Override
	public int hashCode() {
		return PatternsEditorInput.class.hashCode();
	}
}
