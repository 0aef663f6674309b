package com.braterio.logfaces.client.editors;

import org.eclipse.ui.IEditorInput;

/**
 * The server's administration console in the embedded browser.
 */
public class AdminConsoleEditor extends BrowserEditor {

	@Override
	protected String getUrl(IEditorInput input) {
		return ((AdminConsoleInput) input).getAdminUrl();
	}
}
