package com.braterio.logfaces.client.utils;

import com.braterio.logfaces.client.dialogs.AuthDialog;
import com.braterio.logfaces.client.model.SourceMappingModel;
import com.braterio.logfaces.client.model.UrlVO;

import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Display;

/**
 * If the location requires a username/password then remember the last entry to use as the
 * default in the authentication dialog.
 *
 * WARNING: This class makes a synchronous callout to the UI thread! Use
 * with caution, the UI swt thread cannot already be busy!
 *
 */
public class BasicAuthenticator {

	private SourceMappingModel sourceMapping = SourceMappingModel.getInstance();

	private PasswordAuthentication last = null;

	private static BasicAuthenticator instance;

	public static BasicAuthenticator getInstance() {
		if (instance == null) {
			instance = new BasicAuthenticator();
		}
		return instance;
	}

	/**
	 * When prompt is false a credential stored for this URL is used without asking; the dialog
	 * appears only if prompt is true or none is stored. Returns the Base64 of "user:password", or
	 * null when the user cancels.
	 */
	public String getCredentials(final UrlVO location, boolean prompt) {
		if (!prompt) {
			PasswordAuthentication stored = sourceMapping.findAuthentication(location.getUrl());
			if (stored != null) {
				last = stored;
				return encode();
			}
		}

		// Ask the user
		//
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				// The previous entry, or the stored one found above, fills in the dialog.
				AuthDialog dlg = new AuthDialog(last);
				dlg.create();
				dlg.setNote(String.format("Authentication is required to access this URL:%n%s", location.getUrl()));
				dlg.getShell().setText("Authentication is required");
				if (dlg.open() != Dialog.OK) {
					// Clearing last makes encode() return null and storeLastPassword() write empty
					// strings.
					last = null;
					return;
				}
				last = new PasswordAuthentication(dlg.getUserName(), dlg.getClearPassword().toCharArray());
				return;
			}
		});
		return encode();
	}

	private String encode() {
		if (last == null) {
			return null;
		}

		// Build the basic authorization value
		//
		String auth = String.format("%s:%s", last.getUserName(), new String(last.getPassword()));
		// Example: user "ab", password "cd" gives "ab:cd" and then "YWI6Y2Q=".
		byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(StandardCharsets.ISO_8859_1));
		return new String(encodedAuth);
	}

	/**
	 * Stores the last entered username and password in the given location, or empty
	 * values if there are none.
	 */
	public void storeLastPassword(UrlVO location) {
		location.setUserName(last != null ? last.getUserName() : "");
		location.setPassword(last != null ? new String(last.getPassword()) : "");
	}

}
