/*
 * Collects the settings for a new workspace: name, server host and port, SSL flag, user, password,
 * and whether to use the current workspace as a template. The fields are pre-filled from the
 * current workspace in WorkspaceHolder. okPressed first copies every widget value into plain
 * fields, then checks them in order: name not empty, name usable as a file name, name not already
 * taken, host not empty, port in 1-65535. At the first failure it shows an error and keeps the
 * dialog open. After open() returns OK, callers read the results through the getters. Pressing
 * Enter in any input runs the same checks as the OK button.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.Workspace;
import com.braterio.logfaces.client.WorkspaceHolder;
import org.springframework.util.StringUtils;
import com.braterio.logfaces.server.util.Password;

import java.io.File;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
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

public class NewWorkspaceDialog extends Dialog
{
   private Text hostText;
   private Text portText;
   private Text nameText;
   private Text userNameText;
   private Text passwordText;
   private Button sslButton;
   private Button copyButton;

   /**
    * Snapshots of the inputs taken in okPressed, so the getters keep working after the dialog
    * closes and its widgets are disposed.
    */
   private String host;
   private String name;
   private String user;
   private String password;
   /**
    * Set to 0 when the port text is not an integer, which the range check then rejects.
    */
   private int port;
   private boolean ssl;
   private boolean copy;

   public NewWorkspaceDialog(Shell parentShell)
   {
      super(parentShell);
      this.setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
   }

   public void setRenameAllowed(boolean allowed) {}

   @Override
   protected Control createDialogArea(Composite parent)
   {
      // The current workspace must exist; its values seed every input field.
      Workspace ws = WorkspaceHolder.getInstance().getCurrentWorkspace();

      // One listener instance is shared by all inputs so that Enter behaves the same everywhere.
      EnterKeyListener listener = new EnterKeyListener();

      Composite composite = new Composite(parent, SWT.NONE);
      GridLayout gridLayout = new GridLayout();
      // Margins and spacing are given in dialog units, so they scale with the dialog font.
      gridLayout.marginHeight = convertVerticalDLUsToPixels(7);
      gridLayout.marginWidth = convertHorizontalDLUsToPixels(7);
      gridLayout.verticalSpacing = convertVerticalDLUsToPixels(4);
      gridLayout.horizontalSpacing = convertHorizontalDLUsToPixels(4);
      gridLayout.numColumns = 2;
      composite.setLayout(gridLayout);
      composite.setLayoutData(new GridData(GridData.FILL_BOTH));

      Label label = new Label(composite, SWT.WRAP);
      label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
      label.setText("Workspace is a profile containing artifacts you create during your work. "
            + "Having several workspaces allows fast switching from one environment to the other. "
            + "Along with a friendly name, you need to specify server connectivity parameters. "
            + "When workspaces switched, the application will automatically connect to the specified server and load all relevant settings.");

      label = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
      label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

      label = new Label(composite, SWT.NONE);
      label.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
      label.setText("Workspace name :");

      nameText = new Text(composite, SWT.BORDER);
      nameText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
      // For a current workspace named Main, the proposed name is "Main (copy)".
      nameText.setText(ws.getName() + " (copy)");
      nameText.setFocus();
      nameText.addKeyListener(listener);

      label = new Label(composite, SWT.NONE);
      label.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
      label.setText("logFaces server host :");

      hostText = new Text(composite, SWT.BORDER);
      hostText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
      hostText.setText(ws.getServerHost());
      hostText.addKeyListener(listener);

      label = new Label(composite, SWT.NONE);
      label.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
      label.setText("logFaces server port :");

      portText = new Text(composite, SWT.BORDER);
      portText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
      portText.setText("" + ws.getServerPort());
      portText.addKeyListener(listener);

      label = new Label(composite, SWT.NONE);
      label.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
      label.setText("Use SSL (if required by server) :");

      sslButton = new Button(composite, SWT.CHECK);
      sslButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
      sslButton.addKeyListener(listener);
      sslButton.setSelection(ws.isSsl());

      label = new Label(composite, SWT.NONE);
      label.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
      label.setText("User name (if required by server) :");

      userNameText = new Text(composite, SWT.BORDER);
      userNameText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
      userNameText.setText(ws.getUserName());
      userNameText.addKeyListener(listener);

      label = new Label(composite, SWT.NONE);
      label.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
      label.setText("Password (if required by server) :");

      passwordText = new Text(composite, SWT.BORDER | SWT.PASSWORD);
      passwordText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
      // StringUtils.hasText is false for null, empty or whitespace-only values, so only a real
      // stored password is converted with the Password helper and shown in the masked field.
      if (StringUtils.hasText(ws.getPassword()))
      {
         passwordText.setText(Password.deobfuscate(ws.getPassword()));
      }
      passwordText.addKeyListener(listener);

      label = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
      label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

      copyButton = new Button(composite, SWT.CHECK);
      // Copying from the current workspace is on by default.
      copyButton.setSelection(true);
      copyButton.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, false, 2, 1));
      copyButton.addKeyListener(listener);
      copyButton.setText("Use current workspace as template");
      copyButton
            .setToolTipText("Check to duplicate current workspace.\nThis will copy everything from current workspace\nand apply the inputs you specify here");

      composite.pack();

      return composite;
   }

   @Override
   protected void createButtonsForButtonBar(Composite parent)
   {
      // Neither button is the default, so Enter goes through EnterKeyListener on each input, which
      // runs okPressed and its validation.
      createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
      createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL,
            false);
   }

   @Override
   protected Point getInitialLocation(Point initialSize)
   {
      return Display.getCurrent().getCursorLocation();
   }

   @Override
   protected void configureShell(Shell newShell)
   {
      super.configureShell(newShell);
      newShell.setSize(500, 400);
      newShell.setText("New workspace");
      newShell.setImage(ImageHolder.getInstance().getImage("icons/add.gif"));
   }

   class EnterKeyListener implements KeyListener
   {
      public void keyPressed(KeyEvent e)
      {
         // Both carriage return (13) and keypad Enter submit the dialog through the same
         // validating okPressed.
         if ((e.keyCode) == 13 || e.keyCode == SWT.KEYPAD_CR)
         {
            okPressed();
         }
      }

      public void keyReleased(KeyEvent e)
      {}
   }

   @Override
   protected void okPressed()
   {
      // All widget values are captured before validation, so the getters return exactly what was
      // checked.
      name = nameText.getText();
      host = hostText.getText();
      user = userNameText.getText();
      password = passwordText.getText();
      try
      {
         // For example, "8080" gives 8080, while "abc" or an empty field gives 0.
         port = Integer.parseInt(portText.getText());
      }
      catch (NumberFormatException e)
      {
         port = 0;
      }
      ssl = sslButton.getSelection();
      copy = copyButton.getSelection();
  
      // getName returns the value just captured from nameText.
      if (getName().length() == 0)
      {
         MessageDialog.openError(getShell(), "Wrong input",
               "Please specify workspace name");
         return;
      }
      
      // probe whether the name can be used as a file name
      File file = new File(nameText.getText());
      boolean created;
      try
      {
         created = file.createNewFile();
      }
      catch (Exception e)
      {
         MessageDialog.openError(getShell(), "Wrong input",
         "Please use only characters valid for file naming.");
         return;
      }
      if (created)
      {
         file.delete();
      }

      // Rejects the name when WorkspaceHolder already returns a workspace for it.
      if (WorkspaceHolder.getInstance().getWorkspace(name) != null)
      {
         MessageDialog.openError(getShell(), "Wrong input",
               "Workspace with such name already exists, please choose another.");
         return;
      }

      if (getHost().length() == 0)
      {
         MessageDialog.openError(getShell(), "Wrong input",
               "Please specify server host name");
         return;
      }

      // This local port shadows the field. A value of 0 from a failed parse, or 70000, fails the
      // range check and reports the same error.
      try
      {
         int port = getPort();
         if (port <= 0 || port > 65535)
         {
            throw new Exception();
         }
      }
      catch (Exception e)
      {
         MessageDialog.openError(getShell(), "Wrong input",
               "Port number should be in range 1-65535");
         return;
      }

      // The dialog closes with OK only after every check above has passed.
      super.okPressed();
   }

   public String getName()
   {
      return name;
   }

   public String getHost()
   {
      return host;
   }

   public int getPort()
   {
      return port;
   }

   public String getUser()
   {
      return user;
   }

   public String getPassword()
   {
      // A non-empty password is returned converted by the Password helper; null or an empty string
      // is returned as it is.
      if (password != null && password.length() > 0)
      {
         return Password.obfuscate(password);
      }
      return password;
   }

   public boolean isSsl()
   {
      return ssl;
   }

   public boolean isCopy()
   {
      return copy;
   }
}
