package com.braterio.logfaces.client.widgets;

import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IControlContentAdapter;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.swt.widgets.Control;

/**
 * Offers the given values as the user types into a field: the values that start with the text
 * typed so far are proposed, and a chosen one replaces the field's text.
 */
public class HintableField {

	private final SimpleContentProposalProvider provider;

	public HintableField(Control control, IControlContentAdapter contentAdapter, String[] proposals) {
		provider = new SimpleContentProposalProvider(proposals);
		provider.setFiltering(true);
		ContentProposalAdapter adapter = new ContentProposalAdapter(control, contentAdapter, provider, null, null);
		adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
	}

	public void setProposals(String[] proposals) {
		provider.setProposals(proposals);
	}
}
