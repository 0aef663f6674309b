/*
 * Lets the user pick one calendar day and, optionally, an hour and minute, starting from a given
 * instant in a given time zone. A Calendar set in the constructor feeds the SWT date and time
 * widgets in createDialogArea and receives their values back in okPressed. getTime then reads that
 * Calendar as epoch milliseconds. setTimeVisible must be called before open to have any effect,
 * since the flag is only read while the dialog area is built.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.types.TimeRange;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class DateTimeChooser extends Dialog {
    private String title;
    private DateTime date;
    private DateTime time;
    private Calendar calendar;
    private boolean timeVisible = true;
    /**
     * Uses the same time zone as the calendar, so the logged selection matches what the widgets
     * showed.
     */
    private final SimpleDateFormat dtf = new SimpleDateFormat("dd MMMMM HH:mm");
    
    public DateTimeChooser(Shell shell, TimeRange range) {
    	// Starts from range.getTime(true), in the JVM's default time zone.
    	this(shell, range.getTime(true), TimeZone.getDefault());
    }
    
    public DateTimeChooser(Shell shell, long time, TimeZone tz) {
        super(shell);
        this.title = "Select date and time";
        calendar = Calendar.getInstance();
        calendar.setTimeZone(tz);
        calendar.setTime(new Date(time));
		dtf.setTimeZone(tz);
        setShellStyle(SWT.CLOSE | SWT.BORDER | SWT.TITLE | SWT.APPLICATION_MODAL);
    }

	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		container.setLayout(gridLayout);

		date = new DateTime(container, SWT.CALENDAR | SWT.BORDER);
		time = new DateTime(container, SWT.TIME | SWT.SHORT);
		// Calendar.MONTH and SWT DateTime months both count from zero, so the values are copied
		// across without adjustment.
		date.setYear(calendar.get(Calendar.YEAR));
		date.setMonth(calendar.get(Calendar.MONTH));
		date.setDay(calendar.get(Calendar.DAY_OF_MONTH));
		// With the time hidden, the calendar is moved to midnight first. The hidden time widget is
		// therefore loaded with 00:00, okPressed reads midnight back, and getTime after Cancel
		// also returns midnight.
		if (!timeVisible) {
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
		}
		time.setVisible(timeVisible);
		time.setHours(calendar.get(Calendar.HOUR_OF_DAY));
		time.setMinutes(calendar.get(Calendar.MINUTE));
		time.setSeconds(13);
		return container;
	}

	/**
	 * Creates the buttons for OK and Cancel
	 * 
	 * @param parent Composite
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Sets the dialog's location
	 * 
	 * @param initialSize Point
	 * @return Point
	 */
	protected Point getInitialLocation(Point initialSize) {
		return Display.getCurrent().getCursorLocation();
	}

	 /**
     * Configures the shell of the dialog
     * 
     * @param newShell Shell
     */
    protected void configureShell(Shell newShell) {
    	super.configureShell(newShell);
    	newShell.setText(title);
    	newShell.setImage(ImageHolder.getInstance().getImage("icons/lf16.png"));
    }

	protected void okPressed() {
		// Seconds and milliseconds are not read from the widgets, so they keep whatever the
		// calendar already held.
		calendar.set(Calendar.YEAR, date.getYear());
		calendar.set(Calendar.MONTH, date.getMonth());
		calendar.set(Calendar.DAY_OF_MONTH, date.getDay());
		calendar.set(Calendar.HOUR_OF_DAY, time.getHours());
		calendar.set(Calendar.MINUTE, time.getMinutes());
		System.out.println("Calendar date selected " + dtf.format(new Date(calendar.getTimeInMillis())));
		super.okPressed();
	}
	
	public void setTimeVisible(boolean value) {
		this.timeVisible = value;
	}
	
	/**
	 * After Cancel this is the constructor's instant, changed only as createDialogArea changed it;
	 * after OK it is the chosen date and time.
	 */
	public long getTime() {
		return calendar.getTimeInMillis();
	}
}
