/*
 * Shows an information message on the application shell with a single OK button and a "Don't show
 * this message again" checkbox. The checkbox state is written to Application.getPrefs() under the
 * key the caller supplies. open reports whether the OK button was pressed.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.Application;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class OptionalMessageDialog extends MessageDialog
{
   private String key;
   
   public static boolean open(String title,String message,String key)
   {
      OptionalMessageDialog dialog=new OptionalMessageDialog(title,message,key);
      // The only button has index 0, which equals Window.OK, so the result is true when that
      // button is pressed.
      if (dialog.open()==OK) return true;
      return false;
   }
   
   private OptionalMessageDialog(String title, String message, String key)
   {
      super(Application.getShell(), title, null, message, MessageDialog.INFORMATION, 0, new String[]{IDialogConstants.OK_LABEL});
      this.key=key;
   }
   
   protected Control createCustomArea(Composite parent)
   {
      // An empty spacer label is placed before the checkbox in the parent's layout.
      new Label(parent, SWT.NONE);
      final Button checkbox = new Button(parent, SWT.CHECK);
      checkbox.setText("Don't show this message again");
      checkbox.setSelection(false);
      checkbox.addSelectionListener(new SelectionAdapter()
      {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            // The preference is written on every toggle, before the dialog closes, so unchecking
            // again stores false.
            Application.getPrefs().putBoolean(key,checkbox.getSelection());
         }
      });
      
      return null;
   }
}
