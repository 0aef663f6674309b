/*
 * Connection prompt for the server host and port, prefilled from a ConnectionDetails built over
 * the configuration-scope preference node when the dialog is constructed. configureShell loads the
 * product's window icons, which close disposes. On Connect, okPressed checks the host and port,
 * writes them into the ConnectionDetails and calls save before closing, and callers then read the
 * result through getConnectionDetails. The auto-login checkbox writes to the same
 * ConnectionDetails as soon as it is toggled.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.net.ConnectionDetails;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.branding.IProductConstants;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class FirstTimeDialog extends Dialog {
	private Text serverHost;
	private Text serverPort;
	private ConnectionDetails connectionDetails;
	private Image[] images;
	private IEclipsePreferences prefs;

	public FirstTimeDialog(Shell parentShell) {
		super(parentShell);
		// Has to run in the constructor, because createDialogArea reads both prefs and
		// connectionDetails.
		loadDescriptors();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Connect to logFaces Server");
		IProduct product = Platform.getProduct();
		if (product != null) {
			// WINDOW_IMAGES holds a comma-separated list of image paths inside the product's
			// defining bundle; each path becomes one Image, and the whole set goes to the shell.
			String[] imageURLs = parseCSL(product.getProperty(IProductConstants.WINDOW_IMAGES));
			if (imageURLs != null && imageURLs.length > 0) {
				images = new Image[imageURLs.length];
				for (int i = 0; i < imageURLs.length; i++) {
					String url = imageURLs[i];
					ImageDescriptor descriptor = AbstractUIPlugin.imageDescriptorFromPlugin(product
							.getDefiningBundle().getSymbolicName(), url);
					// Passing true gives a placeholder image if the image data cannot be loaded.
					images[i] = descriptor.createImage(true);
				}
				newShell.setImages(images);
			}
		}

	}

	/**
	 * Splits on commas and trims each piece; empty pieces are skipped, so "a.gif, ,b.gif" gives
	 * ["a.gif", "b.gif"], an empty string gives an empty array and null gives null.
	 */
	public static String[] parseCSL(String csl) {
		if (csl == null)
			return null;
		StringTokenizer tokens = new StringTokenizer(csl, ",");
		ArrayList<String> array = new ArrayList<String>(10);
		while (tokens.hasMoreTokens()) {
			array.add(tokens.nextToken().trim());
		}
		return array.toArray(new String[array.size()]);
	}

	@Override
	public boolean close() {
		// The images made in configureShell belong to this dialog and are freed here before the
		// shell closes.
		if (images != null) {
			for (int i = 0; i < images.length; i++) {
				images[i].dispose();
			}
		}
		return super.close();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		composite.setLayout(layout);
		Label hostLabel = new Label(composite, SWT.NONE);
		hostLabel.setText("&Server host:");
		hostLabel.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		serverHost = new Text(composite, SWT.BORDER);
		serverHost.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		Label portLabel = new Label(composite, SWT.NONE);
		portLabel.setText("&Server port:");
		portLabel.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		serverPort = new Text(composite, SWT.BORDER);
		serverPort.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		serverHost.setText(connectionDetails.getLfsHost());
		serverPort.setText(Integer.toString(connectionDetails.getLfsPort()));
		final Button autoLogin = new Button(composite, SWT.CHECK);
		autoLogin.setText("Use these settings automatically and don't ask me again");
		autoLogin.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, true, 2, 10));
		// The choice goes into connectionDetails straight away, before okPressed calls save.
		autoLogin.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				connectionDetails.setAutoLogin(autoLogin.getSelection());
			}
		});
		// The initial state comes from lfs_auto_connect, false when unset. setSelection raises no
		// event, so connectionDetails is left as it is until the user clicks the box.
		boolean auto_login = prefs.getBoolean("lfs_auto_connect", false);
		autoLogin.setSelection(auto_login);
		return composite;

	}

	/**
	 * Connect is the default button, so pressing Enter runs okPressed and its checks.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// create OK and Cancel buttons by default
		createButton(parent, IDialogConstants.OK_ID, "&Connect", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed() {
		String hostName = serverHost.getText();
		String portNum = serverPort.getText();
		// Returning without calling super keeps the dialog open after the error message; only a
		// zero-length host counts as blank.
		if (hostName.length() == 0) {
			MessageDialog.openError(getShell(), "Invalid host name", "Host name field must not be blank.");
			return;
		}
		if (!validatePortNumber(portNum)) {
			MessageDialog.openError(getShell(), "Invalid port number",
					"Port number field must be positive numeric value in range of 1-65535");
			return;
		}
		connectionDetails.setLfsHost(hostName);
		// Parsing is safe from NumberFormatException at this point, because validatePortNumber has
		// already accepted the same text.
		connectionDetails.setLfsPort(Integer.parseInt(portNum));
		connectionDetails.save();
		super.okPressed();
	}

	private void loadDescriptors() {
		prefs = ConfigurationScope.INSTANCE.getNode("com.braterio.logfaces.client.plugin");
		connectionDetails = new ConnectionDetails(prefs);
	}

	/**
	 * Holds the host, port and auto-login choice entered here once the dialog has closed with
	 * Connect.
	 */
	public ConnectionDetails getConnectionDetails() {
		return connectionDetails;
	}

	private boolean validatePortNumber(String text) {
		try {
			int num = Integer.parseInt(text);
			// Accepts 1 through 65535. Zero, negatives, 65536 and above, blank and non-numeric
			// text all return false.
			return num <= 0 || num > 65535 ? false : true;
		} catch (Exception e) {
			return false;
		}
	}

}
