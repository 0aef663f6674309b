/*
 * Modal dialog that lets the user pick a date and a time of day, starting from a millisecond
 * timestamp shown in a given time zone. The constructor loads the timestamp into a Calendar,
 * createDialogArea seeds a calendar widget and a time widget from it, and okPressed writes the
 * picked fields back. Only year, month, day, hour and minute are replaced, so seconds and
 * milliseconds carry over from the starting value. getTime returns the calendar's instant, which
 * is the untouched starting value if the user cancels.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.MainPlugin;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * Date/time chooser dialog
 *
 */
public class DateTimeChooser extends Dialog {

    private String title = "Select date and time";

    private Point initialLocation;
    private DateTime date;
    private DateTime time;
    private Calendar calendar;

    /**
     * One formatter is shared by every instance, and each constructor sets its zone, so it formats
     * in the zone of the most recently built chooser.
     */
    private static final SimpleDateFormat dtf = new SimpleDateFormat("dd MMMMM HH:mm");

    public DateTimeChooser(IWorkbenchPartSite parentWindow, long millis, TimeZone zone, Point initialLocation) {
        super(parentWindow.getShell());
        this.initialLocation = initialLocation;
        calendar = Calendar.getInstance();
        calendar.setTimeZone(zone);
        calendar.setTime(new Date(millis));
        dtf.setTimeZone(zone);
        // Title bar and border only, and application-modal, so the user must close the chooser
        // before using other windows.
        setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    }


    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        composite.setLayout(gridLayout);
        date = new DateTime(composite, SWT.CALENDAR | SWT.BORDER);
        time = new DateTime(composite, SWT.TIME | SWT.SHORT);
        date.setYear(calendar.get(Calendar.YEAR));
        // SWT DateTime months are zero-based like Calendar.MONTH, so the value is passed through
        // unchanged, with January as 0.
        date.setMonth(calendar.get(Calendar.MONTH));
        date.setDay(calendar.get(Calendar.DAY_OF_MONTH));
        time.setHours(calendar.get(Calendar.HOUR_OF_DAY));
        time.setMinutes(calendar.get(Calendar.MINUTE));
        return composite;
    }

    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(title);
        // A new icon image is created for each shell and disposed by the listener when the shell
        // goes away.
        final Image image = MainPlugin.getImageDescriptor("icons/lf-16x16.gif").createImage();
        shell.setImage(image);
        shell.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                image.dispose();
            }
        });
    }

    protected Point getInitialLocation(Point initialSize) {
        // Places the dialog at the point the caller gave and ignores the computed initial size.
        return initialLocation;
    }

    @Override
    protected void okPressed() {
        // Example: a start of 10:15:42.500 with 11:00 picked gives 11:00:42.500, because seconds
        // and milliseconds are never set here.
        calendar.set(Calendar.YEAR, date.getYear());
        calendar.set(Calendar.MONTH, date.getMonth());
        calendar.set(Calendar.DAY_OF_MONTH, date.getDay());
        calendar.set(Calendar.HOUR_OF_DAY, time.getHours());
        calendar.set(Calendar.MINUTE, time.getMinutes());
        // Prints the picked value to standard output, formatted as day, month name, hours and
        // minutes.
        System.out.println("Calendar date selected " + dtf.format(new Date(calendar.getTimeInMillis())));
        super.okPressed();
    }

    public long getTime() {
        return calendar.getTimeInMillis();
    }
}
