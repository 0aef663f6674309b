/*
 * Builds an editable table of include and exclude log filters for one perspective, with a toolbar
 * row for adding, removing and clearing filters, a severity-threshold checkbox, and buttons that
 * open MDC and ignore-list dialogs. Every edit goes to two places: the FilterModel, which notifies
 * the content provider so the table rows change, and the perspective settings, which hold the
 * stored filters. Cell edits flow through FilterCellModifier, which maps a column property back to
 * a column index, reads the cell editor's value and updates the filter before asking the model to
 * announce the update. The model must exist before initGUI runs because the viewer's input is set
 * there, and setSettings swaps in a fresh model and re-inputs the viewer.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.model.FilterModel;
import com.braterio.logfaces.client.model.FilterModelListener;
import com.braterio.logfaces.client.model.PerspectiveVO;
import com.braterio.logfaces.client.model.RepositoryModel;
import com.braterio.logfaces.server.vo.FilterEntryVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Manages the logFaces filters of a perspective: include and exclude filters
 * shown in an editable table, plus the MDC filter and the ignore list.
 */
public class FiltersComposite extends Composite {
    private Table table;
    private TableViewer tableViewer;

    /**
     * Holds the filters shown in the table; it is replaced whenever setSettings is called, and the
     * viewer is re-inputted to follow it.
     */
    private FilterModel model;
    /**
     * May be null until setSettings is called; most toolbar actions return early while it is null.
     */
    private PerspectiveVO perspective;
    private Image incuderImage;
    private Image excluderImage;
    /**
     * Indexed by the COL_* constants, so editors[COL_HOST] is the host combo; FilterCellModifier
     * reads the live controls of these editors to get typed text.
     */
    private CellEditor[] editors;

    private RepositoryModel repo = RepositoryModel.getInstance();
    private ImageHolder images = ImageHolder.getInstance();

    /**
     * Toolbar buttons.
     */
    private Button addIncluderButton;
    private Button addExcluderButton;
    private Button deleteButton;
    private Button clearButton;
    private Button severityButton;
    private Button mdcButton;
    private Button ignoreButton;
    
    /**
     * Used as the viewer's column properties; the cell modifier turns a property back into an
     * index with indexOf, so position 3 must stay "Domains" to match COL_DOMAIN and so on.
     */
    private String[] columnNames = new String[] {
        // Do not change order here.
        "Filter", // 0
        "Severity", // 1
        "Only thrown", // 2
        "Domains", // 3
        "Loggers", // 4
        "Host", // 5
        "Match message" // 6
    };

    
    // Values here must match with thresholds in Log4J 
    private String[] severityNames = 
        new String[]{"TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL", "OFF"};
        
    //
    // Table coulumn ids
    //
    
    private static final int COL_TYPE = 0;
    private static final int COL_SEV = 1;
    private static final int COL_THROWN = 2;
    private static final int COL_DOMAIN = 3;
    private static final int COL_LOGGER = 4;
    private static final int COL_HOST = 5;
    private static final int COL_TEXT = 6;
    
    /**
     * Construct a new FiltersComposite instance.
     * @param parent A parent composite, like Tab item.
     * @param input Current perspective's settings or <b>null</b> 
     * (remember to set it using {@link #setSettings(PerspectiveVO)} later)
     */
    public FiltersComposite(Composite parent, PerspectiveVO input) {
        // Images are loaded and the model is filled before initGUI, because initGUI hands the
        // model to the viewer as its input.
        super(parent, parent.getStyle());
        this.perspective = input;
        this.incuderImage = images.getImage("icons/include.gif");
        this.excluderImage = images.getImage("icons/exclude.gif");
        this.model = new FilterModel();
        if (perspective != null) {
            // Grab include-filters from perspective settings
            model.addFilters(perspective.getSettings().getFilters(true));
            
            // Grab exclude-filters from perspective settings
            model.addFilters(perspective.getSettings().getFilters(false));
        }
        initGUI();
    }

    /**
     * Set perspective's settings.
     * @param settings 
     */
    public void setSettings(PerspectiveVO settings) {
        // The new model is built before the viewer's input changes, so inputChanged in the content
        // provider moves the listener from the old model to this one.
        this.perspective = settings;
        this.model = new FilterModel();
        if (perspective != null) {
            // Grab include-filters from perspective settings
            this.model.addFilters(perspective.getSettings().getFilters(true));
            
            // Grab exclude-filters from perspective settings
            this.model.addFilters(perspective.getSettings().getFilters(false));
            
            // Show the severity button
            severityButton.setVisible(true);
            // The checkbox shows the inverse of the stored flag: checked means severities act as
            // thresholds, so useExactSeverity is false.
            severityButton.setSelection(!settings.getSettings().isUseExactSeverity());
            // Show the ignore button, enabled only while the ignore list has entries
            ignoreButton.setVisible(true);
            ignoreButton.setEnabled(perspective.getSettings().getIgnoreList().size() > 0);
        }
        // Setting the input reloads all rows from the new model through getElements; with a null
        // perspective the table shows an empty model.
        this.tableViewer.setInput(model);
    }

    /**
     * Shows or hides the table and all seven toolbar buttons together.
     */
    public void makeVisible(boolean show) {
        this.tableViewer.getControl().setVisible(show);
        this.addIncluderButton.setVisible(show);
        this.addExcluderButton.setVisible(show);
        this.deleteButton.setVisible(show);
        this.clearButton.setVisible(show);
        this.severityButton.setVisible(show);
        this.mdcButton.setVisible(show);
        this.ignoreButton.setVisible(show);
    }
    
    private void initGUI() {
        Composite container = this;
        GridLayout gridLayout = new GridLayout();
        // Seven grid columns give each toolbar button one cell in a single row; the table below
        // spans all seven.
        gridLayout.numColumns = 7;
        container.setLayout(gridLayout);

        // -- BUTTONS

        // Add include filter
        this.addIncluderButton = new Button(container, SWT.NONE);
        this.addIncluderButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, false, 1, 1));
        this.addIncluderButton.setToolTipText("Add INCLUDE filter");
        this.addIncluderButton.setImage(images.getImage("icons/include.gif"));
        this.addIncluderButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (perspective == null) {
                    return;
                }
                // A new include filter matches every domain, logger and host and starts at TRACE,
                // so it lets everything through until narrowed.
                FilterEntryVO filter = new FilterEntryVO();
                filter.setApplication("*");
                filter.setLogger("*");
                filter.setHosts("*");
                filter.setExcluder(false);
                filter.setSeverity(Level.TRACE_INT);
                // Adding to the model fires filterAdded, which adds the table row; the settings
                // call stores the same object so later cell edits change both.
                model.addFilter(filter);
                perspective.getSettings().setFilter(filter);
            }
        });
        
        // Add exclude filter
        this.addExcluderButton = new Button(container, SWT.NONE);
        this.addExcluderButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, false, 1, 1));
        this.addExcluderButton.setToolTipText("Add EXCLUDE filter");
        this.addExcluderButton.setImage(images.getImage("icons/exclude.gif"));
        this.addExcluderButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (perspective == null) {
                    return;
                }
                // A new exclude filter also matches everything by wildcard but starts at WARN.
                FilterEntryVO filter = new FilterEntryVO();
                filter.setApplication("*");
                filter.setLogger("*");
                filter.setHosts("*");
                filter.setExcluder(true);
                filter.setSeverity(Level.WARN_INT);
                model.addFilter(filter);
                perspective.getSettings().setFilter(filter);
            }
        });

        // Delete filter
        this.deleteButton = new Button(container, SWT.NONE);
        this.deleteButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, false, 1, 1));
        this.deleteButton.setToolTipText("Remove selected filter");
        this.deleteButton.setImage(images.getImage("icons/close.gif"));
        this.deleteButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (perspective == null) {
                    return;
                }
                // The table is single-selection, so only the one selected row is removed; with
                // nothing selected the length is zero and nothing happens.
                TableItem[] selected = table.getSelection();
                if (selected != null && selected.length == 1) {
                    FilterEntryVO filter = (FilterEntryVO) selected[0].getData();
                    model.removeFilter(filter);
                    perspective.getSettings().removeFilter(filter);
                }
            }
        });
        
        // Remove all filters
        this.clearButton = new Button(container, SWT.NONE);
        this.clearButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, false, 1, 1));
        this.clearButton.setToolTipText("Remove all filters");
        this.clearButton.setImage(images.getImage("icons/eclipse3_clear.gif"));
        this.clearButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (perspective == null) {
                    return;
                }
                // Clearing the model fires cleared, which removes every table row, while the
                // settings lose all their filters too.
                model.clear();
                perspective.getSettings().removeAllFilters();
            }
        });
        
        // Toggle severity setting
        this.severityButton = new Button(container, SWT.CHECK);
        // This checkbox alone grabs spare horizontal space, pushing it and the two buttons after
        // it to the right end of the row.
        this.severityButton.setLayoutData(new GridData(GridData.END, SWT.FILL, true, false, 1, 1));
        this.severityButton.setText("Use severities as thresholds");
        if (perspective != null) {
            this.severityButton.setSelection(!perspective.getSettings().isUseExactSeverity());
        }
        else {
            // Perspective may not exists, hide button for now 
            this.severityButton.setVisible(false);
        }
        // Writes the inverted checkbox state back, so checked gives useExactSeverity false.
        this.severityButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                perspective.getSettings().setUseExactSeverity(
                        !severityButton.getSelection());
            }
        });
        
        // MDC
        this.mdcButton = new Button(container, SWT.NONE);
        this.mdcButton.setLayoutData(new GridData(GridData.END, SWT.FILL, false, false, 1, 1));
        this.mdcButton.setText("MDC");
        this.mdcButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (perspective == null) {
                    return;
                }
                // The dialog works on a sorted copy of the MDC map, and the settings are only
                // replaced with the dialog's result when it closes with OK.
                Map<String, String> mdc = new TreeMap<String, String>();
                mdc.putAll(perspective.getSettings().getMdc());
                MappedMdcDlg dlg = new MappedMdcDlg(
                        getParent().getShell(), mdc);
                dlg.open();
                if (dlg.getReturnCode() != Window.OK) {
                    return;
                }
                perspective.getSettings().setMdc(dlg.getMdc());
            }
        });
        
        // Ignore filter
        this.ignoreButton = new Button(container, SWT.NONE);
        this.ignoreButton.setLayoutData(new GridData(GridData.END, SWT.FILL, false, false, 1, 1));
        this.ignoreButton.setText("Ignore list");
        // Starts disabled and is enabled only while the ignore list has at least one entry.
        this.ignoreButton.setEnabled(false);
        if (perspective != null) {
            this.ignoreButton.setEnabled(
                perspective.getSettings().getIgnoreList().size() > 0);
        }
        else {
            // Perspective may not exists, hide button for now 
            this.ignoreButton.setVisible(false);
        }
        final Shell shell = container.getShell();
        // The dialog is given the settings object itself; after OK the button's enabled state is
        // recomputed, so it turns disabled once the list is emptied.
        this.ignoreButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                IgnoreListDialog dlg = new IgnoreListDialog(
                        shell, perspective.getSettings());
                if (dlg.open() != Window.OK) {
                    return;
                }
                ignoreButton.setEnabled(perspective.getSettings().getIgnoreList().size() > 0);
            }
        });
        


        // -- TABLE
        createTable(container);
        createTableViewer();
        tableViewer.setContentProvider(new FilterContentProvider());
        tableViewer.setLabelProvider(new FilterLabelProvider());
        tableViewer.setInput(model);

        // Packs the Filter, Severity, Only thrown, Domains and Loggers columns to their content;
        // the Host and regex columns keep their set widths.
        for (int i = COL_TYPE; i < COL_HOST; i++) {
            table.getColumn(i).pack();
        }
    }

    private void createTable(Composite parent) {
        // SINGLE selection is what lets the delete button work on exactly one row.
        int style = SWT.SINGLE | SWT.FULL_SELECTION | SWT.HIDE_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL;
        table = new Table(parent, style);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        gridData.grabExcessVerticalSpace = true;
        // Spans the seven grid columns used by the toolbar so the table takes the full width
        // beneath it.
        gridData.horizontalSpan = 7;
        gridData.heightHint = 200;
        gridData.widthHint = 600;
        table.setLayoutData(gridData);
        table.setLinesVisible(true);
        table.setHeaderVisible(true);

        // Filter type column
        TableColumn column = new TableColumn(table, SWT.CENTER, COL_TYPE);
        column.setText("Filter");
        column.setWidth(20);
        column.setResizable(false);

        // Severity column
        column = new TableColumn(table, SWT.LEFT, COL_SEV);
        column.setText("Severity level");
        column.setWidth(100);
        column.setResizable(false);

        // Only thrown column
        column = new TableColumn(table, SWT.LEFT, COL_THROWN);
        column.setText("Only thrown");
        column.setWidth(60);
        column.setResizable(false);

        // Domains column
        column = new TableColumn(table, SWT.LEFT, COL_DOMAIN);
        column.setText("Domains");
        column.setWidth(150);

        // Loggers column
        column = new TableColumn(table, SWT.LEFT, COL_LOGGER);
        column.setText("Loggers");
        column.setWidth(150);

        // Host column
        column = new TableColumn(table, SWT.CENTER, COL_HOST);
        column.setText("Host");
        column.setWidth(150);

        // Regex column
        column = new TableColumn(table, SWT.CENTER, COL_TEXT);
        column.setText("Message regex");
        column.setWidth(150);
    }

    private void createTableViewer() {
        tableViewer = new TableViewer(table);
        // Hash lookup lets add, remove and update find a filter's row by the object itself.
        tableViewer.setUseHashlookup(true);
        tableViewer.setColumnProperties(columnNames);

        // One editor per column, placed at the COL_* index that matches the column properties.
        editors = new CellEditor[columnNames.length];
        
        // First column is the filter type(exclude/include)
        editors[COL_TYPE] = new CheckboxCellEditor(table);

        // Second column is the severity (text)
        editors[COL_SEV] = new ComboBoxCellEditor(table, severityNames, SWT.READ_ONLY);
        
        // Third column is the only thrown flag
        editors[COL_THROWN] = new CheckboxCellEditor(table);
        ((CCombo) editors[COL_SEV].getControl()).setVisibleItemCount(8);

        // Fourth column is domain names combo box
        editors[COL_DOMAIN] = new ComboBoxCellEditor(table, repo.getDomainNames());
        ((CCombo) editors[COL_DOMAIN].getControl()).setVisibleItemCount(10);

        // Fifth column is logger combo box
        editors[COL_LOGGER] = new ComboBoxCellEditor(table, repo.getLoggerNames());
        ((CCombo) editors[COL_LOGGER].getControl()).setVisibleItemCount(20);
        
        // Sixth column is hosts combo box
        List<String> hosts = new ArrayList<String>();
        // The host choices always begin with the wildcard, so index 0 means any host; the
        // repository's hosts follow.
        hosts.add("*");
        hosts.addAll(Arrays.asList(repo.getHosts()));
        editors[COL_HOST] = new ComboBoxCellEditor(table,
            hosts.toArray(new String[hosts.size()]), SWT.READ_ONLY);
        ((CCombo) editors[COL_HOST].getControl()).setVisibleItemCount(10);
        
        // Seventh column is text editor for filters text
        TextCellEditor textEditor = new TextCellEditor(table);
        ((Text) textEditor.getControl()).setTextLimit(60);
        editors[COL_TEXT] = textEditor;

        // Assign the cell editors to the viewer
        tableViewer.setCellEditors(editors);
        tableViewer.setCellModifier(new FilterCellModifier());
    }
    
    /**
     * Returns the column properties as a list so callers can map a property name to its COL_*
     * index with indexOf.
     */
    public List getColumnNames() {
        return Arrays.asList(columnNames);
    }
    
    /**
     * Returns the position of match in input, or 0 when it is absent; for example "WARN" in
     * severityNames gives 3, while an unknown name gives 0, which selects TRACE or the first combo
     * item.
     */
    protected Integer getListIndex(String[] input, String match) {
        List<String> names = Arrays.asList(input);
        int result = names.indexOf(match);
        return (result == -1) ? new Integer(0) : new Integer(result);
    }
    
    /**
     * Reads and writes filter entries for the table's cell editors.
     */
    class FilterCellModifier implements ICellModifier {

        /**
         * Every column of every row is editable.
         */
        public boolean canModify(Object element, String property) {
            return true;
        }

        /**
         * Produces the value each cell editor expects: a Boolean for checkboxes, an Integer index
         * for combo boxes and a String for the text editor.
         */
        public Object getValue(Object element, String property) {
            FilterEntryVO filter = (FilterEntryVO) element;
            Object result = null;
            int columnIndex = getColumnNames().indexOf(property);
            switch (columnIndex) {
            
            case COL_TYPE:
                // The checkbox value is not used to decide the new state, since modify toggles the
                // stored flag instead.
                result = new Boolean(true);
                break;
                
            case COL_SEV:
                result = getListIndex(severityNames, 
                        filter.getSeverityStr());
                break;

            case COL_THROWN:
                result = new Boolean(true);
                break;
                
            case COL_DOMAIN:
                result = getListIndex(repo.getDomainNames(), 
                    filter.getApplication());
                break;
                
            case COL_LOGGER:
                result = getListIndex(repo.getLoggerNames(),
                    filter.getLogger());
                break;

            case COL_HOST: 
                // Looks up the whole hosts CSV among the host combo items; a value such as "a,b"
                // that is not an item falls back to index 0, the wildcard.
                result = getListIndex(((ComboBoxCellEditor) editors[COL_HOST]).getItems(),
                        filter.getHostsCsv());
                break;
                
            case COL_TEXT: 
                // A null regex is shown to the text editor as an empty string.
                result = (filter.getRegex() == null) ? "" 
                    : filter.getRegex();
                break;

            default:
                break;
            }

            return result;
        }

        /**
         * The viewer hands over the table item rather than the filter, so the filter is taken from
         * the item's data.
         */
        public void modify(Object element, String property, Object value) {
            int columnIndex = getColumnNames().indexOf(property);
            TableItem item = (TableItem) element;
            FilterEntryVO filter = (FilterEntryVO) item.getData();

            switch (columnIndex) {
            case COL_TYPE:
                // The checkbox value is ignored; each commit flips the filter between include and
                // exclude.
                filter.setExcluder(!filter.isExcluder());
                break;
                
            case COL_SEV:
                // Combo box pass back the index
                filter.setSeverity(Level.toLevel(
                    severityNames[((Integer)value).intValue()]).toInt());
                break;
                
            case COL_THROWN:
                // Toggle the flag
                filter.setThrown(!filter.isThrown());
                break;

            case COL_DOMAIN: 
                // Take the text shown in the combo box
                String text = ((CCombo) editors[COL_DOMAIN].getControl()).getText();
                filter.setApplication(text);
                break;
                
            case COL_LOGGER:
                // Take the text shown in the combo box
                text = ((CCombo) editors[COL_LOGGER].getControl()).getText();
                filter.setLogger(text);
                break;

            case COL_HOST: 
                // editors[5] and editors[6] are the host combo and the regex text editor, matching
                // COL_HOST and COL_TEXT.
                text = ((CCombo) editors[5].getControl()).getText();
                filter.setHosts(text);
                break;
                
            case COL_TEXT:
                text = ((Text) editors[6].getControl()).getText();
                filter.setRegex(text);
                break;
                
            default:
                break;
            }

            // The model notifies filterUpdated, which refreshes the row; the three text columns
            // are then repacked to fit the new values.
            model.updateFilter(filter);
            table.getColumn(COL_DOMAIN).pack();
            table.getColumn(COL_HOST).pack();
            table.getColumn(COL_LOGGER).pack();
        }
    }

    /**
     * Supplies the model's filters as rows and listens to the model so rows change as filters are
     * added, removed, updated or cleared.
     */
    class FilterContentProvider implements IStructuredContentProvider, FilterModelListener {
        public Object[] getElements(Object inputElement) {
            return model.getFilters();
        }

        public void dispose() {
            // Stops listening to whichever model is current when the viewer is disposed.
            model.removeListener(this);
        }

        /**
         * Registers on the new model and unregisters from the old one, so only the model set by
         * the latest setInput drives the table.
         */
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            if (newInput != null) {
                ((FilterModel) newInput).addListener(this);
            }
            if (oldInput != null) {
                ((FilterModel) oldInput).removeListener(this);
            }
        }

        public void filterAdded(FilterEntryVO filter) {
            tableViewer.add(filter);
        }
        
        public void filterRemoved(FilterEntryVO filter) {
            tableViewer.remove(filter);
        }
        
        public void filterUpdated(FilterEntryVO filter) {
            tableViewer.update(filter, null);
        }
        
        public void cleared() {
            // Removes rows one by one using each item's filter object.
            for (TableItem ti : table.getItems()) {
                tableViewer.remove(ti.getData());
            }
        }
    }

    class FilterLabelProvider extends LabelProvider implements ITableLabelProvider, ITableColorProvider {
        /**
         * Only the type column gets an icon, showing whether the filter excludes or includes.
         */
        public Image getColumnImage(Object element, int columnIndex) {
            if (columnIndex != COL_TYPE) {  // Include/exclude
                return null;
            }
            FilterEntryVO filter = (FilterEntryVO) element;
            
            if (filter.isExcluder()) {
                return excluderImage;
            }
            else {
                return incuderImage;
            }
        }

        public String getColumnText(Object element, int columnIndex) {
            FilterEntryVO filter = (FilterEntryVO) element;
            switch (columnIndex) {
            case COL_TYPE: // INCLUDE/EXCLUDE
                return "";
            case COL_SEV:
                // Converts the stored severity integer back to a log4j level name for display.
                return Level.toLevel(filter.getSeverity()).toString();
            case COL_THROWN: // Only thrown
                return filter.isThrown() ? "yes" : "no";
            case COL_DOMAIN: // Domain
                return filter.getApplication();
            case COL_LOGGER:
                return filter.getLogger();
            case COL_HOST: // Host
                // A null or empty hosts CSV is shown as the wildcard.
                if (filter.getHostsCsv() == null) 
                    return "*";
                else if (filter.getHostsCsv().length() == 0) 
                    return "*";
                else
                    return filter.getHostsCsv();
            case COL_TEXT:
                return filter.getRegex();
            default:
                return "";
            }
        }

        public Color getBackground(Object element, int columnIndex) {
            // Every cell shares the same background; the text colour marks the filter kind.
            return ImageHolder.BG_INFO;
        }

        public Color getForeground(Object element, int columnIndex) {
            FilterEntryVO filter = (FilterEntryVO) element;
            // Exclude filters are drawn in red and include filters in green.
            return filter.isExcluder() ? ImageHolder.FG_RED : ImageHolder.FG_GREEN;
        }
    }
}
