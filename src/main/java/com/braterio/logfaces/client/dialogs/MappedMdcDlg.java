/*
 * Shows a modal dialog where the user picks up to five MDC slots, gives each an optional match
 * value, and chooses whether all checked slots or any checked slot must match. The caller passes
 * in the current map and mode. createDialogArea builds one checkbox and one text field per slot
 * and fills them from the keys mdc1 to mdc5. okPressed rebuilds the map from the enabled fields
 * only. After the dialog closes, the caller reads getMdc and isMatchAll, and getMdc still returns
 * the map passed in if OK was never pressed.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.MainPlugin;
import org.springframework.util.StringUtils;
import com.braterio.logfaces.server.conf.MdcMap;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class MappedMdcDlg extends Dialog {

	/**
	 * One text field per slot, indexed 0 to 4. Whether a field is enabled, not what it contains,
	 * decides if its slot goes into the result.
	 */
	private Text[] mdcText;
	/**
	 * Holds the caller's map, which may be null, until OK is pressed. Then it holds a new map
	 * whose keys cover the enabled slots only.
	 */
	private Map<String, String> mdc;
	/**
	 * Changed live by the radio listeners, not only when OK is pressed.
	 */
	private boolean matchAll;
	

	public MappedMdcDlg(Shell parentShell, Map<String, String> mdc, boolean matchAll) {
		super(parentShell);
		setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		this.mdc = mdc;
		this.matchAll = matchAll;
	}

	public void setRenameAllowed(boolean rename) {
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
		gridLayout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		gridLayout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
		gridLayout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		gridLayout.numColumns = 2;
		composite.setLayout(gridLayout);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(gridData);
		
		Label descr = new Label(composite, SWT.WRAP);
		descr.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		descr.setText(
				"Each event MDC will be checked to match the values you specify.\n" +
				"- Partial values are allowed.\n" +
				"- Empty value corresponds to 'any value'.\n" +
				"- Use ',' separator in value for multiple OR matching."
				);
		descr = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		descr.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		
		Composite matchMode = new Composite(composite, SWT.NONE);
		matchMode.setLayout(new GridLayout(2, true));
		matchMode.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		final Button all = new Button(matchMode, SWT.RADIO);
		all.setLayoutData(new GridData(GridData.END, SWT.FILL, false, false, 1, 1));
		all.setText("Match ALL checked");
		all.setSelection(matchAll);
		all.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// SWT fires a selection event on both the radio that gains selection and the one
				// that loses it, so either listener leaves this value correct.
				matchAll = all.getSelection();
			}
		});
		final Button any = new Button(matchMode, SWT.RADIO);
		any.setLayoutData(new GridData(GridData.BEGINNING, SWT.FILL, false, false, 1, 1));
		any.setText("Match ANY checked");
		any.setSelection(!matchAll);
		any.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Negated so that selecting ANY sets false. The event fired when ANY loses its
				// selection sets it back to true.
				matchAll = !any.getSelection();
			}
		});
		descr = new Label(matchMode, SWT.SEPARATOR | SWT.HORIZONTAL);
		descr.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		
		// Fixed at five slots, and okPressed walks the same five indices.
		mdcText = new Text[5];
		for (int i = 0; i < 5; i++) {
			putMDCControls(composite, i);
		}

		return composite;
	}

	private void putMDCControls(Composite composite, final int index) {
		
		String val = null;
		// A slot reads a stored value only when MdcMap has a non-empty name for it. For example,
		// if index 2 has no name, a stored mdc3 value is ignored and the slot starts unchecked.
		String name = MdcMap.getName(index);
		if (mdc != null && name != null && name.length() > 0) {
			// stored keys are 1-based, see okPressed
			val = mdc.get("mdc"+(index+1));
		}
		// A stored empty string still counts as selected, which the description label treats as
		// matching any value.
		boolean selected = (val != null);
		
		final Button checkbox = new Button(composite, SWT.CHECK);
		checkbox.setFocus();
		
		checkbox.setLayoutData(new GridData());
		checkbox.setText(StringUtils.hasText(name) ? name : "");
		// Slots without a name stay disabled, so they can never be ticked or saved.
		checkbox.setEnabled(StringUtils.hasText(name));
		checkbox.setSelection(selected);
		checkbox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The text is cleared on both tick and untick, so a slot that is re-enabled always
				// starts empty.
				mdcText[index].setText("");
				mdcText[index].setEnabled(checkbox.getSelection());
			}
		});
		
		final Text textValue = new Text(composite, SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, GridData.CENTER, true, false);
		textValue.setLayoutData(gd);
		textValue.setEnabled(selected);
		textValue.setText(val != null ? val : "");
		mdcText[index] = textValue;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getInitialLocation(Point initialSize) {
		// The dialog opens with its top-left corner at the mouse pointer.
		return Display.getCurrent().getCursorLocation();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("MDC filter");
		// The image is created per shell and disposed together with it, which releases the native
		// resource.
		final Image image = MainPlugin.getImageDescriptor("icons/prop_ps.gif").createImage();
		newShell.setImage(image);
		newShell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				image.dispose();
			}
		});
	}

	@Override
	protected void okPressed() {
		mdc = new HashMap<String, String>();
		for (int i = 1; i <= 5; i++) {
			// The enabled state follows the checkbox. An unchecked slot is left out, and a checked
			// slot with empty text is stored as an empty value. For example, if only slot 1 is
			// checked and holds abc, the result is {mdc1=abc}.
			if (mdcText[i-1].isEnabled()) {
				mdc.put("mdc"+i, mdcText[i-1].getText());
			}
		}
		// Runs last, so the new map is in place before the dialog closes.
		super.okPressed();
	}

	public Map<String, String> getMdc() { return mdc; }
	public boolean isMatchAll() { return matchAll; }

}
