/*
 * Shows license text in a read-only box and, unless installation is turned off, lets the user
 * install a license file or open a page to request one. The text comes from setLicenseInfo when
 * that was given, otherwise from LicenseManager. setLicenseInfo and setAllowInstallation must be
 * called before open, because createDialogArea reads both once while building the widgets.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.embedded.LicenseManager;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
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
	private String licenseInfo;
	private boolean allowInstallation = true;

	public LicenseDialog() {
		// A null parent makes this a top-level window not tied to any other shell.
		super((Shell) null);
		this.setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX
				| SWT.APPLICATION_MODAL);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		container.setLayout(gridLayout);

		Label label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false,
				false, 1, 1));
		label.setText("Current license info");
	
		Link link = new Link(container, SWT.BEGINNING);		
		link.setText("<a href=\"" + "http://www.license-vendor.example/" + "\">" + "Request new license" + "</a>");
		link.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
		link.setForeground(link.getDisplay().getSystemColor(SWT.COLOR_BLUE));
		// Visibility is fixed here from allowInstallation, and changing the flag later has no
		// effect on widgets already built.
		link.setVisible(allowInstallation);
		link.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent event) {
				// For a Link the event text is the href of the clicked anchor, which is passed to
				// the system's default handler.
				Program.launch(event.text);			
			}});
		
		licenseTextField = new Text(container, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.MULTI);
		licenseTextField.setEditable(false);
		GridData gd = new GridData(GridData.FILL_BOTH
				| GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL);
		gd.horizontalSpan = 2;
		licenseTextField.setLayoutData(gd);

		// An empty filler in the first column; the install button spans both columns, so it wraps
		// onto the next row.
		label = new Label(container, SWT.NONE);

		Button installButton = new Button(container, SWT.NULL);
		installButton.setImage(ImageHolder.getInstance().getButtonImage(
				"/icons/tipoftheday.gif"));
		installButton.setText("Install new license");
		installButton.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false,
				false, 2, 1));
		installButton.setVisible(allowInstallation);
		installButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog fileDialog = new FileDialog(getShell());
				fileDialog.setText("Select logFaces license file");
				fileDialog.setFilterExtensions(new String[] { "*.lic", "*" });

				String fileName = fileDialog.open();
				if (fileName == null)
					return;

				// On success the text box is refreshed through displayLicense; any exception from
				// the install is shown with its message, and the dialog stays open.
				try {
					LicenseManager.getInstance().installLicense(fileName);
					MessageDialog.openInformation(null, "Success",
							"New license is installed");
					displayLicense();
					
				} catch (Exception ex) {
					MessageDialog.openError(null, "Failed", ex.getMessage());
					ex.printStackTrace();
				}
			}
		});

		displayLicense();
		return container;
	}
	
	/**
	 * A caller-supplied licenseInfo takes precedence, and LicenseManager is asked for content only
	 * when it is null.
	 */
	private void displayLicense() {
		if (licenseInfo == null) {
			String text = LicenseManager.getInstance().getLicenseContentString();
			licenseTextField.setText(text);
		} else {
			licenseTextField.setText(licenseInfo);
		}
	}

	/**
	 * Left empty so the button bar has neither an OK nor a Cancel button, and the window is closed
	 * through its trim.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
	}

	protected Point getInitialSize() {
		return new Point(400, 300);
	}

	/**
	 * A cancel id is swallowed here so it never closes the dialog, while other ids get the default
	 * handling.
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.CANCEL_ID) {
			return;
		}
		super.buttonPressed(buttonId);
	}

	@Override
	protected void configureShell(Shell newShell) {
		newShell.setImage(ImageHolder.getInstance().getImage(
				"icons/level_debug3.gif"));
		newShell.setText("License information");
		super.configureShell(newShell);
	}

	public void setLicenseInfo(String licenseInfo) {
		this.licenseInfo = licenseInfo;
	}

	public void setAllowInstallation(boolean allowInstallation) {
		this.allowInstallation = allowInstallation;
	}

}
