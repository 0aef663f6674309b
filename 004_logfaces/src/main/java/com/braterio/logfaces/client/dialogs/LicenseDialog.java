/*
 * Shows the current license text from the LicenseManager singleton in a read-only field and lets
 * the user install a new license file picked from disk. A successful install refreshes the text
 * through displayLicense, the same method that fills it when the dialog area is built; a failed
 * install shows an error and leaves the text as it was. There is no OK or Cancel button, and a web
 * link next to the heading opens its target with the system's handler.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.embedded.LicenseManager;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LicenseDialog extends Dialog {

	private Text licenseTextField;

	/**
	 * Default constructor
	 */
	public LicenseDialog() {
		// With a null parent the dialog opens as a top-level shell; the style makes it resizable
		// and maximizable.
		super((org.eclipse.swt.widgets.Shell) null);
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.APPLICATION_MODAL);
	}

	/**
	 * Creates this dialog's area.
	 */
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		GridLayout gl = new GridLayout();
		gl.numColumns = 2;
		area.setLayout(gl);

		Label heading = new Label(area, SWT.NONE);
		heading.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
		heading.setText("Current license info");

		Link l = new Link(area, SWT.BEGINNING);
		l.setText("<a href=\"http://www.vendor.example/\">Request new license</a>");
		l.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
		l.setForeground(l.getDisplay().getSystemColor(SWT.COLOR_BLUE));
		l.addSelectionListener(new SelectionAdapter() {
			// For a Link, the event's text is the href of the clicked anchor, and Program.launch
			// hands it to the operating system's default handler.
			public void widgetSelected(SelectionEvent arg0) {
				Program.launch(arg0.text);
			}
		});

		licenseTextField = new Text(area, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		// Read-only because the text only mirrors what LicenseManager reports; a new license comes
		// in through the file button.
		licenseTextField.setEditable(false);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		licenseTextField.setLayoutData(gd);

		// empty filler cell
		new Label(area, SWT.NONE);

		Button fileButton = new Button(area, SWT.NONE);
		final Image fileImage = MainPlugin.getImageDescriptor("/icons/tipoftheday.gif").createImage();
		fileButton.setImage(fileImage);
		// The button image is released together with the button.
		fileButton.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				fileImage.dispose();
			}
		});
		fileButton.setText("Install new license");
		fileButton.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false, 2, 1));

		fileButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(getShell());
				dialog.setText("Select logFaces license file");
				dialog.setFilterExtensions(new String[] { "*.lic", "*" });

				// open returns null when the user cancels the file chooser, and then nothing
				// happens.
				String file = dialog.open();
				if (file != null) {
					try {
						// Any exception from installing is treated as an invalid file: the error
						// box appears, the stack trace is printed and the shown text is not
						// refreshed.
						LicenseManager.getInstance().installLicense(file);
						MessageDialog.openInformation(null, "Success", "New license is installed");
						displayLicense();
					} catch (Exception e1) {
						MessageDialog.openError(null, "Failed", "Sorry, can't installed this license file, it is not valid.");
						e1.printStackTrace();
					}
				}
			}
		});

		displayLicense();

		return area;
	}

	/**
	 * Replaces the whole field with the manager's current license string; SWT's setText rejects
	 * null, so the manager must return a non-null string.
	 */
	private void displayLicense() {
		String licenseContentString = LicenseManager.getInstance().getLicenseContentString();
		licenseTextField.setText(licenseContentString);
	}

	/**
	 * Left empty so the dialog has no OK or Cancel buttons.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
	}

	/**
	 * Fixed starting size of 400 by 300 pixels; the shell can still be resized.
	 */
	protected Point getInitialSize() {
		return new Point(400, 300);
	}

	protected void buttonPressed(int buttonId) {
		// A button with the Cancel id is ignored rather than closing the dialog; other ids go to
		// the default handling.
		if (buttonId == IDialogConstants.CANCEL_ID) {
			return;
		}
		super.buttonPressed(buttonId);
	}

	protected void configureShell(Shell shell) {
		final Image shellImage = MainPlugin.getImageDescriptor("icons/level_debug3.gif").createImage();
		shell.setImage(shellImage);
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				shellImage.dispose();
			}
		});
		shell.setText("License information");
		super.configureShell(shell);
	}
}
