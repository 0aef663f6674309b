package com.braterio.logfaces.client.editors;

import org.eclipse.ui.IEditorInput;

/**
 * The support page in the embedded browser.
 */
public class SupportEditor extends BrowserEditor {

	@Override
	protected String getUrl(IEditorInput input) {
		return ((SupportInput) input).getSupportURL();
	}
}
