/*
 * Asks for the named arguments a plugin declares, showing one labelled text field per name. Each
 * field is prefilled from a settings section kept separately for each plugin name. Pressing OK, or
 * Enter in any field, collects the values in the plugin's argument order, saves each under its
 * original name, and exposes them with lowercased names through getArguments. The dialog opens at
 * the mouse cursor.
 */
package com.braterio.logfaces.client.dialogs;

import com.google.common.collect.Maps;
import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.server.core.LogFacesPlugin;

import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PluginArgumentsDialog extends Dialog {

	/**
	 * Keyed by the argument name as declared and kept in insertion order, so the first value is
	 * the first field created.
	 */
	private Map<String, Text> inputs = Maps.newLinkedHashMap();
	private Map<String, String> arguments;
	private EnterKeyListener keylistener;
	private LogFacesPlugin plugin;
	private IDialogSettings settings;
	
	public PluginArgumentsDialog(Shell parentShell, LogFacesPlugin plugin) {
		super(parentShell);
		this.plugin = plugin;
		this.settings = Application.getDialogSettings(String.format("PluginArgumentsDialog.%s", plugin.getName()), true);
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		keylistener = new EnterKeyListener();

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
		gridLayout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		gridLayout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
		gridLayout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		gridLayout.numColumns = 2;
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label label = new Label(composite, SWT.WRAP);
		label.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1));
		label.setText("This plugin may require the following arguments for the operation");
		
		label = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		label.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1));

		for (String name : plugin.getArgs()) {
			addInput(composite, name);
		}
		
		// addInput gives focus to each field as it creates it, which leaves focus on the last one;
		// this moves it back to the first.
		inputs.values().iterator().next().setFocus();
		composite.pack();
		
		return composite;
	}

	private void addInput(Composite parent, String name) {
		Label label = new Label(parent, SWT.NONE);
		label.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		label.setText(name);

		Text text = new Text(parent, SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));

		String value = settings.get(name);
		text.setText(value != null ? value : "");
		text.setFocus();
		text.addKeyListener(keylistener);
		
		inputs.put(name, text);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected Point getInitialLocation(Point initialSize) {
		return Display.getCurrent().getCursorLocation();
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(plugin.getName());
		newShell.setImage(ImageHolder.getInstance().getImage("/icons/plugin.gif"));
	}
	
	/**
	 * One instance is shared by every field. Either the main return key or the keypad return key
	 * submits the dialog, just like OK.
	 */
	class EnterKeyListener implements KeyListener {
		@Override
		public void keyReleased(KeyEvent e) { }
		@Override
		public void keyPressed(KeyEvent e) {
			if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
				okPressed();
			}
		}
	}
	
	@Override
	protected void okPressed() {
		// Rebuilt on each OK. If the dialog is cancelled it stays null, and getArguments then
		// returns null.
		arguments = Maps.newLinkedHashMap();
		for (String name : plugin.getArgs()) {
			String value = inputs.get(name).getText();
			// Result keys are lowercased, but settings keep the original name so addInput finds
			// the value next time. Two names that differ only in case end up as one result key,
			// with the later value winning.
			arguments.put(name.toLowerCase(), value);
			settings.put(name, value);
		}
		super.okPressed();
	}

	public Map<String, String> getArguments() {
		return arguments;
	}
}
