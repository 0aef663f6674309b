/*
 * Shows one log event from a table in a modal, resizable dialog with read-only fields, and lets
 * the user step to the previous or next row. The dialog reads events straight from the table
 * items' data: createDialogArea builds the fields and shows the row at index, and the two arrow
 * buttons move index, shift the table selection to match and redraw. getDisplayEvent turns each
 * row's data into a LoggingEventVO, which display and displayMDC write into the fields. Images and
 * the message font are tied to their widgets through disposeWith, so they are released when the
 * dialog closes.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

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
import org.eclipse.swt.graphics.Resource;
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

	// Data
	private SimpleDateFormat defaultDateFormat = new SimpleDateFormat( "dd-MMM-yy HH:mm:ss.SSS" );

	/**
	 * Parent widget
	 */
	private Table table;

	/**
	 * Index of event to display
	 */
	private int index;

	/**
	 * For monospaced text display
	 */
	FontRegistry fontRegistry;

	public LogEventBrowseDlg(Table table, int index) {
		super((Shell) null);
		this.table = table;
		this.index = index;
		// Registers a monospaced Courier 8 font under the key "system", later read for the message
		// field.
		fontRegistry = new FontRegistry( Display.getCurrent() );
		fontRegistry.put( "system", new FontData[] { new FontData( "Courier", 8, SWT.NORMAL ) } );
		// No parent shell is passed, so the dialog is top-level; it blocks the application and can
		// be resized and maximised.
		setShellStyle( SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE | SWT.MAX );
	}

	// widgets
	private Text locationInfoField;
	private Text ndcField;
	private Text mdcField;
	private Text threadNameField;
	private Text thrownField;
	private Text messageTextField;
	private Text loggerNameField;
	private Text hostField;
	private Text timeField;
	private Text severityField;

	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea( parent );
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		// Each row is label, field, then a third cell; the third cell holds an arrow button on the
		// first two rows and an empty Label on every other row, which keeps later cells from
		// shifting into the wrong column.
		composite.setLayout( layout );

		// ------------ severity

		Label label = new Label( composite, SWT.NONE );
		label.setLayoutData( new GridData( GridData.END, GridData.CENTER, false, false ) );
		label.setText( "   Severity :   " );

		severityField = new Text( composite, SWT.BORDER );
		severityField.setEditable( false );
		severityField.setLayoutData( new GridData( GridData.FILL, GridData.CENTER, true, false ) );

		// Previous button in severity row

		Button button = new Button( composite, SWT.NONE );
		button.setImage( MainPlugin.getImageDescriptor( "/icons/select_prev.gif" ).createImage() );
		disposeWith( button, button.getImage() );
		button.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(SelectionEvent se) {
				// Moves only when a previous row exists and holds data; e.g. at index 0 the click
				// does nothing.
				if( index > 0 && table.getItem( index - 1 ).getData() != null ) {
					table.deselectAll();
					// Decrements index before selecting, so the selection and the shown event stay
					// on the same row.
					table.select( --index );
					LoggingEventVO vo = getDisplayEvent();
					display( vo );
				}
			}
		} );

		// ----------- date/time

		label = new Label( composite, SWT.NONE );
		label.setLayoutData( new GridData( GridData.END, GridData.CENTER, false, false ) );
		label.setText( "   Date time :   " );

		timeField = new Text( composite, SWT.BORDER );
		timeField.setEditable( false );
		timeField.setLayoutData( new GridData( GridData.FILL, GridData.CENTER, true, false ) );

		// Next button in time row

		button = new Button( composite, SWT.NONE );
		button.setImage( MainPlugin.getImageDescriptor( "/icons/select_next.gif" ).createImage() );
		disposeWith( button, button.getImage() );
		button.addSelectionListener( new SelectionAdapter() {
			public void widgetSelected(SelectionEvent se) {
				// Mirrors the previous button: at the last row, index + 1 equals getItemCount and
				// the click is ignored.
				if( index + 1 < table.getItemCount() && table.getItem( index + 1 ).getData() != null ) {
					table.deselectAll();
					table.select( ++index );
					LoggingEventVO vo = getDisplayEvent();
					display( vo );
				}
			}
		} );

		//	------------ host name
		label = new Label( composite, SWT.NONE );
		label.setLayoutData( new GridData( GridData.END, GridData.CENTER, false, false ) );
		label.setText( "   Host name :   " );

		hostField = new Text( composite, SWT.BORDER );
		hostField.setEditable( false );
		hostField.setLayoutData( new GridData( GridData.FILL, GridData.CENTER, true, false ) );

		new Label( composite, SWT.NONE );
		// -----------logger

		label = new Label( composite, SWT.NONE );
		label.setLayoutData( new GridData( GridData.END, GridData.CENTER, false, false ) );
		label.setText( "   Logger name :   " );

		loggerNameField = new Text( composite, SWT.BORDER );
		loggerNameField.setEditable( false );
		loggerNameField.setLayoutData( new GridData( GridData.FILL, GridData.CENTER, true, false ) );

		new Label( composite, SWT.NONE );

		// ------------thread

		label = new Label( composite, SWT.NONE );
		label.setLayoutData( new GridData( GridData.END, GridData.CENTER, false, false ) );
		label.setText( "   Thread name :   " );

		threadNameField = new Text( composite, SWT.BORDER );
		threadNameField.setEditable( false );
		threadNameField.setLayoutData( new GridData( GridData.FILL, GridData.CENTER, true, false ) );

		new Label( composite, SWT.NONE );

		//  ----------- location

		label = new Label( composite, SWT.NONE );
		label.setLayoutData( new GridData( GridData.END, GridData.CENTER, false, false ) );
		label.setText( "   Location info :   " );

		locationInfoField = new Text( composite, SWT.BORDER );
		locationInfoField.setEditable( false );
		locationInfoField.setLayoutData( new GridData( GridData.FILL, GridData.CENTER, true, false ) );

		new Label( composite, SWT.NONE );

		//  ------------ MDC

		label = new Label( composite, SWT.NONE );
		label.setLayoutData( new GridData( GridData.END, GridData.CENTER, false, false ) );
		label.setText( "   MDC :   " );

		mdcField = new Text( composite, SWT.BORDER );
		mdcField.setEditable( false );
		mdcField.setLayoutData( new GridData( GridData.FILL, GridData.CENTER, true, false ) );

		new Label( composite, SWT.NONE );

		//  --------------- NDC
		label = new Label( composite, SWT.NONE );
		label.setLayoutData( new GridData( GridData.END, GridData.CENTER, false, false ) );
		label.setText( "   NDC :   " );

		ndcField = new Text( composite, SWT.BORDER );
		ndcField.setEditable( false );
		ndcField.setLayoutData( new GridData( GridData.FILL, GridData.CENTER, true, false ) );

		new Label( composite, SWT.NONE );

		//  -----------  message
		label = new Label( composite, SWT.NONE );
		label.setLayoutData( new GridData( GridData.END, GridData.CENTER, false, false ) );
		label.setText( "   Message text :   " );

		messageTextField = new Text( composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI );
		messageTextField.setEditable( false );
		messageTextField.setFont( fontRegistry.get( "system" ) );
		// The font is disposed when the message field is disposed.
		disposeWith( messageTextField, messageTextField.getFont() );
		// Both multi-line fields grab spare space in both directions, so they share any growth
		// when the dialog is resized; 150 is their starting height hint.
		GridData gd = new GridData( GridData.FILL, GridData.FILL, true, true );
		gd.heightHint = 150;
		messageTextField.setLayoutData( gd );

		new Label( composite, SWT.NONE );

		// ------------- thrown
		label = new Label( composite, SWT.NONE );
		label.setLayoutData( new GridData( GridData.END, GridData.CENTER, false, false ) );
		label.setText( "   Thrown info :   " );

		thrownField = new Text( composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI );
		thrownField.setEditable( false );
		gd = new GridData( GridData.FILL, GridData.FILL, true, true );
		gd.heightHint = 150;
		thrownField.setLayoutData( gd );

		new Label( composite, SWT.NONE );

		// Null row data gives a null event, in which case the fields start empty.
		LoggingEventVO vo = getDisplayEvent();
		if( vo != null ) {
			display( vo );
		}
		return composite;
	}

	/**
	 * Display data to screen
	 */
	private void display(LoggingEventVO vo) {
		// Severity and time are always overwritten. The other fields are blanked for null
		// values. Unknown level ints map to log4j's DEBUG default.
		severityField.setText( Level.toLevel( vo.getLoggerLevel() ).toString() );
		// The time stamp is taken as milliseconds since the epoch and formatted with
		// defaultDateFormat.
		timeField.setText( defaultDateFormat.format( new Date( vo.getLoggerTimeStamp() ) ) );
		if( vo.getLoggerName() != null ) {
			loggerNameField.setText( vo.getLoggerName() );
		}
		else {
			loggerNameField.setText( "" );
		}
		if( vo.getHostName() != null ) {
			hostField.setText( vo.getHostName() );
		}
		else {
			hostField.setText( "" );
		}
		if( vo.getLocationInformation() != null ) {
			locationInfoField.setText( vo.getLocationInformation() );
		}
		else {
			locationInfoField.setText( "" );
		}
		if( vo.getThreadName() != null ) {
			threadNameField.setText( vo.getThreadName() );
		}
		else {
			threadNameField.setText( "" );
		}
		if( vo.getMessage() != null ) {
			// The message is an object, shown through its toString.
			messageTextField.setText( vo.getMessage().toString() );
		}
		else {
			messageTextField.setText( "" );
		}
		if( vo.getNdc() != null ) {
			ndcField.setText( vo.getNdc() );
		}
		else {
			ndcField.setText( "" );
		}

		// The properties map must not be null, because displayMDC calls keySet on it.
		displayMDC( vo.getProperties() );

		if( vo.isThrown() ) {
			// The flag, not a null check, decides whether thrown info is shown.
			thrownField.setText( vo.getThrowableInfo() );
		}
		else {
			thrownField.setText( "" );
		}
	}

	/**
	 * Display the MDC
	 */
	private void displayMDC(Map p) {
		// Joins entries as key=value separated by ", " in the map's iteration order; e.g. {user=a,
		// req=7} could show "user=a, req=7". An empty map clears the field. Keys are cast to
		// String, so other key types throw.
		StringBuffer buf = new StringBuffer();
		Set s = p.keySet();
		for( Iterator it = s.iterator(); it.hasNext(); ) {
			String key = (String) it.next();
			if( buf.length() > 0 ) {
				buf.append( ", " );
			}
			buf.append( key + "=" + p.get( key ) );
		}
		mdcField.setText( buf.toString() );
	}

	/**
	 * Suppress any standard buttons
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		// do nothing
	}

	/**
	 * Window size
	 */
	protected Point getInitialSize() {
		// Fixed starting size in pixels, independent of the content.
		return new Point( 600, 500 );
	}

	protected void buttonPressed(int buttonId) {

		// A cancel id returns without reaching Dialog's default handling; any other id goes to
		// super.
		if( buttonId == IDialogConstants.CANCEL_ID ) {
			return;
		}
		super.buttonPressed( buttonId );
	}

	protected void configureShell(Shell shell) {
		// The window icon is released when the shell is disposed.
		shell.setImage( MainPlugin.getImageDescriptor( "icons/level_debug3.gif" ).createImage() );
		disposeWith( shell, shell.getImage() );
		shell.setText( "Event Browser" );
		super.configureShell( shell );
	}

	/**
	 * Release the resource when the control is disposed
	 */
	private static void disposeWith(Control control, final Resource resource) {
		// The resource is captured by the anonymous listener and disposed exactly when the control
		// fires its dispose event.
		control.addDisposeListener( new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				resource.dispose();
			}
		} );
	}

	/**
	 * Get the event to be displayed
	 * 
	 * @return event
	 */
	private LoggingEventVO getDisplayEvent() {
		LoggingEventVO vo;
		// Raw log4j events are wrapped in a new LoggingEventVO on every call; any other data is
		// cast directly, so null data yields null and any other type throws. index must be within
		// the table's item count.
		if( table.getItem( index ).getData() instanceof LoggingEvent ) {
			vo = new LoggingEventVO( (LoggingEvent) table.getItem( index ).getData() );
		}
		else {
			vo = (LoggingEventVO) table.getItem( index ).getData();
		}
		return vo;
	}

}
