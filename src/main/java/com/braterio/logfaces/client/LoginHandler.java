/*
 * Lazily created singleton that posts a login flow to the UI thread. When the connector says login
 * is required, stored workspace credentials are tried first if auto-login is on. Otherwise
 * AuthDialog prompts until login succeeds; cancelling it terminates the connector. Accepted
 * credentials and the auto-login choice are saved to the workspace.
 */
package com.braterio.logfaces.client;

import com.braterio.logfaces.client.dialogs.AuthDialog;
import com.braterio.logfaces.client.net.LfsConnector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Display;

public class LoginHandler {
	private static LoginHandler instance;
	private static final Logger log = LogManager.getLogger(LoginHandler.class);
	
	public static LoginHandler getInstance() {
		if (instance == null) {
			instance = new LoginHandler();
		}
		
		return instance;
	}
	
	public void login() {
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				
				LfsConnector connector = LfsConnector.getInstance();
				
				if (connector.isLoginRequired()) {
					Workspace ws = WorkspaceHolder.getInstance().getCurrentWorkspace();
					
					String userName = ws.getUserName();
					String password = ws.getPassword();
					boolean auto = ws.isAutoLogin();					
					AuthDialog dlg = new AuthDialog(ws);
					
					// auto is cleared after any failed attempt, so stored credentials are tried at
					// most once and later rounds prompt.
					while (connector.isLoginRequired()) {
						if (!auto) {
							if (dlg.open() != IDialogConstants.OK_ID) {
								connector.terminate();
								return;
							}
						
							userName = dlg.getUserName();
							password = dlg.getPassword();
						}
						
						if (connector.login(userName, password)) {
							ws.setUserName(userName);
							ws.setPassword(password);
							// An existing auto-login stays on; otherwise the dialog's checkbox
							// decides.
							ws.setAutoLogin(auto ? true : dlg.getAutologin());
							
							try {
								ws.save(true);
							} catch (Exception e) {
								// A failed save is only logged; the login itself has already
								// succeeded.
								log.error(e.getMessage(), e);
							}
							return;
						}
						
						auto = false;
					}
				}
			}});
		
	}
}
