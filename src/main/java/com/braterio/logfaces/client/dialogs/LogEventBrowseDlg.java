/*
 * A modal, read-only dialog that shows one logging event from a row of an SWT table and lets the
 * user step to the neighbouring rows. createDialogArea builds a three-column grid of labels,
 * non-editable text fields and two arrow buttons, then fills it from the row at index.
 * getDisplayEvent turns that row's data into a LoggingEventVO, and display writes it into the
 * fields, with displayMDC joining the properties. The prev and next handlers change the shared
 * index and the table selection before re-reading the row, so index tracks both the shown event
 * and the selected row.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

public class LogEventBrowseDlg extends Dialog {

	/**
	 * Used by display to render the event timestamp as day, short month name, two-digit year and
	 * 24-hour time with milliseconds.
	 */
	private SimpleDateFormat defaultDateFormat = new SimpleDateFormat(
	"dd-MMM-yy HH:mm:ss.SSS");

	private Table table;

	/**
	 * Row of table whose event is shown; only the constructor and the prev/next handlers set it.
	 */
	private int index;

	private Text locationInfoField;

	private Text ndcField;

	private Text mdcField;

	private Text threadNameField;

	private Text thrownField;

	private Text loggerNameField;

	private Text severityField;

	private Text hostField;

	private Text domainField;

	private Text timeField;

	private Text messageTextField;

	/**
	 * Holds the "system" Courier 8 font used by the message field; that font is disposed together
	 * with the message field.
	 */
	FontRegistry fontRegistry;

	public LogEventBrowseDlg(Table table, int index) {
		// No parent shell is passed, so the dialog opens without an owner window.
		super((Shell)null);
		this.table = table;
		this.index = index;
		fontRegistry = new FontRegistry(Display.getCurrent());
		fontRegistry.put("system", new FontData[] {
				new FontData("Courier", 8, SWT.NORMAL)});
		// Adds maximize and resize to a closable, titled window that blocks input to the rest of
		// the application while open.
		setShellStyle(SWT.CLOSE | SWT.MAX | SWT.RESIZE | SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
	}

	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		// Each row has a label, a field, and a third cell holding an arrow button or an empty
		// placeholder label; without the placeholders the following labels would shift into the
		// wrong column.
		gridLayout.numColumns = 3;
		container.setLayout(gridLayout);
		Label label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		label.setText("   Severity :   ");
		severityField = new Text(container, SWT.BORDER);
		severityField.setEditable(false);
		severityField.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		Button prev = new Button(container, SWT.NONE);
		prev.setImage(MainPlugin.getImageDescriptor("/icons/select_prev.gif")
		.createImage());
		// createImage allocates an OS image that nothing else frees, so it is disposed along with
		// the button.
		prev.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				((Button) e.widget).getImage().dispose();
			}
		});
		prev.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Moves back only when a previous row exists and carries data; at index 0 the
				// click does nothing. The pre-decrement changes index before select, so the
				// selection and getDisplayEvent both use the new row.
				if (index > 0 && table.getItem(index - 1).getData() != null) {
					table.deselectAll();
					table.select(--index);
					LoggingEventVO vo = getDisplayEvent();
					display(vo);
				}
			}
		});
		label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		label.setText("   Date time :   ");
		timeField = new Text(container, SWT.BORDER);
		timeField.setEditable(false);
		timeField.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		Button next = new Button(container, SWT.NONE);
		next.setImage(MainPlugin.getImageDescriptor("/icons/select_next.gif")
		.createImage());
		next.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				((Button) e.widget).getImage().dispose();
			}
		});
		next.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The row count is checked first because getItem would throw for an index past the
				// last row; rows whose data is null also stop the move.
				if (index + 1 < table.getItemCount() && table.getItem(index + 1).getData() != null) {
					table.deselectAll();
					table.select(++index);
					LoggingEventVO vo = getDisplayEvent();
					display(vo);
				}
			}
		});
		label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		label.setText("   Domain name :   ");
		domainField = new Text(container, SWT.BORDER);
		domainField.setEditable(false);
		domainField.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		// Empty placeholder filling the third column so the next label starts a new row.
		label = new Label(container, SWT.NONE);
		label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		label.setText("   Host name :   ");
		hostField = new Text(container, SWT.BORDER);
		hostField.setEditable(false);
		hostField.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		label = new Label(container, SWT.NONE);
		label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		label.setText("   Logger name :   ");
		loggerNameField = new Text(container, SWT.BORDER);
		loggerNameField.setEditable(false);
		loggerNameField.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		label = new Label(container, SWT.NONE);
		label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		label.setText("   Thread name :   ");
		threadNameField = new Text(container, SWT.BORDER);
		threadNameField.setEditable(false);
		threadNameField.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		label = new Label(container, SWT.NONE);
		label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		label.setText("   Location info :   ");
		locationInfoField = new Text(container, SWT.BORDER);
		locationInfoField.setEditable(false);
		locationInfoField.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		label = new Label(container, SWT.NONE);
		label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		label.setText("   MDC :   ");
		mdcField = new Text(container, SWT.BORDER);
		mdcField.setEditable(false);
		mdcField.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		label = new Label(container, SWT.NONE);
		label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		label.setText("   NDC :   ");
		ndcField = new Text(container, SWT.BORDER);
		ndcField.setEditable(false);
		ndcField.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		label = new Label(container, SWT.NONE);
		label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		label.setText("   Message text :   ");
		messageTextField = new Text(container, SWT.MULTI | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.BORDER);
		messageTextField.setEditable(false);
		messageTextField.setFont(fontRegistry.get("system"));
		// The registry created this font, so it is disposed when the message field goes away.
		messageTextField.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				fontRegistry.get("system").dispose();
			}
		});
		// Filling and grabbing both directions with a 150-pixel height hint lets the message and
		// thrown fields share any extra dialog height.
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.heightHint = 150;
		messageTextField.setLayoutData(gridData);
		label = new Label(container, SWT.NONE);
		label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		label.setText("   Thrown info :   ");
		thrownField = new Text(container, SWT.MULTI | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.BORDER);
		thrownField.setEditable(false);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.heightHint = 150;
		thrownField.setLayoutData(gridData);
		// Placeholder completing the last row of the grid.
		label = new Label(container, SWT.NONE);

		// getDisplayEvent returns null when the row holds no data, and display would throw on a
		// null event, so the first fill is skipped in that case.
		LoggingEventVO vo = getDisplayEvent();
		if (vo != null) {
			display(vo);
		}
		return container;
	}

	private void display(LoggingEventVO vo) {

		// log4j Level.toLevel maps the stored integer level to its name, falling back to DEBUG for
		// an unknown value.
		severityField.setText(Level.toLevel(vo.getLoggerLevel()).toString());
		timeField.setText(defaultDateFormat.format(new Date(vo.getLoggerTimeStamp())));

		// Every field is cleared first so that, when the newly shown event has a null value, text
		// from the previously shown event does not remain.
		hostField.setText("");
		domainField.setText("");
		loggerNameField.setText("");
		locationInfoField.setText("");
		threadNameField.setText("");
		messageTextField.setText("");
		ndcField.setText("");
		thrownField.setText("");

		if (vo.getDomainName() != null) {
			domainField.setText(vo.getDomainName());
		}
		if (vo.getLoggerName() != null) {
			loggerNameField.setText(vo.getLoggerName());
		}
		if (vo.getHostName() != null) {
			hostField.setText(vo.getHostName());
		}
		if (vo.getLocationInformation() != null) {
			locationInfoField.setText(vo.getLocationInformation());
		}
		if (vo.getThreadName() != null) {
			threadNameField.setText(vo.getThreadName());
		}
		if (vo.getMessage() != null) {
			messageTextField.setText(vo.getMessage().toString());
		}
		if (vo.getNdc() != null) {
			ndcField.setText(vo.getNdc());
		}
		// The thrown field is filled only when the event reports a throwable; otherwise it stays
		// empty from the clearing above.
		if (vo.isThrown()) {
			thrownField.setText(vo.getThrowableInfo());
		}
		displayMDC(vo.getProperties());
	}

	/**
	 * Joins the properties as key=value pairs separated by ", ", in the map's key order; for
	 * example keys user and id give "user=bob, id=7". An empty map leaves the field empty, props
	 * must not be null, and every key must be a String or the cast throws.
	 */
	private void displayMDC(Map props) {
		mdcField.setText("");

		StringBuffer buf = new StringBuffer();
		for (Iterator it = props.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			if (buf.length() > 0) buf.append(", ");
			buf.append(key + "=" + props.get(key));
		}
		mdcField.setText(buf.toString());

	}

	/**
	 * Left empty so the button bar gets no OK or Cancel buttons; the dialog is closed from its
	 * title bar.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
	}

	protected Point getInitialSize() {
		return new Point(600, 600);
	}

	/**
	 * A Cancel button id returns without reaching the default handling, so it does not close the
	 * dialog.
	 */
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.CANCEL_ID) {
			return;
		}
		super.buttonPressed(buttonId);
	}

	protected void configureShell(Shell newShell) {
		// The shell icon is likewise created here and disposed when the shell is disposed.
		newShell.setImage(MainPlugin.getImageDescriptor(
		"icons/level_debug3.gif").createImage());
		newShell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				((Shell) e.widget).getImage().dispose();
			}
		});
		newShell.setText("Event Browser");
		super.configureShell(newShell);
	}

	/**
	 * A row may hold either a log4j LoggingEvent, which is wrapped in a new LoggingEventVO on each
	 * call, or a LoggingEventVO, which is returned as it is. A row with null data gives null.
	 */
	private LoggingEventVO getDisplayEvent() {
		if (table.getItem(index).getData() instanceof LoggingEvent) {
			return new LoggingEventVO((LoggingEvent) table.getItem(index).getData());
		} else {
			return (LoggingEventVO) table.getItem(index).getData();
		}
	}
}
