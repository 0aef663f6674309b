/*
 * Edits which table columns are visible, using one checkbox per column split between an
 * event-attribute group and a diagnostic-context group; OK writes the checks back into the headers
 * passed to the constructor. Four quick-selector buttons are backed by ColumnSetModel sets. A
 * primary click copies a set's mask into the checkboxes. Any other mouse button enters setup mode
 * for that set, where the user adjusts the checks and clicks again to store the mask, rename the
 * set and save the workspace. The cset field marks setup mode and is shared by the mouse adapter,
 * setupMode and saveSet. A separate button stores the current checks as the default headers.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.Columns;
import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.WorkspaceHolder;
import com.braterio.logfaces.client.model.ColumnSetModel;
import com.braterio.logfaces.client.model.ColumnSetVO;
import com.braterio.logfaces.client.model.LogHeaderInfoVO;
import org.springframework.util.StringUtils;
import com.braterio.logfaces.client.utils.Utils;

import java.util.BitSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ColumnsDlg extends Dialog {

  /**
   * Set being edited in setup mode. It is null in normal mode, and the mouse adapter, saveSet and
   * setupMode branch on that.
   */
  private ColumnSetVO cset = null;
  private ColumnSetModel defaults = ColumnSetModel.getInstance();
  private LogHeaderInfoVO[] headers;
  /**
   * Starts at the number of known columns and may be lowered in the constructor to the header
   * count. The arrays sized from it keep the original count, because field initializers run before
   * the constructor body.
   */
  private int nofColumns = Columns.getNofColumns();
  /**
   * Indexed by column. An entry stays null when no checkbox is made for that column.
   */
  private Button[] check = new Button[nofColumns];
  private Button[] custom = new Button[4];
  /**
   * Fonts made for the four quick buttons. They are kept so each can be disposed when it is
   * replaced or when the dialog closes.
   */
  private Font[] customFonts = new Font[4];
  private Button okButton;
  private Button cancelButton;
  private Label label;
  private static final Logger log = LogManager.getLogger(ColumnsDlg.class);

  public ColumnsDlg(Shell parentShell, LogHeaderInfoVO[] headers) {
    super(parentShell);
    setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.BORDER);
    this.headers = headers;
    // Clamping keeps every loop over columns within the headers array.
    if (nofColumns > headers.length) {
      nofColumns = headers.length;
    }
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite container = (Composite) super.createDialogArea(parent);
    GridLayout gridLayout = new GridLayout();
    gridLayout.marginTop = 10;
    gridLayout.marginLeft = 10;
    gridLayout.marginRight = 10;
    gridLayout.numColumns = 2;
    container.setLayout(gridLayout);

    Composite topComposite = new Composite(container, SWT.NONE);
    topComposite.setLayout(new GridLayout(4, true));
    topComposite.setLayoutData(
            new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

    Composite leftComposite = new Composite(container, SWT.MULTI);
    leftComposite.setLayout(new GridLayout(1, true));
    leftComposite.setLayoutData(
            new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

    Group leftGroup = new Group(leftComposite, SWT.NONE);
    leftGroup.setLayout(new GridLayout(1, true));
    leftGroup.setLayoutData(
            new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    leftGroup.setText("Event attributes");

    Composite rightComposite = new Composite(container, SWT.NONE);
    rightComposite.setLayout(new GridLayout(1, true));
    rightComposite.setLayoutData(
            new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

    Group rightGroup = new Group(rightComposite, SWT.NONE);
    rightGroup.setLayout(new GridLayout(1, true));
    rightGroup.setLayoutData(
            new GridData(SWT.FILL, SWT.BEGINNING, true, true, 1, 1));
    rightGroup.setText("Diagnostic context");

    GridData gd1 = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 4);
    gd1.widthHint = 100;
    GridData gd2 = new GridData(SWT.FILL, GridData.CENTER, true, true, 4, 1);

    label = new Label(topComposite, SWT.NONE);
    label.setText("Quick column selectors (right click to customize):");
    label.setLayoutData(gd2);
    // One listener serves all four quick buttons. It tells them apart by the stored index, and the
    // setup flag records which button is being edited.
    SetupMouseAdapter adapter = new SetupMouseAdapter();
    for (int i = 0; i < 4; i++) {
      custom[i] = new Button(topComposite, SWT.NONE);
      custom[i].setText(defaults.getColumnSet(i).getName());
      custom[i].setData("index", i);
      custom[i].setData("setup", false);
      custom[i].setLayoutData(gd1);
      custom[i].addMouseListener(adapter);
    }

    for (int i = 0; i < nofColumns; i++) {
      String columnName;
      // A non-MDC column always gets a checkbox. An MDC column gets one only when
      // Columns.column2mdc returns non-blank text for it.
      if (!Columns.isMdcColumn(i)
              || StringUtils.hasText(columnName = Columns.column2mdc(i))) {
        // Index 11 and every MDC column go into the diagnostic-context group, and the rest go into
        // the event-attribute group.
        Composite group = (i != 11) && !Columns.isMdcColumn(i) 
                ? leftGroup : rightGroup;
        check[i] = new Button(group, SWT.CHECK);
        check[i].setData(i);
        check[i].setLayoutData(gd2);
        if (Columns.isMdcColumn(i)) {
          String mdcName = Columns.column2mdc(i);
          check[i].setText(mdcName);
          check[i].setEnabled(StringUtils.hasText(mdcName));
        } else if (i == 10) {
          check[i].setText("Thrown");
        } else if (i == 0) {
          check[i].setText("Severity");
        } else {
          check[i].setText(headers[i].getName());
        }
        // A column starts checked only if its header is visible and its checkbox has text, so a
        // header with a blank name starts unchecked.
        check[i].setSelection(headers[i].isVisible()
                && StringUtils.hasText(check[i].getText()));
        check[i].addSelectionListener(new SelectionAdapter() {
          @Override
          public void widgetSelected(SelectionEvent e) {
            // The column index comes from the widget data set above, not from the enclosing loop
            // variable.
            int i = (Integer) e.widget.getData();
            set(i, ((Button) e.widget).getSelection());
          }
        });
      }
    }
    container.pack();
    return container;
  }

  /**
   * Bit i of the set's mask drives checkbox i. Bits at or beyond nofColumns, and columns without a
   * checkbox, are ignored.
   */
  private void applySet(ColumnSetVO cset) {
    BitSet bits = cset.getMask();
    for (int i = 0; i < nofColumns; i++) {
      if (check[i] != null) {
        check[i].setSelection(bits.get(i));
      }
    }
  }

  private void set(int col, boolean set) {
    if (check[col] != null) {
      check[col].setSelection(set);
    }
  }

  /**
   * Acts only in setup mode. Every index below nofColumns is written, with a missing checkbox
   * stored as false. The mask is stored before the rename prompt, so cancelling the prompt keeps
   * the old name but still keeps the new columns. The workspace is saved in both cases, and a save
   * error is logged rather than thrown.
   */
  private void saveSet() {
    if (cset != null) {
      BitSet mask = Utils.mask(0L);
      for (int i = 0; i < nofColumns; i++) {
        mask.set(i, check[i] != null && check[i].getSelection());
      }
      cset.setMask(mask);
      InputDialog dialog = new InputDialog(getShell(), "Rename",
              "Give a custom name to this set of columns", cset.getName(), null);
      if (dialog.open() == IDialogConstants.OK_ID) {
        cset.setName(dialog.getValue());
      }
      try {
        WorkspaceHolder.getInstance().save();
      } catch (Exception e) {
        log.error(e.getMessage(), e);
      }
    }
  }

  /**
   * Takes a set index to enter setup mode for that set, or -1 to leave it. saveSet runs first, so
   * any set being edited is stored before the mode changes.
   */
  private void setupMode(int index) {
    saveSet();
    cset = index >= 0 ? defaults.getColumnSet(index) : null;
    // Names are refreshed on all four buttons because saveSet may have renamed one of them.
    for (int i = 0; i < 4; i++) {
      custom[i].setText(defaults.getColumnSet(i).getName());
      custom[i].setData("setup", (index == i));
      FontDescriptor boldDescriptor = FontDescriptor
              .createFrom(custom[i].getFont())
              .setStyle(index == i ? SWT.BOLD : SWT.NONE);
      // A new font is made on every call. It is set on the button before the previous font is
      // disposed, so the button never holds a disposed font.
      Font font = boldDescriptor.createFont(custom[i].getDisplay());
      custom[i].setFont(font);
      if (customFonts[i] != null) {
        customFonts[i].dispose();
      }
      customFonts[i] = font;
      // During setup only the edited button stays enabled, so clicking it is the way out. An index
      // of -1 enables all four.
      custom[i].setEnabled(index == i || index == -1);
      custom[i].redraw();
    }
    // OK and Cancel are blocked while a set is being edited. okButton and cancelButton are
    // assigned in createButtonsForButtonBar during dialog creation, before any mouse event can
    // reach this method.
    okButton.setEnabled(cset == null);
    cancelButton.setEnabled(cset == null);
    label.setText(cset == null
            ? "Quick column selectors (right click to customize):"
            : "Select needed columns and click on this button again to save:");
    if (cset != null) {
      applySet(cset);
    }
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // The id is neither OK nor CANCEL, so the base buttonPressed leaves the dialog open and only
    // the listener below acts.
    Button button = createButton(parent, 256,
            "Use this set as default", false);
    GridData gd = new GridData(SWT.BEGINNING, GridData.CENTER, true, false);
    button.setLayoutData(gd);
    button.setToolTipText("Use this set of columns as default for\n"
            + "whenever new data tables are created");
    button.setImage(ImageHolder.getInstance().getButtonImage("icons/prop_ps.gif"));
    button.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Visibility comes from the current checkboxes, not from the headers passed in. Columns
        // without a checkbox become hidden, and columns at or past nofColumns keep their default
        // state.
        LogHeaderInfoVO[] clone = Columns.makeDefaultHeaders();
        for (int i = 0; i < nofColumns; i++) {
          clone[i].setVisible(false);
          if (check[i] != null) {
            clone[i].setVisible(check[i].getSelection());
          }
        }
        Columns.updateDefaultHeaders(clone);
        MessageDialog.openInformation(getShell(), "Done",
            "This set of columns will be used as default");
      }
    });
    okButton = createButton(parent, OK, IDialogConstants.OK_LABEL, true);
    cancelButton = createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL,
            false);
  }

  @Override
  protected Point getInitialLocation(Point initialSize) {
    // The dialog opens with its top-left corner at the mouse pointer.
    return Display.getCurrent().getCursorLocation();
  }

  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText("Columns");
    newShell.setImage(ImageHolder.getInstance().getImage("icons/columns.gif"));
  }

  class SetupMouseAdapter extends MouseAdapter {
    @Override
    public void mouseDown(MouseEvent e) {
      Button button = (Button) e.getSource();
      button.forceFocus();
      int index = (Integer) button.getData("index");
      // Any non-primary button toggles setup mode: on the button already in setup it leaves with
      // -1, otherwise it enters setup for that set. A primary click during setup leaves setup and
      // so saves the set. Outside setup, a primary click only copies the set's mask into the
      // checkboxes.
      if (e.button > 1) {
        if ((Boolean) button.getData("setup")) {
          index = -1;
        }
        setupMode(index);
      } else {
        if (cset != null) {
          setupMode(-1);
        } else {
          applySet(defaults.getColumnSet(index));
        }
      }
    }
  }

  @Override
  protected void okPressed() {
    // Writes the checkbox states into the caller's header objects in place, with columns lacking a
    // checkbox ending up hidden. Cancel skips this step and leaves the headers unchanged.
    for (int i = 0; i < nofColumns; i++) {
      headers[i].setVisible(false);
      if (check[i] != null) {
        headers[i].setVisible(check[i].getSelection());
      }
    }
    super.okPressed();
  }

  @Override
  public boolean close() {
    // Fonts are released only when the shell actually closed, because a vetoed close leaves the
    // buttons still using them.
    boolean closed = super.close();
    if (closed) {
      for (int i = 0; i < customFonts.length; i++) {
        if (customFonts[i] != null) {
          customFonts[i].dispose();
          customFonts[i] = null;
        }
      }
    }
    return closed;
  }

}
