/*
 * Builds a preferences panel where the user selects one or more log levels in a level table and
 * restyles them. The Foreground and Background buttons pick a color through a color dialog, and
 * clicking an entry in the icon table assigns that icon. Each level row keeps its Level object as
 * item data, and its style is found in the styles map by the level's integer value. Edits
 * therefore write straight into the map entries and show on the row at once. The two color buttons
 * are enabled only while level rows are selected. "Use defaults" swaps in the default map and
 * rebuilds the rows, and getStyles returns whichever map is current.
 */
package com.braterio.logfaces.client.prefs;

import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.model.LevelStyle;
import com.braterio.logfaces.client.model.LevelStyles;
import com.braterio.logfaces.server.log4j.LfsLevels;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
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
 * Composite that holds table with levels, table with icons, plus few buttons. 
 */
public class LevelStylesComposite extends Composite {
    
    private Button fgButton;
    private Button bgButton;
    private Button defaultButton;
    
    private Table table;
    private Table iconsTable;
    
    /**
     * Styles keyed by Level.toInt(); starts as the set from LevelStyles and is replaced by the
     * default set on "Use defaults", so edits always go into whichever map this field holds.
     */
    private Map<Integer, LevelStyle> styles;
    
    private ImageHolder images = ImageHolder.getInstance();
    
    /**
     * Constructor.
     * 
     * @param parent parent composite
     * @param style composite style
     */
    public LevelStylesComposite(final Composite parent, final int style) {
        super(parent, style);
        
        // Must be loaded before createTable, because populateTable reads a style for every level
        // row.
        styles = LevelStyles.getInstance().getStyles();
        
        GridLayout gridLayout = new GridLayout();
        // Four columns: the level table spans three and the icon table one, the label spans all
        // four, and the three buttons fill the next row from the left.
        gridLayout.numColumns = 4;
        setLayout(gridLayout);

        Label label = new Label(this, SWT.NONE);
        label.setText("Select line below to customize foreground, background and icons.");
        label.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 4, 1));
        
        createTable();
        createIconsTable();
        
        fgButton = new Button(this, SWT.NONE);
        fgButton.setText("Foreground");
        // Stays disabled until the level table's Selection listener sees at least one selected
        // row.
        fgButton.setEnabled(false);
        fgButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent e) {
                TableItem[] selection = table.getSelection();
                // Nothing to recolor without a selected row, even though the button is normally
                // disabled then.
                if (selection.length == 0) {
                    return;
                }
                
                ColorDialog dlg = new ColorDialog(getShell());
                RGB rgb = dlg.open();
                // ColorDialog.open returns null when the user cancels, so no style changes.
                if (rgb == null) {
                    return;
                }
                
                // Every selected row gets the same color; the row's data is the Level stored by
                // populateTable, and its int value keys the style.
                for (TableItem item : selection) {
                    Level level = (Level) item.getData();
                    LevelStyle style = styles.get(level.toInt());
                    style.setForeground(new Color(null, rgb));
                    
                    // The color is read back from the style so the row shows exactly what the
                    // model now holds.
                    item.setForeground(style.getForeground());
                }
                // Clearing the selection in code does not fire the table's Selection listener, so
                // the buttons are disabled by hand below.
                table.deselectAll();
                iconsTable.deselectAll();
                
                fgButton.setEnabled(false);
                bgButton.setEnabled(false);
            }
        });

        bgButton = new Button(this, SWT.NONE);
        bgButton.setText("Background");
        bgButton.setEnabled(false);
        bgButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent e) {
                TableItem[] selection = table.getSelection();
                if (selection.length == 0) {
                    return;
                }
                
                ColorDialog dlg = new ColorDialog(getShell());
                RGB rgb = dlg.open();
                if (rgb == null) {
                    return;
                }
                
                for (TableItem item : selection) {
                    Level level = (Level) item.getData();
                    LevelStyle style = styles.get(level.toInt());
                    // Same flow as the Foreground handler, writing the background instead.
                    style.setBackground(new Color(null, rgb));
                    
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
        defaultButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent e) {
                // Points the field at the default-style map, so later edits and getStyles use it
                // instead of the map loaded in the constructor.
                styles = LevelStyles.getInstance().getDefaultStyles();
                // Rebuilds every row from the new map; populateTable's removeAll also drops the
                // old selection.
                populateTable();

                fgButton.setEnabled(false);
                bgButton.setEnabled(false);
                
                table.deselectAll();
                iconsTable.deselectAll();
            }
        });

        // Sizes the composite from its children's preferred sizes, including the two tables'
        // height hints.
        pack();
    }

    
    /**
     * Creates and populates table with levels.
     */
    private void createTable() {
        // MULTI lets several levels be restyled in one step; FULL_SELECTION highlights the whole
        // row.
        table = new Table(this, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        gridData.grabExcessVerticalSpace = true;
        gridData.horizontalSpan = 3;
        gridData.heightHint = 200;
        table.setLayoutData(gridData);
        table.setLinesVisible(false);
        table.setHeaderVisible(false);
        table.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                TableItem[] selection = table.getSelection();
                // Keeps both color buttons in step with whether any level row is selected.
                fgButton.setEnabled(selection.length > 0);
                bgButton.setEnabled(selection.length > 0); 
            }
        });

        populateTable();
    }

    /**
     * Fills table with levels and styles.
     */
    private void populateTable() {
        // Clears old rows so the method can run again from "Use defaults" without duplicating
        // levels.
        table.removeAll();
        // Row order follows LfsLevels.toList(); each listed level needs an entry in styles under
        // its int value, since the style is dereferenced right away.
        List<Level> levels = LfsLevels.toList();
        for (Level level : levels) {
            TableItem item = new TableItem(table, SWT.NONE);
            LevelStyle style = styles.get(level.toInt());
            item.setImage(0, style.getImage());
            item.setText(0, "This is how " + level.toString() + " will be displayed");
            item.setBackground(style.getBackground());
            item.setForeground(style.getForeground());
            // Lets the button handlers and updateIcon map a row back to its Level and style.
            item.setData(level);
        }
    }

    /**
     * Creates and fills table with standard set of icons.
     */
    private void createIconsTable() {
        // SINGLE selection, so exactly one icon is applied per click.
        iconsTable = new Table(this, SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        gridData.grabExcessVerticalSpace = true;
        gridData.horizontalSpan = 1;
        gridData.heightHint = 280;
        iconsTable.setLayoutData(gridData);
        iconsTable.setLinesVisible(false);
        iconsTable.setHeaderVisible(false);
        iconsTable.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                TableItem[] selection = iconsTable.getSelection();
                if (selection.length > 0) {
                    // The item's data is the resource path stored by addCustomImage.
                    updateIcon((String) selection[0].getData());
                }
            }
        });

        // Numbers the labels in order: the first icon reads "icon-1" and the sixteenth "icon-16".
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

    
    /**
     * Adds image to table.
     * 
     * @param resource resource location
     * @param counter image reference number
     */
    private void addCustomImage(final String resource, final int counter) {
        TableItem item = new TableItem(iconsTable, 1);
        item.setImage(images.getImage(resource));
        item.setText("icon-" + counter); //$NON-NLS-1$
        // The path is kept as data so updateIcon can store it on the style and load the image from
        // it.
        item.setData(resource);
    }

    
    /**
     * Updates selected icon image based on given {@code resource} string.
     * 
     * @param resource new icon resource
     */
    private void updateIcon(final String resource) {
        // Icons apply to the level rows selected on the left; with none selected the user is told
        // and nothing changes.
        TableItem[] selection = table.getSelection();
        if (selection.length == 0) {
            MessageDialog.openInformation(getShell(), "", "Select entry on the left to assign the image");
            return;
        }
        
        for (TableItem item : selection) {
            Level level = (Level) item.getData();
            LevelStyle style = styles.get(level.toInt());
            // Both the resource path and the loaded image are set on the style, so either one can
            // be read from it later.
            style.setImageResource(resource);
            style.setImage(images.getImage(resource));
            item.setImage(style.getImage());
        }
    }

    /**
     * Returns currently displayed styles.
     * 
     * @return styles converted from customized
     */
    public Map<Integer, LevelStyle> getStyles() {
        // Returns the live map, reflecting all edits and any switch to defaults.
        return styles;
    }
}
