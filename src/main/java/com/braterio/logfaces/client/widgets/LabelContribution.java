package com.braterio.logfaces.client.widgets;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * A plain text label on a view's tool bar. Text set before the tool bar is drawn shows once it is.
 */
public class LabelContribution extends ControlContribution {

	private Label label;
	private String text = "";

	public LabelContribution() {
		super(LabelContribution.class.getName());
	}

	@Override
	protected Control createControl(Composite parent) {
		label = new Label(parent, SWT.NONE);
		label.setText(text);
		return label;
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
		if (label != null && !label.isDisposed()) {
			label.setText(this.text);
			// the tool item keeps the width measured when it was made: measure again
			if (label.getParent() instanceof ToolBar) {
				for (ToolItem item : ((ToolBar) label.getParent()).getItems()) {
					if (item.getControl() == label) {
						item.setWidth(computeWidth(label));
					}
				}
			}
			label.getParent().layout(true);
		}
	}
}
