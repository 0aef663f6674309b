/*
 * Asks for the server host and port before connecting, prefilled from connection details loaded
 * out of configuration-scope preferences when the dialog is constructed. Connect validates the
 * host and then the port, copies both into the ConnectionDetails object and calls its save before
 * closing. Cancel writes nothing back, but the auto-login checkbox has already updated that object
 * on each toggle. The shell icons come from the product's comma-separated window-image property,
 * and the images created for them are released in close. Callers read the result through
 * getConnectionDetails after open returns.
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
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class FirstTimeDialog extends Dialog {
	private Text serverHost;
	private Text serverPort;
	private ConnectionDetails connectionDetails;
	/**
	 * Filled only when a product is defined and its property lists at least one image; otherwise
	 * it stays null and close skips disposal.
	 */
	private Image[] images;
	private IEclipsePreferences prefs;

	public FirstTimeDialog(Shell shell) {
		super(shell);
		// Must run in the constructor, because createDialogArea dereferences both prefs and
		// connectionDetails and the dialog area is only built later, when open is called.
		loadDescriptors();
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Connect to logFaces Server");
		IProduct product = Platform.getProduct();
		if (product != null) {
			String images = product.getProperty("windowImages");
			// A missing property gives null from parseCSL, and an empty or all-comma value gives
			// an empty array; both leave the shell icons untouched.
			String[] imgs = parseCSL(images);
			if (imgs != null && imgs.length > 0) {
				this.images = new Image[imgs.length];
				for (int i = 0; i < imgs.length; i++) {
					String imgName = imgs[i];
					ImageDescriptor id = AbstractUIPlugin.imageDescriptorFromPlugin(product.getDefiningBundle().getSymbolicName(), imgName);
					// Passing true asks JFace for a placeholder image instead of null if the file
					// can't be loaded, so every slot holds an image that close can dispose.
					this.images[i] = id.createImage(true);
				}
				shell.setImages(this.images);
			}
		}
	}

	/**
	 * Splits on commas and trims each piece; StringTokenizer drops empty pieces, so "a.gif,
	 * b.gif,,c.gif" yields three names. Returns null for null input and never for a non-null
	 * string.
	 */
	public static String[] parseCSL(String csl) {
		if (csl == null) return null;
		StringTokenizer st = new StringTokenizer(csl, ",");
		ArrayList<String> l = new ArrayList<String>(10);
		while (st.hasMoreTokens()) {
			l.add(st.nextToken().trim());
		}
		String[] s = new String[l.size()];
		return (String[]) l.toArray(s);
	}

	/**
	 * The shell images are owned by this dialog, so they are freed before the window goes away.
	 */
	public boolean close() {
		if (images != null) {
			for (int i = 0; i < images.length; i++) {
				Image image = images[i];
				image.dispose();
			}
		}
		return super.close();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new GridLayout(2, false));
		Label serverHostLabel = new Label(c, SWT.NONE);
		serverHostLabel.setText("&Server host:");
		serverHostLabel.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		serverHost = new Text(c, SWT.BORDER);
		serverHost.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		Label serverPortLabel = new Label(c, SWT.NONE);
		serverPortLabel.setText("&Server port:");
		serverPortLabel.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		serverPort = new Text(c, SWT.BORDER);
		serverPort.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// Needs connectionDetails from the constructor; the port is shown as a plain decimal
		// string, e.g. 8080 becomes "8080".
		serverHost.setText(connectionDetails.getLfsHost());
		serverPort.setText(Integer.toString(connectionDetails.getLfsPort()));

		final Button autoLogin = new Button(c, SWT.CHECK);
		autoLogin.setText("Use these settings automatically and don't ask me again");
		autoLogin.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, true, 2, 10));
		// The flag goes into connectionDetails at once on each click, not on Connect, so a toggle
		// followed by Cancel still leaves the changed flag in the in-memory object.
		autoLogin.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				connectionDetails.setAutoLogin(autoLogin.getSelection());
			}
		});
		// Programmatic setSelection does not fire a selection event in SWT, so this initial state
		// from "lfs_auto_connect" (false if unset) is not copied into connectionDetails.
		autoLogin.setSelection(prefs.getBoolean("lfs_auto_connect", false));

		return c;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "&Connect", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed() {
		String host = serverHost.getText();
		String portString = serverPort.getText();
		// Host is checked first, then port; on either failure an error box is shown, and returning
		// here keeps the dialog open with the user's input intact. Only an empty field fails, so a
		// host made of spaces is accepted untrimmed.
		if (host.length() == 0) {
			MessageDialog.openError(getShell(), "Invalid host name", "Host name field must not be blank.");
			return;
		}
		if (!validatePortNumber(portString)) {
			MessageDialog.openError(getShell(), "Invalid port number", "Port number field must be positive numeric value in range of 1-65000");
			return;
		}
		// Values reach connectionDetails only after both checks pass, and save is called before
		// the dialog closes.
		connectionDetails.setLfsHost(host);
		connectionDetails.setLfsPort(Integer.parseInt(portString));
		connectionDetails.save();
		super.okPressed();
	}

	private void loadDescriptors() {
		prefs = new ConfigurationScope().getNode("com.braterio.logfaces.client.plugin");
		this.connectionDetails = new ConnectionDetails(prefs);
	}

	public ConnectionDetails getConnectionDetails() {
		return connectionDetails;
	}

	/**
	 * Any parse failure, including blank or non-numeric text, falls into the catch and yields
	 * false. Accepted values run from 1 to 64999: "8080" passes, while "0", "-1" and "65000" fail.
	 */
	private boolean validatePortNumber(String portString) {
		try {
			int port = Integer.parseInt(portString);
			return (port > 0 && port < 65000);
		} catch (Exception e) {
		}
		return false;
	}

}
