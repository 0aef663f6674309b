/*
 * Lets the user edit per-level event styles in two tables: the left one shows a sample row for
 * each log level, drawn with that level's current image and colors, and the right one lists
 * selectable icons. Selecting rows on the left enables the Foreground and Background buttons,
 * which open a color dialog and write the chosen color into the EventStyle of each selected level;
 * clicking an icon writes that icon into those styles instead. Each level row's data holds its
 * LfsLevel, and styles are looked up by its integer value. Use defaults swaps the styles map for
 * the default one and repopulates, and getStyles returns whichever map is current.
 */
package com.braterio.logfaces.client.widgets;

import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.model.EventStyle;
import com.braterio.logfaces.client.model.EventStyles;
import com.braterio.logfaces.server.log4j.LfsLevel;

import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Lets the user customize colors and icons used for each log level.
 *
 */
public class LevelStylesComposite extends Composite
{
    private Button fgButton;
    private Button bgButton;
    private Button defaultButton;
    private Table table;
    private Table iconsTable;
    /**
     * Keyed by LfsLevel.intLevel(); starts as the map from EventStyles and is replaced by the
     * default map when Use defaults is pressed.
     */
    private Map<Integer, EventStyle> styles;
    private ImageHolder images = ImageHolder.getInstance();

    // =======================================================================
    public LevelStylesComposite(Composite parent, int style)
    {
        super(parent, style);
        styles = EventStyles.getInstance().getStyles();
        
        GridLayout gridLayout = new GridLayout();
        // Four columns: the level table spans three, the icons table one, and the top label all
        // four.
        gridLayout.numColumns = 4;
        setLayout(gridLayout);
        
        Label label = new Label(this, SWT.NONE);
        label.setText("Select line below to customize foreground, background and icons.");
        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 4, 1));

        createTable();
        createIconsTable();
        
        fgButton = new Button(this, SWT.NONE);
        fgButton.setText("Foreground");
        // Both color buttons start disabled and are enabled only through a selection in the level
        // table.
        fgButton.setEnabled(false);
        fgButton.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                TableItem[] items = table.getSelection();
                if(items.length == 0)
                    return;

                ColorDialog dialog = new ColorDialog(getShell());
                RGB color = dialog.open();
                // Cancelling the dialog returns null, which leaves every style untouched.
                if (color == null)
                    return;

                for (TableItem item : items)
                {
                    // Row data is the LfsLevel set in populateTable; its style gets a new Color
                    // from the chosen RGB, and the row is redrawn with that color.
                    LfsLevel level = (LfsLevel) item.getData();
                    EventStyle style = styles.get(level.intLevel());
                    style.setForeground( new Color(null, color) );
                    item.setForeground(style.getForeground());
                }

                // Both tables are deselected and both buttons disabled afterwards, so the next
                // change needs a fresh selection.
                table.deselectAll();
                iconsTable.deselectAll();

                fgButton.setEnabled(false);
                bgButton.setEnabled(false);
            }
        });
        
        bgButton = new Button(this, SWT.NONE);
        bgButton.setText("Background");
        bgButton.setEnabled(false);
        bgButton.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                TableItem[] items = table.getSelection();
                
                if(items.length == 0)
                    return;

                ColorDialog dialog = new ColorDialog(getShell());
                RGB color = dialog.open();
                if (color == null)
                    return;

                for (TableItem item : items)
                {
                    // Same per-row update as the foreground button, applied to the background
                    // color.
                    LfsLevel level = (LfsLevel) item.getData();
                    EventStyle style = styles.get(level.intLevel());
                    style.setBackground( new Color(null, color) );
                    item.setBackground(style.getBackground());
                }

                table.deselectAll();
                iconsTable.deselectAll();
                
                fgButton.setEnabled(false);
                bgButton.setEnabled(false);
            }
        });

        defaultButton = new Button(this, SWT.NONE);
        defaultButton.setText("Use defaults");
        defaultButton.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // Replaces the map instead of editing it, so EventStyle objects changed earlier
                // keep their changes; only the new map is shown and returned by getStyles.
                styles = EventStyles.getInstance().getDefaultStyles();
                populateTable();
                
                // reset buttons
                fgButton.setEnabled(false);
                bgButton.setEnabled(false);
                table.deselectAll();
                iconsTable.deselectAll();
            }
        });

        pack();
    }
    
    // =======================================================================
    private void createTable()
    {
        // MULTI selection lets several levels be styled at once; each handler loops over the whole
        // selection.
        table = new Table(this, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);

        GridData gridData = new GridData (SWT.FILL, SWT.FILL, true, true);
        gridData.grabExcessVerticalSpace = true;
        gridData.horizontalSpan = 3;  // take three columns
        gridData.heightHint = 200;
        table.setLayoutData(gridData);

        table.setLinesVisible(false);
        table.setHeaderVisible(false);
        
        table.addListener (SWT.Selection, new Listener () 
        {
            public void handleEvent (Event e) 
            {
                TableItem[] selection = table.getSelection();
                // The buttons follow the selection: any selected row enables both, none disables
                // both.
                fgButton.setEnabled(selection.length > 0);
                bgButton.setEnabled(selection.length > 0);
            }
        });
        populateTable();
    }
    
    private void populateTable()
    {
        // Rows are rebuilt from scratch on each call, one per level in LfsLevel.toList() order.
        table.removeAll();

        for (LfsLevel level : LfsLevel.toList())
        {
            TableItem item = new TableItem(table, 0);
            EventStyle style = styles.get(level.intLevel());
            // A level with no style still gets a row, but its image, text, colors and data are
            // left unset.
            if(style != null)
            {
                item.setImage(0, style.getImage());
                item.setText(0, "This is how " + level.toString() + " will be displayed");
                item.setBackground(style.getBackground());
                item.setForeground(style.getForeground());
                item.setData(level);
            }
        }
    }
    
    private void createIconsTable()
    {
        // SINGLE selection, so one icon is applied per click.
        iconsTable = new Table(this, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE);
        GridData gridData = new GridData ( SWT.FILL, SWT.FILL, true, true );
        gridData.grabExcessVerticalSpace = true;
        gridData.horizontalSpan = 1;  // take one column
        gridData.heightHint = 280;
        iconsTable.setLayoutData(gridData);
        
        iconsTable.setLinesVisible(false);
        iconsTable.setHeaderVisible(false);

        iconsTable.addListener (SWT.Selection, new Listener () 
        {
            public void handleEvent (Event e) 
            {
                TableItem[] selection = iconsTable.getSelection();
                if(selection.length > 0)
                {
                    TableItem item = selection[0];
                    // The icon row's data is its resource path, set in addCustomImage.
                    String resource = (String) item.getData();
                    updateIcon(resource);
                }
            }
        });

        // The counter labels the rows icon-1 to icon-16 in listing order; paths with and without a
        // leading slash are passed to ImageHolder as written.
        int counter = 1;
        addCustomImage("icons/trace.gif", counter++);
        addCustomImage("icons/level_debug3.gif", counter++);
        addCustomImage("icons/message_info.gif", counter++);
        addCustomImage("icons/task_warning_misc.gif", counter++);
        addCustomImage("icons/message_error.gif", counter++);
        addCustomImage("icons/level_fatal2.gif", counter++);
        addCustomImage("/icons/eclipse3_stop.gif", counter++);
        addCustomImage("icons/eclipse3_help.gif", counter++);
        addCustomImage("icons/exclude.gif", counter++);
        addCustomImage("/icons/custom1.png", counter++);
        addCustomImage("/icons/custom2.png", counter++);
        addCustomImage("/icons/custom3.png", counter++);
        addCustomImage("/icons/custom4.png", counter++);
        addCustomImage("/icons/custom5.png", counter++);
        addCustomImage("/icons/custom6.png", counter++);
        addCustomImage("/icons/custom7.png", counter++);
    }

    private void addCustomImage(String resource, int counter)
    {
        TableItem item = new TableItem(iconsTable, 1);
        item.setImage(images.getImage(resource));
        item.setText("icon-" + counter);
        item.setData(resource);
    }
    
    private void updateIcon(String resource)
    {
        // Icons apply to the current level selection; with none selected, the user gets a prompt
        // and nothing changes.
        TableItem[] items = table.getSelection();
        if(items.length == 0)
        {
            MessageDialog.openInformation(getShell(), "", "Select entry on the left to assign the image");
            return;
        }
        
        for (TableItem item : items)
        {
            LfsLevel level = (LfsLevel) item.getData();
            EventStyle style = styles.get(level.intLevel());
            // Both the resource path and the image loaded from it are stored, so the style's path
            // matches the image it shows.
            style.setImageResource(resource);
            style.setImage(images.getImage(resource));
            item.setImage(style.getImage());
        }
    }
    // =======================================================================
    public Map<Integer, EventStyle> getStyles()
    {
        // Returns the current map field, which is the default map once Use defaults has been
        // pressed.
        return styles;
    }
}
