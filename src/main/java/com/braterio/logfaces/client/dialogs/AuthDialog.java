/*
 * Asks for a user name and password in a modal dialog and keeps the accepted values for the
 * caller. Each constructor may seed userName and password. createDialogArea then fills the text
 * fields through getPromptUserName and getPromptPassword, which fall back to the values saved by
 * an earlier login. okPressed reads the fields and checks them. It then saves the name, the
 * encoded password and the auto-login flag before closing, and the caller reads the results
 * through the getters once open returns. Only the workspace constructor sets workspace, which adds
 * the remember checkbox and the auto-login preference.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.Workspace;
import org.springframework.util.StringUtils;
import com.braterio.logfaces.server.util.Password;

import java.net.PasswordAuthentication;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AuthDialog extends Dialog {

  private Text userNameText;
  private Text passwordText;
  private CLabel note;
  private String userName;
  private String password;
  private boolean autologin;
  private Button remember;
  private Workspace workspace;
  private IDialogSettings settings;

  /**
   * ws must not be null, because its getters are called at once. The workspace may hold the
   * password in encoded form, so it is decoded here and the password field shows the text as
   * typed.
   */
  public AuthDialog(Workspace ws) {
    super(Application.getShell());
    setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    settings = Application.getDialogSettings();
    workspace = ws;
    userName = workspace.getUserName();
    password = workspace.getPassword();
    if (Password.isObfuscated(password)) {
      password = Password.deobfuscate(password);
    }
  }

  public AuthDialog(PasswordAuthentication pa) {
    super(Application.getShell());
    setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    settings = Application.getDialogSettings();
    // A null pa leaves both fields null, so the prompts fall back to the values stored in the
    // dialog settings.
    if (pa != null) {
      userName = pa.getUserName();
      password = new String(pa.getPassword());
    }
  }

  /**
   * With no source values, both prompts come only from the dialog settings, and there is no
   * remember checkbox.
   */
  public AuthDialog() {
    super(Application.getShell());
    setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    settings = Application.getDialogSettings();
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite container = (Composite) super.createDialogArea(parent);
    GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns = 2;
    container.setLayout(gridLayout);

    note = new CLabel(container, SWT.NONE);
    note.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, false, 2, 1));
    note.setImage(ImageHolder.getInstance().getImage("/icons/key.gif"));
    note.setText("This logFaces server requires user authentication.\n"
        + "Please provide your credentials below.");

    Label label = new Label(container, SWT.NONE);
    label.setLayoutData(new GridData());
    label.setText("User name:");
    userNameText = new Text(container, SWT.BORDER);
    // Relies on settings, which every constructor assigns before the dialog area is built.
    userNameText.setText(getPromptUserName());
    userNameText.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
    userNameText.setFocus();

    label = new Label(container, SWT.NONE);
    label.setLayoutData(new GridData());
    label.setText("Password:");
    passwordText = new Text(container, SWT.PASSWORD | SWT.BORDER);
    passwordText.setText(getPromptPassword());
    passwordText.setLayoutData(
        new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));

    label = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
    label.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, true, 2, 2));

    // The remember checkbox exists only when the dialog is built from a workspace. Otherwise
    // remember stays null, which is why every use of it is guarded by workspace != null.
    if (workspace != null) {
      remember = new Button(container, SWT.CHECK);
      remember.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, false, 2, 1));
      remember.setText("next time use those cridentials automatically");
      remember.setSelection(workspace.isAutoLogin());
    }

    return container;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
  }

  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText("Login is required");
    newShell.setImage(ImageHolder.getInstance().getImage("icons/lf16.png"));
  }

  @Override
  protected void okPressed() {
    // The typed values are stored before the empty check. After a rejected OK, the getters return
    // them even though nothing was saved.
    userName = userNameText.getText();
    password = passwordText.getText();
    // The ternary keeps remember from being dereferenced when it was never created, so autologin
    // is always false without a workspace.
    autologin = (workspace != null) ? remember.getSelection() : false;
    // Both fields must be non-empty. Otherwise the dialog stays open with an error and nothing is
    // saved.
    if (userName.length() != 0 && password.length() != 0) {
      if (workspace != null) {
        Application.getPrefs().putBoolean("lfs_auto_login",
                remember.getSelection());
      }
      settings.put("AuthDialog.userName", userName);
      // getPassword encodes the password just typed, so the settings never receive it in clear
      // text. getPromptPassword decodes it on the next prompt.
      settings.put("AuthDialog.password", getPassword());
      settings.put("AuthDialog.autologin", autologin);
      Application.saveDialogSettings();
      // Runs only after the settings are saved, so a caller that sees OK can rely on the stored
      // values.
      super.okPressed();
    } else {
      MessageDialog.openError(getShell(), "Invalid input",
          "Credentials shouldn't be empty");
    }
  }

  /**
   * For example, a userName of "  " fails hasText and returns a stored "bob", and with no stored
   * value the result is "". The field is therefore never set to null.
   */
  protected String getPromptUserName() {
    // A blank value, not just a null one, falls back to the stored setting.
    if (StringUtils.hasText(userName)) {
      return userName;
    }
    String stored = settings.get("AuthDialog.userName");
    return StringUtils.hasText(stored) ? stored : "";
  }

  protected String getPromptPassword() {
    if (StringUtils.hasText(password)) {
      return password;
    }
    String stored = settings.get("AuthDialog.password");
    // The stored value is decoded only if it is recognised as encoded, so a plain stored password
    // passes through unchanged.
    if (Password.isObfuscated(stored)) {
      stored = Password.deobfuscate(stored);
    }
    return StringUtils.hasText(stored) ? stored : "";
  }

  public String getUserName() {
    return userName;
  }

  /**
   * Returns the encoded form. Use getClearPassword for the text as typed.
   */
  public String getPassword() {
    // The value is computed from the clear password on every call, and nothing encoded is cached.
    return Password.obfuscate(password);
  }

  public String getClearPassword() {
    return password;
  }

  public boolean getAutologin() {
    // True only after an accepted OK with a workspace and the checkbox ticked.
    return autologin;
  }

  /**
   * Call only after the dialog area has been created, because note is null until then. A null
   * title clears the label.
   */
  public void setNote(String title) {
    note.setText(title != null ? title : "");
  }

}
