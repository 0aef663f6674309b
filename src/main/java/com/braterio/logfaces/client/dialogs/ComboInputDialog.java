/*
 * createDialogArea fills the combo from the stored history and preselects the newest entry;
 * okPressed reads the text, moves it to the front of the history, cuts the list to 10 and stores
 * it. With null settings there is no history and nothing is stored.
 */
package com.braterio.logfaces.client.dialogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks for one value in a combo that offers the values entered before. The history is kept in
 * the given dialog settings, newest first.
 */
public class ComboInputDialog extends Dialog {

	private static final String HISTORY = "history";
	private static final int MAX_HISTORY = 10;

	private final String title;
	private final String message;
	private final IDialogSettings settings;
	private Combo combo;
	private String value = "";

	public ComboInputDialog(Shell parent, String title, String message, IDialogSettings settings) {
		super(parent);
		this.title = title;
		this.message = message;
		this.settings = settings;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		Label label = new Label(container, SWT.WRAP);
		label.setText(message);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		combo = new Combo(container, SWT.DROP_DOWN);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.widthHint = convertWidthInCharsToPixels(50);
		combo.setLayoutData(gd);
		String[] history = history();
		combo.setItems(history);
		if (history.length > 0) {
			combo.setText(history[0]);
			// Selecting the whole prefilled text lets typing replace it at once.
			combo.setSelection(new org.eclipse.swt.graphics.Point(0, history[0].length()));
		}
		return container;
	}

	@Override
	protected void okPressed() {
		// Read before super.okPressed, which closes the dialog and disposes the combo.
		value = combo.getText();
		if (settings != null) {
			List<String> history = new ArrayList<>(Arrays.asList(history()));
			// Removing first drops a duplicate: history [b, a, c] with value a becomes [a, b, c].
			// An empty value is stored too.
			history.remove(value);
			history.add(0, value);
			// At most 10 come from settings, so at most 11 exist here and the oldest is cut.
			settings.put(HISTORY, history.subList(0, Math.min(MAX_HISTORY, history.size())).toArray(new String[0]));
		}
		super.okPressed();
	}

	private String[] history() {
		String[] history = settings != null ? settings.getArray(HISTORY) : null;
		return history != null ? history : new String[0];
	}

	public String getValue() {
		// Stays "" when the dialog is cancelled.
		return value;
	}
}
