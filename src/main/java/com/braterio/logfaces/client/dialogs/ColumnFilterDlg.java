/*
 * Shows a modal, resizable dialog at the mouse pointer that lets the user pick a filter value from
 * the given options, or type one when editable is true. createDialogArea builds a label and a
 * combo filled from the options collection. A combo selection, the Enter key and the OK button
 * each copy the combo text into the option field. The Reset button stores null instead, and also
 * closes with OK status. Callers open the dialog and then read getOption.
 */
package com.braterio.logfaces.client.dialogs;

import java.util.Collection;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbenchPartSite;

public class ColumnFilterDlg extends Dialog {

  private Combo combo;
  private Collection<String> options;
  private boolean editable;
  /**
   * Result read by getOption. It is written on each combo selection, replaced by the combo text on
   * OK or Enter, and set to null by Reset.
   */
  private String option;

  public ColumnFilterDlg(IWorkbenchPartSite site, Collection<String> options,
      boolean editable) {
    super(site.getShell());
    this.options = options;
    this.editable = editable;
    // APPLICATION_MODAL blocks input to the application's other windows while the dialog is open.
    // RESIZE lets the user widen it.
    setShellStyle(SWT.RESIZE | SWT.APPLICATION_MODAL);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite container = (Composite) super.createDialogArea(parent);
    GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns = 3;
    container.setLayout(gridLayout);
    Label label = new Label(container, SWT.NONE);
    label.setLayoutData(
        new GridData(GridData.FILL, GridData.CENTER, true, false, 3, 1));
    if (!editable) {
      label.setText("Set view filter :");
    } else {
      label.setText("Set view filter (use * as wildcard) :");
    }
    GridData gd = new GridData(GridData.FILL, GridData.CENTER, true, false, 3, 1);
    gd.widthHint = 250;
    // DROP_DOWN accepts free text such as a wildcard pattern. READ_ONLY limits the value to the
    // listed options.
    combo = new Combo(container, editable ? SWT.DROP_DOWN : SWT.READ_ONLY);
    combo.setVisibleItemCount(20);
    combo.setLayoutData(gd);

    for (String option : options) {
      combo.add(option);
    }
    // The first option is preselected and the combo focused, so pressing Enter at once accepts it.
    combo.select(0);
    combo.setFocus();

    combo.addSelectionListener(new SelectionListener() {
      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
        option = combo.getText();
      }

      @Override
      public void widgetSelected(SelectionEvent e) {
        option = combo.getText();
      }
    });

    combo.addKeyListener(new KeyListener() {
      @Override
      public void keyReleased(KeyEvent e) {
      }

      @Override
      public void keyPressed(KeyEvent e) {
        // Enter goes through buttonPressed with OK_ID, so it reads the combo text and closes
        // exactly as clicking OK does.
        if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
          buttonPressed(IDialogConstants.OK_ID);
        }
      }
    });

    return container;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    createButton(parent, 9, "Reset", false);
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL,
        false);
  }

  @Override
  protected Point getInitialLocation(Point initialSize) {
    // The dialog opens with its top-left corner at the current mouse pointer position.
    return Display.getCurrent().getCursorLocation();
  }

  @Override
  protected void buttonPressed(int buttonId) {
    switch (buttonId) {
      case IDialogConstants.OK_ID:
        option = combo.getText();
        super.okPressed();
        break;

      case IDialogConstants.CANCEL_ID:
        super.cancelPressed();
        break;

      // "Reset" button: clears the filter
      case 9:
        // The case value matches the id given to the Reset button. Closing with OK status but a
        // null option lets the caller tell Reset apart from a chosen value, because OK always
        // stores the combo text.
        option = null;
        super.okPressed();
        break;
    }
  }

  /**
   * @return the option
   */
  public String getOption() {
    // After OK this is the combo text, which may be empty. After Reset it is null.
    return option;
  }

}
