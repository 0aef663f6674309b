/*
 * Lets the user choose a java.util.TimeZone. First the user clicks one of eight region radio
 * buttons, which fills a table with the zones whose IDs start with that region name. Picking a row
 * stores its TimeZone and enables OK, and refilling the table disables OK again. Each row shows
 * the zone ID, a clock image if the zone is in daylight saving time right now, and its GMT offset
 * with its long display name. After OK the caller reads getSelectedTimeZone.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.utils.TimeZones;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;

/**
 * Time zone selection dialog.
 * 
 *
 */
public class TimeZoneSelectionDialog extends Dialog {

        private String title;

        private TableViewer tableViewer;

        /**
         * Supplies the full list of zones that showTimeZones filters by ID prefix.
         */
        private TimeZones zones = new TimeZones();
        
        /**
         * Set from the highlighted table row; null until one is picked.
         */
        private TimeZone timeZone;
        
        /**
         * Created in createButtonsForButtonBar, which JFace runs after createDialogArea, so the
         * listeners built in createDialogArea can use it only once the dialog is open.
         */
        private Button okButton;
        
        /**
         * Used both to mark daylight-saving rows in the table and as the legend icon under it.
         */
        private Image dstImage;

        public TimeZoneSelectionDialog(Shell shell) {

                super(shell);
                title = "Time zone selector";
                dstImage = ImageHolder.getInstance().getImage("/icons/clock.gif");
                setShellStyle(SWT.CLOSE | SWT.APPLICATION_MODAL | SWT.BORDER | SWT.RESIZE | SWT.TITLE);
        }

        /**
         * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
         */
        protected Control createDialogArea(Composite parent) {

                Composite container = (Composite) super.createDialogArea(parent);
                GridLayout gridLayout = new GridLayout();
                gridLayout.numColumns = 1;
                container.setLayout(gridLayout);
                
                
                Composite topComposite = new Composite(container, SWT.NONE);
                // Four equal-width columns set the eight region buttons out in two rows.
                topComposite.setLayout(new GridLayout(4, true));
                topComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

                // Each name is matched as a prefix of TimeZone IDs; for example, America matches
                // America/Chicago.
                String[] names = new String[] {"America", "Africa", "Asia", "Atlantic", "Australia", "Europe", "Indian", "Pacific" };
                
                for (String name : names) {
                	final Button button = new Button(topComposite, SWT.RADIO);
                	button.setText(name);
                	// No region starts selected, so the table stays empty until the user clicks
                	// one.
                	button.setSelection(false);
                	button.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
                	button.addSelectionListener(new SelectionListener() {
						
						@Override
						public void widgetSelected(SelectionEvent e) {
							// SWT sends a selection event both to the radio button losing
							// selection and to the one gaining it; this check reloads the table
							// only for the newly chosen one.
							if (button.getSelection()) {
								showTimeZones(button.getText());
							}
						}
						
						public void widgetDefaultSelected(SelectionEvent e) {
						}
					});
                }

                tableViewer = new TableViewer(container, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
                tableViewer.setContentProvider(new BaseWorkbenchContentProvider());
  
                final Table table = tableViewer.getTable();
                table.addSelectionListener(new SelectionListener(){
					
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Cleared and disabled first, so a lost selection (index -1) leaves
						// nothing chosen and OK unavailable.
						timeZone = null;
						okButton.setEnabled(false);
						int index = table.getSelectionIndex();
						if (index != -1) {
							// Each row's data is the TimeZone object attached in showTimeZones.
							timeZone = (TimeZone) table.getItem(index).getData();
							okButton.setEnabled(true);
						}
					}
					
					public void widgetDefaultSelected(SelectionEvent e) {
					}
				}); 
                
                
                GridData gd = new GridData();
                gd.horizontalSpan = 4;
                gd.grabExcessHorizontalSpace = true;
                gd.grabExcessVerticalSpace = true;
                gd.horizontalAlignment = GridData.FILL;
                gd.verticalAlignment = GridData.FILL;
                gd.verticalSpan = 1;
                // Preferred table size is 450 by 350 pixels; the grab flags let it grow with the
                // window.
                gd.heightHint = 350;
                gd.widthHint = 450;
                table.setLayoutData(gd);

                TableLayout tableLayout = new TableLayout();
                table.setLayout(tableLayout);
                table.setHeaderVisible(true);
                table.setLinesVisible(true);
                tableLayout.addColumnData(new ColumnPixelData(20, true));
                tableLayout.addColumnData(new ColumnPixelData(20, true));
                tableLayout.addColumnData(new ColumnPixelData(20, true));
                
                // Two columns hold the zone ID and the details; both are packed to their content
                // each time the table is filled.
                TableColumn col = new TableColumn(table, SWT.LEFT, 0);
                col.setText("Time zone");
                col = new TableColumn(table, SWT.LEFT, 1);
                col.setText("Details");
                
                CLabel label = new CLabel(container, SWT.NONE);
                label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 4, 1));
                label.setImage(dstImage);
                label.setText("means that a time zone is currently in daylight savings");
                
                
                return container;
        }

        /**
         * Rebuilds the table with the zones whose ID starts with continent, keeping the order in
         * which TimeZones returns them.
         */
        protected void showTimeZones(String continent) {
        	
        	Table table = tableViewer.getTable();
        	// Removing the previous region's rows also drops any selection among them.
        	table.removeAll();
        	
        	// One instant is used for every daylight-saving check in this fill, so all rows are
        	// judged at the same moment.
        	Date today = new Date();
        	List<TimeZone> list = zones.getTimeZones();
        	for (TimeZone tz : list) {
        		
        		if (!tz.getID().startsWith(continent)) {
        			continue;
        		}
        		
        		TableItem item = new TableItem(table, SWT.NONE);
        		item.setData(tz);
              	int rawOffset = tz.getRawOffset();
            	// Integer division truncates toward zero, so hour keeps the sign while min comes
            	// from the total minutes. For -12600000 ms, hour = -3 and minutes = -210, so min =
            	// 210 % 60 = 30 and the text is GMT-03:30. For 19800000 ms it is GMT+05:30.
            	// rawOffset leaves out daylight saving, while the display name follows whether the
            	// zone is in daylight time now.
            	int hour = rawOffset / (60 * 60 * 1000);
            	int min = Math.abs(rawOffset / (60 * 1000)) % 60;
            	String details = String.format("(GMT%s%02d:%02d) %s", rawOffset >= 0 ? "+" : "-", Math.abs(hour), min,
            			tz.getDisplayName(tz.inDaylightTime(today), TimeZone.LONG));
        		item.setText(0, tz.getID());
        		// The clock image marks zones in daylight saving time at this moment; other rows
        		// get no image.
        		item.setImage(tz.inDaylightTime(today) ? dstImage : null);
        		item.setText(1, details);
        	}
        	
        	TableColumn column = table.getColumn(0);
        	// Columns are packed after the rows exist so their widths fit the new content.
        	column.pack();
        	column = table.getColumn(1);
        	column.pack();
        	
        	// The rows just loaded are unselected, so OK stays disabled until a new row is picked.
        	okButton.setEnabled(false);
        }
        
        public TimeZone getSelectedTimeZone() {
        	// Null if no row was picked.
        	return timeZone;
        }
        
        protected void createButtonsForButtonBar(Composite parent) {

                okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
                // Disabled until a table row is selected.
                okButton.setEnabled(false);
                createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        }

        /**
         * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
         */
        protected void configureShell(Shell newShell) {

                super.configureShell(newShell);
                newShell.setText(title);
        }

        /**
         * @see org.eclipse.jface.dialogs.Dialog#getInitialLocation(org.eclipse.swt.graphics.Point)
         */
        protected Point getInitialLocation(Point initialSize) {

                // Puts the dialog's top-left corner at the mouse pointer.
                return Display.getCurrent().getCursorLocation();
        }

        /**
         * @see org.eclipse.jface.dialogs.Dialog#okPressed()
         */
        protected void okPressed() {

                super.okPressed();
        }
}
