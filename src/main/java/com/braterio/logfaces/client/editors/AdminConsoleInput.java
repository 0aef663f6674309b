/*
 * Carries a fixed administration console address. AdminConsoleEditor reads it through getAdminUrl
 * to load the page and set the title tooltip, and the input returns the same address as its own
 * tooltip.
 */
package com.braterio.logfaces.client.editors;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Editor input carrying the address of the server's administration console. It is not restored
 * with the workbench.
 */
public class AdminConsoleInput implements IEditorInput {

	private final String adminUrl;

	public AdminConsoleInput(String adminUrl) {
		this.adminUrl = adminUrl;
	}

	public String getAdminUrl() {
		return adminUrl;
	}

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
		return "Server administration";
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return adminUrl;
	}

	/**
	 * No adapters are offered; a request for any type yields null.
	 */
	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}
}
