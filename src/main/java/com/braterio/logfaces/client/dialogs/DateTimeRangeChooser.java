/*
 * Lets the user pick a start and an end date-time side by side, each seeded from its own instant
 * in a shared time zone. Two Calendars carry the values: the constructor sets them,
 * createDialogArea copies them into paired SWT date and time widgets, and okPressed copies the
 * widgets back. okPressed also keeps the dialog open while the start is after the end. getTime and
 * getTime2 read the result as epoch milliseconds. setTimeVisible has to be called before open,
 * because the flag is read while the area is built and again by getTime2.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.types.TimeRange;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class DateTimeRangeChooser extends Dialog {
    private String title;
    private DateTime date;
    private DateTime date2;
    private DateTime time;
    private DateTime time2;
    private Calendar calendar;
    private Calendar calendar2;
    private boolean timeVisible = true;

    public DateTimeRangeChooser(Shell shell, TimeRange range) {
    	// Uses range.getTime(true) as the start and range.getTime(false) as the end, in the JVM's
    	// default time zone.
    	this(shell, range.getTime(true), range.getTime(false), TimeZone.getDefault());
    }
    
    public DateTimeRangeChooser(Shell shell, long time, long time2, TimeZone tz) {
        super(shell);
        this.title = "Select time range";
        calendar = Calendar.getInstance();
        calendar.setTimeZone(tz);
        calendar.setTime(new Date(time));
        calendar2 = Calendar.getInstance();
        calendar2.setTimeZone(tz);
        calendar2.setTime(new Date(time2));
        setShellStyle(SWT.CLOSE | SWT.BORDER | SWT.TITLE | SWT.APPLICATION_MODAL);
    }

	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		// Two columns put the start controls on the left and the end controls on the right, filled
		// row by row: labels, then calendars, then time pickers.
		gridLayout.numColumns = 2;
		container.setLayout(gridLayout);

		Label label = new Label(container, SWT.NONE);
		label.setText("Starting date time");
		label = new Label(container, SWT.NONE);
		label.setText("Ending date time");
		date = new DateTime(container, SWT.CALENDAR | SWT.BORDER);
		date2 = new DateTime(container, SWT.CALENDAR | SWT.BORDER);
		time = new DateTime(container, SWT.TIME | SWT.LONG);
		time2 = new DateTime(container, SWT.TIME | SWT.LONG);
		date.setYear(calendar.get(Calendar.YEAR));
		date.setMonth(calendar.get(Calendar.MONTH));
		date.setDay(calendar.get(Calendar.DAY_OF_MONTH));
		date2.setYear(calendar2.get(Calendar.YEAR));
		date2.setMonth(calendar2.get(Calendar.MONTH));
		date2.setDay(calendar2.get(Calendar.DAY_OF_MONTH));
		// Milliseconds are dropped up front, since the time widgets only hold hours, minutes and
		// seconds.
		calendar.set(Calendar.MILLISECOND, 0);
		calendar2.set(Calendar.MILLISECOND, 0);
		// Hidden times mean whole days: both calendars go to midnight, which is what the hidden
		// widgets are loaded with and what okPressed reads back.
		if (!timeVisible) {
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar2.set(Calendar.HOUR_OF_DAY, 0);
			calendar2.set(Calendar.MINUTE, 0);
			calendar2.set(Calendar.SECOND, 0);
		}
		time.setVisible(timeVisible);
		time.setHours(calendar.get(Calendar.HOUR_OF_DAY));
		time.setMinutes(calendar.get(Calendar.MINUTE));
		time.setSeconds(calendar.get(Calendar.SECOND));
		time2.setVisible(timeVisible);
		time2.setHours(calendar2.get(Calendar.HOUR_OF_DAY));
		time2.setMinutes(calendar2.get(Calendar.MINUTE));
		time2.setSeconds(calendar2.get(Calendar.SECOND));
		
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
		calendar.set(Calendar.YEAR, date.getYear());
		calendar.set(Calendar.MONTH, date.getMonth());
		calendar.set(Calendar.DAY_OF_MONTH, date.getDay());
		calendar.set(Calendar.HOUR_OF_DAY, time.getHours());
		calendar.set(Calendar.MINUTE, time.getMinutes());
		calendar.set(Calendar.SECOND, time.getSeconds());
		calendar.set(Calendar.MILLISECOND, 0);
		calendar2.set(Calendar.YEAR, date2.getYear());
		calendar2.set(Calendar.MONTH, date2.getMonth());
		calendar2.set(Calendar.DAY_OF_MONTH, date2.getDay());
		calendar2.set(Calendar.HOUR_OF_DAY, time2.getHours());
		calendar2.set(Calendar.MINUTE, time2.getMinutes());
		calendar2.set(Calendar.SECOND, time2.getSeconds());
		calendar2.set(Calendar.MILLISECOND, 0);
		
		// The check runs after both calendars are updated and uses getTime2, so with times hidden
		// an equal start and end day passes: start at 00:00 on day D is compared against end at
		// 00:00 on D plus 24 hours. On failure the dialog stays open and the widgets keep the
		// user's values.
		if (getTime() > getTime2()) {
			MessageDialog.openError(getShell(), "Incorrect range", "Starting date time must be earler than ending.");
			return;
		}
		super.okPressed();
	}
	
	public void setTimeVisible(boolean value) {
		this.timeVisible = value;
	}
	
	public long getTime() {
		// Start instant. After Cancel it is the constructor's value with milliseconds cleared, and
		// also set to midnight when times are hidden.
		return calendar.getTimeInMillis();
	}
	
	public long getTime2() {
		// Adds one day in milliseconds (24*60*60*1000 = 86,400,000) so a date-only range covers
		// its whole end day; for example, an end day D at midnight becomes midnight of D plus one.
		if (!timeVisible) return calendar2.getTimeInMillis() + 24 * 60 * 60 * 1000l;
		return calendar2.getTimeInMillis();
	}
}
