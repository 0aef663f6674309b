/*
 * Opens the workbench About dialog with logFaces changes. run builds an anonymous subclass of the
 * platform AboutDialog. Its shell title and image can be replaced through system properties. Its
 * text area gets license text appended and highlighted in a separate colour. getLicenseInfo
 * supplies that text from a local or a server source, chosen by Application.isServerMode.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.embedded.LicenseManager;
import com.braterio.logfaces.client.model.EventStyles;
import com.braterio.logfaces.client.net.LfsConnector;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.internal.dialogs.AboutDialog;

public class AboutAction extends Action implements ActionFactory.IWorkbenchAction {

  public AboutAction() {
    setId(getClass().getName());
    setText("&About logFaces");
    setImageDescriptor(MainPlugin.getImageDescriptor("icons/lf16.png"));
  }

  public void run() {
    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    // With no active workbench window, no dialog is opened.
    if (window == null) return;
    AboutDialog about = new AboutDialog(Application.getShell()) {
      protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        // The null default keeps the platform title when com.braterio.logfaces.title is unset.
        String title = System.getProperty("com.braterio.logfaces.title",null);
        if (title != null) {
          newShell.setText(title);
        }
      }
      protected Control createDialogArea(Composite parent) {
        Composite composite=(Composite) super.createDialogArea(parent);
        // The lookups below rely on the fixed child order of the platform dialog area. The first
        // child of its first child is c, which holds the image Label at index 0 and a
        // ScrolledComposite at index 1; the ScrolledComposite's inner composite holds the
        // StyledText. If the tree differs, these casts or indexes throw.
        Composite c = (Composite) ((Composite) composite.getChildren()[0]).getChildren()[0];
        Image image = ImageHolder.getInstance().getImageExternal(System.getProperty("com.braterio.logfaces.image",null));
        // The label's image is replaced only when a non-null Image comes back.
        if (image != null) {
          Label label = (Label) c.getChildren()[0];
          label.setImage(image);
        }
        ScrolledComposite scr = (ScrolledComposite) c.getChildren()[1];
        StyledText styled = (StyledText) ((Composite) scr.getChildren()[0]).getChildren()[0];
        // The text length before the append is where the highlighted span starts.
        String original =styled.getText();
        StringBuffer buf = new StringBuffer();
        // Two platform line separators put the license below the existing text. For example, with
        // 120 chars of original text, "\n" separators and license "ABC", the buffer length is 5,
        // so the style range covers 120 to 125.
        buf.append(String.format("%n%n%s",getLicenseInfo()));
        styled.append(buf.toString());
        StyleRange styleRange = new StyleRange();
        styleRange.start = original.length();
        styleRange.length = buf.length();
        styleRange.foreground = EventStyles.FG_LFS;
        styled.setStyleRange(styleRange);
        
        // Sets a 600 by 400 floor on the shell size and lays the shell out again after the text
        // change.
        getShell().setMinimumSize(600, 400);
        getShell().layout(true);
        return composite;
      }
    };
    about.open();
  }
  
  /**
   * In server mode the text comes from the embedded LicenseManager, otherwise from the current
   * server connection. Any exception yields the fixed message instead, including a
   * NullPointerException when getConnection returns null.
   */
  private String getLicenseInfo() {
    try{
      if (Application.isServerMode()) {
        return LicenseManager.getInstance().getLicenseContentString();
      }
      else {
        return LfsConnector.getInstance().getConnection().getLicenseString();
      }
    }
    catch (Exception e) {
      return "Unable to obtain license info";
    }

  }

  public void dispose() {
  }

}
