/*
 * Modal JFace dialog for editing MDC filter properties as name/value rows. The constructor keeps
 * the caller's map, and createDialogArea shows help text, add/delete/clear buttons and a
 * two-column table seeded from that map. When OK is pressed, okPressed rebuilds a new HashMap from
 * the table rows before the dialog closes. getMdc then returns that new map, or the original map
 * if the dialog was cancelled.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.widgets.EditableTable;
import com.braterio.logfaces.client.widgets.EditableTableColumn;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Allows to edit the MDC filter properties
 * 
 */
public class MdcDlg extends Dialog
{
  /**
   * Assigned in createDialogArea; the button listeners read this field when clicked, after the
   * table exists.
   */
  private EditableTable table;

  /**
   * Holds the caller's map until OK is pressed, when it is replaced by a fresh map; the caller's
   * map is not modified.
   */
  private Map<String, String> mdc;

  private ImageHolder images = ImageHolder.getInstance();

  public MdcDlg(Shell parentShell, Map<String, String> mdc)
  {
    super(parentShell);
    setShellStyle(SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
    this.mdc = mdc;
  }

  public void setRenameAllowed(boolean allowed)
  {

  }

  protected Control createDialogArea(Composite parent)
  {
    Composite composite = new Composite(parent, SWT.NONE);
    GridLayout gridLayout = new GridLayout();
    gridLayout.marginHeight = convertVerticalDLUsToPixels(7);
    gridLayout.marginWidth = convertHorizontalDLUsToPixels(7);
    gridLayout.verticalSpacing = convertVerticalDLUsToPixels(4);
    gridLayout.horizontalSpacing = convertHorizontalDLUsToPixels(4);
    // Four columns: the label and the table span all four, while the three buttons take one cell
    // each on their own row.
    gridLayout.numColumns = 4;
    composite.setLayout(gridLayout);
    GridData data = new GridData(GridData.FILL_BOTH);
    composite.setLayoutData(data);
    Label label = new Label(composite, SWT.WRAP);
    data = new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1);
    label.setLayoutData(data);
    label.setText("MDC filter applies only to logging events which have mapped diagnostic context.\n"
        + "Logging event will be checked if it has at least one MDC matching the filters.\n\n" + "Filter has effect only when at"
        + " least one property specified.\n" + "Partial property names and values are allowed (simple string matching)." +
        "\nEmpty property value corresponds to 'any value'");

    Button b = new Button(composite, SWT.NONE);
    data = new GridData();
    b.setLayoutData(data);
    b.setToolTipText("Add property");
    b.setImage(images.getImage("icons/add.gif"));
    b.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        // Appends a placeholder row and selects it; getItemCount() - 1 is the new row's index,
        // e.g. 3 existing rows give index 3.
        TableItem item = new TableItem(table, SWT.NONE);
        item.setImage(0, images.getImage("icons/prop_ps.gif"));
        item.setText(0, "name");
        item.setText(1, "value");
        table.deselectAll();
        table.select(table.getItemCount() - 1);
      }
    });

    b = new Button(composite, SWT.NONE);
    b.setToolTipText("Delete property");
    data = new GridData();
    b.setLayoutData(data);
    b.setImage(images.getImage("icons/eclipse3_remove.gif"));
    b.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        // The table is created with SWT.MULTI, so every selected row is removed at once.
        table.remove(table.getSelectionIndices());
      }
    });

    b = new Button(composite, SWT.NONE);
    data = new GridData();
    b.setLayoutData(data);
    b.setToolTipText("Delete all properties");
    b.setImage(images.getImage("icons/eclipse3_clear.gif"));
    b.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        table.removeAll();
      }
    });
    // Created after the buttons, so grid order places it on the row below them.
    table = new EditableTable(composite, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1);
    gd.minimumHeight = 200;
    table.setLayoutData(gd);
    // Each column gets 200 pixels, matching the widths set on the columns below.
    TableLayout tableLayout = new TableLayout();
    tableLayout.addColumnData(new ColumnPixelData(200, true));
    tableLayout.addColumnData(new ColumnPixelData(200, true));
    TableColumn col = new TableColumn(table, SWT.LEFT);
    col.setResizable(true);
    col.setWidth(200);
    col.setText("Property name");
    // Only the value column is an EditableTableColumn; the name column is a plain TableColumn.
    col = new EditableTableColumn(table, SWT.LEFT);
    col.setResizable(true);
    col.setWidth(200);
    col.setText("Property value");
    table.setLayout(tableLayout);
    table.setHeaderVisible(true);
    table.setLinesVisible(true);
    // Rows loaded from the map get the lock icon, while rows added with the add button get the
    // property icon; row order follows the map's key iteration order.
    for (String key : mdc.keySet())
    {
      TableItem item = new TableItem(table, SWT.NONE);
      item.setImage(0, images.getImage("icons/lock.gif"));
      item.setText(0, key);
      item.setText(1, mdc.get(key));
    }
    return composite;
  }

  protected void createButtonsForButtonBar(Composite parent)
  {
    // Neither button is the default button, so pressing Enter inside the table does not trigger
    // OK.
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
  }

  protected void configureShell(Shell newShell)
  {
    super.configureShell(newShell);
    newShell.setText("MDC filter");
    newShell.setImage(images.getImage("icons/prop_ps.gif"));
  }

  protected void okPressed()
  {
    // The rows must be read before super.okPressed() closes the dialog and disposes the table.
    TableItem[] items = table.getItems();
    mdc = new HashMap<String, String>();
    for (TableItem item : items)
    {
      // If names repeat, the later row wins: rows "user"="a" and "user"="b" leave user=b in the
      // map.
      mdc.put(item.getText(0), item.getText(1));
    }
    super.okPressed();
  }

  /**
   * Call this after the dialog closes: it returns the rebuilt map after OK, or the constructor's
   * map after Cancel.
   */
  public Map<String, String> getMdc()
  {
    return mdc;
  }
}
