/*
 * Shows a modal list of checkboxes, one per log table column, each bound to one bit of a BitSet
 * supplied by the caller. The dialog keeps the caller's BitSet itself, not a copy. Each click
 * flips the matching bit at once, so the caller's set follows every toggle as it happens. Pressing
 * OK passes the set to Application.saveDefaultColumns before the dialog closes, and getColumns
 * returns that same object.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.Application;

import java.util.BitSet;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ColumnsDlg extends Dialog {
    /**
     * Bit positions used below: 0 severity, 1 date, 2 time, 3 host, 4 domain, 5 logger, 6 thread,
     * 7 location, 8 thrown, 9 NDC, 10 message. No bit above 10 is read or changed here.
     */
    private BitSet columns;

    public ColumnsDlg(Shell parentShell, BitSet columns) {
        super(parentShell);
        this.columns = columns;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // Replacing the base area's layout with a default one-column grid stacks the checkboxes
        // vertically, with a 10 pixel top margin and a 30 pixel left margin.
        Composite composite = (Composite) super.createDialogArea(parent);
        GridLayout gridLayout = new GridLayout();
        gridLayout.horizontalSpacing = 20;
        gridLayout.marginTop = 10;
        gridLayout.marginLeft = 30;
        composite.setLayout(gridLayout);

        Button severity = new Button(composite, SWT.CHECK);
        severity.setText("Severity");
        // Each box starts from its bit and flips that bit on every selection event, and a checkbox
        // changes state once per click, so box and bit stay in step. For example, if bit 0 is true
        // the box starts checked, and one click unchecks it and leaves bit 0 false.
        severity.setSelection(columns.get(0));
        severity.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                columns.flip(0);
            }
        });

        Button date = new Button(composite, SWT.CHECK);
        date.setText("Date");
        date.setSelection(columns.get(1));
        date.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                columns.flip(1);
            }
        });

        Button time = new Button(composite, SWT.CHECK);
        time.setText("Time");
        time.setSelection(columns.get(2));
        time.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                columns.flip(2);
            }
        });

        // Domain appears above Host on screen but uses bit 4, while Host below uses bit 3, so the
        // order of the boxes does not follow bit order.
        Button domain = new Button(composite, SWT.CHECK);
        domain.setText("Domain");
        domain.setSelection(columns.get(4));
        domain.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                columns.flip(4);
            }
        });

        Button host = new Button(composite, SWT.CHECK);
        host.setText("Host");
        host.setSelection(columns.get(3));
        host.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                columns.flip(3);
            }
        });

        Button logger = new Button(composite, SWT.CHECK);
        logger.setText("Logger");
        logger.setSelection(columns.get(5));
        logger.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                columns.flip(5);
            }
        });

        Button thread = new Button(composite, SWT.CHECK);
        thread.setText("Thread");
        thread.setSelection(columns.get(6));
        thread.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                columns.flip(6);
            }
        });

        Button location = new Button(composite, SWT.CHECK);
        location.setText("Location");
        location.setSelection(columns.get(7));
        location.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                columns.flip(7);
            }
        });

        Button thrown = new Button(composite, SWT.CHECK);
        thrown.setText("Thrown");
        thrown.setSelection(columns.get(8));
        thrown.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                columns.flip(8);
            }
        });

        Button ndc = new Button(composite, SWT.CHECK);
        ndc.setText("NDC");
        ndc.setSelection(columns.get(9));

        ndc.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                columns.flip(9);
            }
        });

        Button message = new Button(composite, SWT.CHECK);
        message.setText("Message");
        message.setSelection(columns.get(10));
        message.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                columns.flip(10);
            }
        });

        return composite;
    }

    /**
     * Returns the exact BitSet passed to the constructor, including every toggle made while the
     * dialog was open.
     */
    public BitSet getColumns() {
        return columns;
    }

    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    protected Point getInitialSize() {
        // Fixed starting size of 264 by 360 pixels, used in place of the size computed from the
        // checkboxes.
        return new Point(264, 360);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Columns");
    }

    @Override
    protected void okPressed() {
        // Saves the current bits before the base class sets the OK return code and closes the
        // dialog. Cancel skips this save, but bits already flipped stay flipped in the caller's
        // set.
        Application.saveDefaultColumns(columns);
        super.okPressed();
    }
}
