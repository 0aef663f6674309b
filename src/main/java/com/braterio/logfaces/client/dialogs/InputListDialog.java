/*
 * Reuses JFace's InputDialog frame but shows the initial values in a multi-select list instead of
 * a text field. OK stores every item of the list in values and closes; Cancel sets values to null,
 * so getValues tells the two outcomes apart after open returns. The constructor reads
 * initialValues[0] for the inherited initial value, so the array must be non-null with at least
 * one entry.
 */
package com.braterio.logfaces.client.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

public class InputListDialog extends InputDialog{

	private String[] values;
	private List list;
	private String message;

	public InputListDialog(Shell parentShell, String dialogTitle, String dialogMessage, String[] initialValues, IInputValidator validator) {
		super(parentShell, dialogTitle, dialogMessage, initialValues[0], validator);
		this.values = initialValues;
		this.message = dialogMessage;
	}
	
	/**
	 * Overrides InputDialog's handling, which would read its own text field; that field is never
	 * created because createDialogArea builds its own composite without calling super. Ids other
	 * than OK and Cancel are ignored.
	 */
	public void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// getItems returns all entries, not just the highlighted ones.
			values = list.getItems();
			okPressed();
		} else if (buttonId == IDialogConstants.CANCEL_ID) {
			values = null;
			cancelPressed();
		}
	}
	
	public String[] getValues() {
		return values;
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

        // The dialog area is built before the button bar, so the list already exists here.
        list.setFocus();
	}
	
    public Control createDialogArea(Composite parent) {
        // create composite
        Composite composite = new Composite(parent, SWT.NONE);
        // create GridLayout
        GridLayout layout = new GridLayout();
        // Margins and spacing are converted from dialog units, so they scale with the dialog font.
        layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
		layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
        
        composite.setLayout(layout);
        // create layout data
        GridData data = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(data);
        
		// This call runs before any child exists; the second one below runs after the label and
		// list are added.
		applyDialogFont(composite);
		
        if (message != null) {
            Label label = new Label(composite, SWT.WRAP);
            label.setText(message);
            data = new GridData(
                    GridData.GRAB_HORIZONTAL |
                    GridData.GRAB_VERTICAL |
                    GridData.HORIZONTAL_ALIGN_FILL |
                    GridData.VERTICAL_ALIGN_CENTER);
            data.widthHint = convertHorizontalDLUsToPixels(IDialogConstants.MINIMUM_MESSAGE_AREA_WIDTH);
            label.setLayoutData(data);
            label.setFont(parent.getFont());
        }
        
        int options = SWT.MULTI | SWT.BORDER;
        list = new List(composite, options);
        data = new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.HORIZONTAL_ALIGN_FILL);
        list.setLayoutData(data);
        
        if (values != null) {
	        for (int i = 0; i < values.length; i++) {
				list.add(values[i]);
			}
        }
        
        applyDialogFont(composite);
        return composite;
    }
}
