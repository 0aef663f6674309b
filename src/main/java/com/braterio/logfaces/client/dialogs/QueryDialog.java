/*
 * A modal, resizable JFace dialog that edits one QueryVO in place: time range, fetch size limit,
 * sort order, time zone, stack-trace fetching and filter criteria. Each combo, link and check box
 * listener writes its choice straight into currentQuery as it changes. The criteria, and the
 * optional name, are copied from the CriteriaComposite only on Run, Save or Export. populate
 * pushes the query's state back into the controls, both when the dialog area is built and after an
 * import replaces the query's content. Run stores the shell geometry before closing with OK, Save
 * registers the query with QueryModel and closes with code 2, and getResult hands back the edited
 * object.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.jobs.UpdatePinJob;
import com.braterio.logfaces.client.model.QueryModel;
import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.types.SizeLimit;
import com.braterio.logfaces.client.types.TimeRange;
import com.braterio.logfaces.client.widgets.CriteriaComposite;
import com.braterio.logfaces.server.core.Order;
import com.braterio.logfaces.server.criteria.CriteriaFilter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class QueryDialog extends Dialog
{
    private CriteriaComposite criteriaComposite;
    /**
     * The object passed to the constructor, or a fresh QueryVO for the no-argument one; listeners
     * and button handlers change it in place and getResult returns this same reference.
     */
    private QueryVO currentQuery;
    private Combo rangeTypeCombo;
    private Combo sizeCombo;
    private Combo orderCombo;
    private Link timeZoneLink;
    private Link rangeLink;
    private Button exButton;
    private Text queryName;
    /**
     * When true, a name box is shown, Run copies its text into the query and Save uses it without
     * prompting; when false, queryName stays null.
     */
    private boolean displayName;

    /**
     * Holds the last size and location under the QueryDialog.x, .y, .lx and .ly keys, read in
     * configureShell and written in persist.
     */
    private IDialogSettings settings = Application.getDialogSettings();
    /**
     * Day-only format for the particular-day link text; dtfRange adds the time of day for the
     * custom-range link.
     */
    private SimpleDateFormat dtfDay = new SimpleDateFormat("dd MMMM yyyy");
    private SimpleDateFormat dtfRange = new SimpleDateFormat("dd MMMM yyyy, HH:mm:ss");
    private static final Logger log = LogManager.getLogger(QueryDialog.class);

    /** 
     * Create the dialog and set the default query criteria as the current one
     */
    public QueryDialog() {
        // Uses the application shell and hides the name box, so Save will ask for a name in a
        // separate input dialog.
        this(Application.getShell(), new QueryVO(), false);
    }

    /**
     * Create the dialog and set the query criteria passed as current 
     * @param parent the parent shell
     * @param query the current query
     * @param displayName whether display name text box is visible
     */
    public QueryDialog(Shell parent, QueryVO query, boolean displayName) {
        super(parent);
        currentQuery = query;
        this.displayName = displayName;
        // Application-modal so the rest of the application waits until the dialog closes;
        // resizable so the criteria area can grow.
        setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        GridLayout gridLayout = new GridLayout();
        // Four columns: the range, size and order combos plus the time zone link share one row,
        // while full-width rows span all 4.
        gridLayout.numColumns = 4;
        container.setLayout(gridLayout);

        if(displayName) {
            Label label = new Label(container, SWT.NONE);
            label.setText("Specify a friendly name for this query:");
            label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 4, 1));
            queryName = new Text(container, SWT.BORDER);
            queryName.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 4, 1));
            // Pre-filled with the query's existing name, so Run keeps it unless the user edits it.
            queryName.setText(currentQuery.getName());
            queryName.setEnabled(true);
        }

        Label label = new Label(container, SWT.NONE);
        label.setText("Specify time range, size limitation and sorting order:");
        label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, true, false, 4, 1));
        // range type
        rangeTypeCombo = new Combo(container, SWT.READ_ONLY);
        rangeTypeCombo.setToolTipText("Time range for the query");
        rangeTypeCombo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
        // SWT's programmatic select sends no selection event, so the initial selection below does
        // not open a date chooser through this listener.
        rangeTypeCombo.addSelectionListener(new RangeTypeListener());
        rangeTypeCombo.setVisibleItemCount(15);
        rangeTypeCombo.add(TimeRange.BEFORE_5_MIN.toString());
        rangeTypeCombo.add(TimeRange.BEFORE_15_MIN.toString());
        rangeTypeCombo.add(TimeRange.BEFORE_30_MIN.toString());
        rangeTypeCombo.add(TimeRange.BEFORE_1_HOUR.toString());
        rangeTypeCombo.add(TimeRange.BEFORE_2_HOURS.toString());
        rangeTypeCombo.add(TimeRange.BEFORE_4_HOURS.toString());
        rangeTypeCombo.add(TimeRange.BEFORE_8_HOURS.toString());
        rangeTypeCombo.add(TimeRange.BEFORE_1_DAY.toString());
        rangeTypeCombo.add(TimeRange.BEFORE_2_DAY.toString());
        rangeTypeCombo.add(TimeRange.BEFORE_1_WEEK.toString());
        rangeTypeCombo.add(TimeRange.BEFORE_2_WEEKS.toString());
        rangeTypeCombo.add(TimeRange.BEFORE_1_MONTH.toString());
        rangeTypeCombo.add(TimeRange.PARTICULAR_DAY.toString());
        rangeTypeCombo.add(TimeRange.CUSTOM_RANGE.toString());
        rangeTypeCombo.add(TimeRange.ALL.toString());
        TimeRange range = currentQuery.getRange();
        // Finds the item whose text equals the query's range; with no match nothing is selected.
        // populate repeats the same search.
        for(int i = 0; i < rangeTypeCombo.getItemCount(); i++) {
            if(rangeTypeCombo.getItem(i).equals(range.toString())) {
                rangeTypeCombo.select(i);
                break;
            }
        }

        // size limitation
        sizeCombo = new Combo(container, SWT.READ_ONLY);
        sizeCombo.setToolTipText("Fetch size limitation");
        sizeCombo.addSelectionListener(new SizeTypeListener());
        sizeCombo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
        sizeCombo.setVisibleItemCount(10);
        // Items follow SizeLimit.values() order, so an item's index equals its enum ordinal, which
        // populate relies on.
        for(SizeLimit limit : SizeLimit.values()) {
            sizeCombo.add(limit.toString());
        }

        // order
        orderCombo = new Combo(container, SWT.READ_ONLY);
        orderCombo.setToolTipText("Display results sorted by time stamp in this order");
        orderCombo.addSelectionListener(new OrderListener());
        // As with sizes, item index equals the Order ordinal; populate and OrderListener convert
        // between them by index alone.
        for(Order order : Order.values()) {
            orderCombo.add(order.toDisplay());
        }
        orderCombo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));

        // time zone link
        timeZoneLink = new Link(container, SWT.NONE);
        timeZoneLink.setForeground(container.getDisplay().getSystemColor(SWT.COLOR_BLUE));
        timeZoneLink.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
        // Shows the query's time zone ID; a click toggles between the local default zone and one
        // the user chooses.
        timeZoneLink.addMouseListener(new TimeZoneLinkListener());

        // range link
        rangeLink = new Link(container, SWT.NONE);
        rangeLink.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 2, 1));
        // Hidden until the range is a particular day or a custom range; it then shows the chosen
        // dates, and a click reopens the matching chooser.
        rangeLink.setVisible(false);
        rangeLink.addMouseListener(new RangeLinkListener());

        // exception button
        exButton = new Button(container, SWT.CHECK);
        exButton.setText("Fetch stack traces");
        exButton.setToolTipText("Throwable info can be fetched instanly (checked)\n"
                + "Or lazy loaded later when required (much faster)");
        exButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 2, 1));
        exButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Written to the query on every toggle, unlike the criteria, which are read only
                // when the query is run, saved or exported.
                currentQuery.setFetchThrowable(exButton.getSelection());
            }
        });

        // separator and criteria label
        label = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
        label.setText("");
        label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 4, 1));
        label = new Label(container, SWT.NONE);
        label.setText("Use this criteria to fetch log data:");
        label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 4, 1));

        // criteria composite
        criteriaComposite = new CriteriaComposite(container, currentQuery);
        criteriaComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
        criteriaComposite.setFocus();

        // A 600 by 500 pixel floor keeps the four-column row and the criteria area usable when the
        // shell is shrunk.
        getShell().setMinimumSize(600, 500);

        // Must run after every control above exists, since populate writes to all of them.
        populate();

        return container;
    }

    // populate data to controls according to the current query
    private void populate() {
        // Needed again here because importFile calls populate after replacing the query's content,
        // not only at construction.
        TimeRange range = currentQuery.getRange();
        for(int i = 0; i < rangeTypeCombo.getItemCount(); i++) {
            if(rangeTypeCombo.getItem(i).equals(range.toString())) {
                rangeTypeCombo.select(i);
                break;
            }
        }

        // Each item text is mapped back to a SizeLimit and compared with the limit derived from
        // the query's integer; on a match the ordinal is the combo index, equal to i because items
        // were added in values() order. With no match the previous selection stays.
        for(int i = 0; i < sizeCombo.getItemCount(); i++) {
            SizeLimit limit = SizeLimit.fromString(sizeCombo.getItem(i));
            if(SizeLimit.fromInteger(currentQuery.getLimit()) == limit) {
                sizeCombo.select(limit.ordinal());
                break;
            }
        }

        orderCombo.select(currentQuery.getOrder().ordinal());
        // SWT Link renders only text inside an anchor tag as clickable, so the zone ID is wrapped
        // in one.
        timeZoneLink.setText(String.format("<a>%s</a>", currentQuery.getTimeZone()
                .getID()));
        // Hidden first so that after importing a relative range the old date text is no longer
        // visible; the switch re-shows it only for the two date-based ranges.
        rangeLink.setVisible(false);
        exButton.setSelection(currentQuery.isFetchThrowable());

        switch(range) {
        case PARTICULAR_DAY:
            rangeLink.setVisible(true);
            rangeLink.setText(String.format("<a>%s</a>",
                    dtfDay.format(currentQuery.getFromTime())));
            break;
        case CUSTOM_RANGE:
            rangeLink.setVisible(true);
            rangeLink.setText(String.format("<a>%s -- %s</a>",
                    dtfRange.format(currentQuery.getFromTime()), dtfRange.format(currentQuery
                            .getToTime())));
        }

        criteriaComposite.setCriteria(currentQuery.getCriteria());
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        ImageHolder images = ImageHolder.getInstance();
        // Id 256 is neither OK nor CANCEL, so Dialog's default button handling does nothing for
        // Save, Import or Export and only their own listeners act.
        Button button = createButton(parent, 256, "Save", false);
        button.setToolTipText("Save this query for later use");
        button.setImage(images.getButtonImage("/icons/saveas_edit.gif"));
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if(!saveas()) {
                    return;
                }
                // Code 2 lets the caller tell a save apart from Run (OK, 0) and Cancel (1); if
                // saveas returned false the dialog stays open.
                setReturnCode(2);
                close();
            }
        });

        button = createButton(parent, 256, "Import", false);
        button.setImage(images.getButtonImage("/icons/eclipse3_import.gif"));
        button.setToolTipText("Import query from file and populate controls");
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                importFile();
            }
        });

        button = createButton(parent, 256, "Export", false);
        button.setImage(images.getButtonImage("/icons/eclipse3_export.gif"));
        button.setToolTipText("Export this query parameters to a file");
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                exportFile();
            }
        });

        // Run is the default button, and its OK id routes the press to okPressed.
        button = createButton(parent, IDialogConstants.OK_ID, "Run", true);
        button.setToolTipText("Execute the query and display results");
        button.setImage(images.getButtonImage("icons/run_exc.gif"));

        button = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        button.setImage(images.getButtonImage("icons/eclipse3_remove.gif"));
    }

    @Override
    protected Point getInitialLocation(Point initialSize) {
        // always pop up at mouse pointer
        return Display.getCurrent().getCursorLocation();
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Query");
        newShell.setImage(ImageHolder.getInstance().getImage("icons/query.gif"));

        // Restores the geometry stored by persist. getInt throws on a missing or non-numeric
        // value, as on first use, and the empty catch keeps the defaults; if only the location
        // fails, the restored size remains.
        try {
            newShell.setSize(settings.getInt("QueryDialog.x"),
                    settings.getInt("QueryDialog.y"));
            newShell.setLocation(settings.getInt("QueryDialog.lx"),
                    settings.getInt("QueryDialog.ly"));
        }
        catch(Exception e) {
        }
    }

    @Override
    protected void okPressed() {
        // Criteria reach the query only here and in saveas and exportFile, just before the query
        // is used.
        CriteriaFilter criteria = criteriaComposite.getCriteria();
        // update criteria to current query
        currentQuery.setCriteria(criteria);
        currentQuery.setEscapeSql(criteriaComposite.isEscape());
        if(displayName) {
            currentQuery.setName(queryName.getText());
        }

        // Geometry is saved only on Run, not on Save or Cancel.
        persist();

        super.okPressed();
    }

    private void persist() {
        Point size = getShell().getSize();
        Point location = getShell().getLocation();
        settings.put("QueryDialog.x", size.x);
        settings.put("QueryDialog.y", size.y);
        settings.put("QueryDialog.lx", location.x);
        settings.put("QueryDialog.ly", location.y);
    }

    // save query to the list
    private boolean saveas() {
        CriteriaFilter criteria = criteriaComposite.getCriteria();
        // update criteria to current query
        currentQuery.setCriteria(criteria);

        // With the name box shown its text is used as is; otherwise an input dialog asks for a
        // name with the current one filled in, and cancelling it aborts the save and keeps this
        // dialog open.
        String name = queryName != null ? queryName.getText() : currentQuery.getName();
        if(!displayName) {
            InputDialog dialog = new InputDialog(getShell(), "Query name",
                    "Please give this query a firendly name:", currentQuery.getName(), null);
            if(dialog.open() != OK) {
                return false;
            }
            name = dialog.getValue();
        }

        currentQuery.setName(name);
        QueryModel.getInstance().addQuery(currentQuery);

        // Pinned queries also get UpdatePinJob run with the updated query.
        if(currentQuery.isPin()) {
            UpdatePinJob.run(currentQuery);
        }

        return true;
    }

    // import query parameters from file
    private void importFile() {
        FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
        dialog.setText("Specify the file name");
        dialog.setFilterExtensions(new String[] { "*.lfq", "*.*" });
        dialog.setFilterNames(new String[] { "query files (*.lfq)",
                "All files (*.*)" });
        // FileDialog.open returns null when the user cancels, and nothing is loaded.
        String path = dialog.open();
        if(path == null) {
            return;
        }

        try {
            // Loaded into a separate object and then copied into currentQuery, so the reference
            // held by the caller stays the same. If load throws, the copy is never reached; the
            // error is logged and shown as a warning.
            QueryVO qvo = QueryVO.load(new File(path));
            currentQuery.copy(qvo);
            populate();
        }
        catch(Exception e) {
            log.error(e.getMessage(), e);
            MessageDialog.openWarning(getShell(), "Failed", e.getMessage());
        }
    }

    private void exportFile() {
        // Flushes the on-screen criteria into the query so the file holds what the user sees.
        CriteriaFilter criteria = criteriaComposite.getCriteria();
        // update criteria to current query
        currentQuery.setCriteria(criteria);

        FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
        dialog.setText("Specify the file name");
        dialog.setFilterExtensions(new String[] { "*.lfq", "*.*" });
        dialog.setFilterNames(new String[] { "query files (*.lfq)",
                "All files (*.*)" });
        String path = dialog.open();
        if(path == null) {
            return;
        }
        try {
            // A failed write is logged and shown as a warning, and the dialog stays open.
            currentQuery.save(new File(path));
        }
        catch(Exception e) {
            log.error(e.getMessage(), e);
            MessageDialog.openWarning(getShell(), "Failed", e.getMessage());
        }
    }

    /**
     * Same object as given to the constructor. After Cancel it still holds the range, size, order,
     * zone and stack-trace changes, since their listeners write into it directly.
     */
    public QueryVO getResult() {
        return currentQuery;
    }

    // time zone change listener
    class TimeZoneLinkListener extends MouseAdapter
    {
        @Override
        public void mouseDown(MouseEvent e) {
            // With the local default zone a chooser asks for another one; with any other zone a
            // click resets to local without asking. Cancelling the chooser leaves both zone and
            // link text unchanged.
            TimeZone zone = currentQuery.getTimeZone();
            if(zone.equals(TimeZone.getDefault())) {
                TimeZoneSelectionDialog dlg = new TimeZoneSelectionDialog(getShell());
                if(dlg.open() != OK) {
                    return;
                }
                currentQuery.setTimeZone(dlg.getSelectedTimeZone());
            }
            else {
                // reset time zone to default aka local
                currentQuery.setTimeZone(TimeZone.getDefault());
            }
            timeZoneLink.setText(String.format("<a>%s</a>", currentQuery.getTimeZone()
                    .getID()));
        }
    }

    // size limitation combo listener
    class SizeTypeListener implements SelectionListener
    {
        @Override
        public void widgetSelected(SelectionEvent e) {
            // Index -1 means no item is selected and the limit is left alone; otherwise the item
            // text is mapped back to a SizeLimit whose integer is stored.
            if(sizeCombo.getSelectionIndex() != -1) {
                currentQuery.setLimit(SizeLimit.fromString(sizeCombo.getText())
                        .getSizeLimit());
            }
        }

        @Override
        public void widgetDefaultSelected(SelectionEvent e) {
        }
    }

    // time range combo listener
    class RangeTypeListener implements SelectionListener
    {
        @Override
        public void widgetSelected(SelectionEvent e) {
            // Only the starting value for the particular-day chooser; the custom-range chooser
            // starts one hour before it.
            long now = System.currentTimeMillis();
            if(TimeRange.PARTICULAR_DAY.is(rangeTypeCombo.getText())) {
                DateTimeChooser dlg = new DateTimeChooser(getShell(), now,
                        currentQuery.getTimeZone());
                dlg.setTimeVisible(false);
                // The chooser returns OK (0) on confirm; any higher code, such as Cancel (1),
                // restores the combo to the query's previous range so the combo and the query stay
                // in step.
                if(dlg.open() > OK) {
                    rangeTypeCombo.setText(currentQuery.getRange().toString());
                    return;
                }

                // set time range to particular date
                Calendar calendar = Calendar.getInstance(currentQuery.getTimeZone());
                // Truncates the chosen instant to midnight in the query's time zone. Example: a
                // choice at 14:30 gives t1 at 00:00:00.000 that day, and on a 24-hour day t2 - t1
                // is 86,399,999 ms.
                calendar.setTimeInMillis(dlg.getTime());
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                long t1 = calendar.getTimeInMillis();
                // The last millisecond of the chosen day, 23:59:59.999, also on a day of 23 or 25
                // hours.
                calendar.add(Calendar.DATE, 1);
                long t2 = calendar.getTimeInMillis() - 1;
                currentQuery.setTimeRange(TimeRange.PARTICULAR_DAY, t1, t2);
                rangeLink.setVisible(true);
                rangeLink.setText(String.format("<a>%s</a>", dtfDay.format(t1)));
            }
            else if(TimeRange.CUSTOM_RANGE.is(rangeTypeCombo.getText())) {
                // Starts the chooser on the last hour: from now - 3,600,000 ms (60 * 60 * 1000) up
                // to now.
                DateTimeRangeChooser dlg = new DateTimeRangeChooser(getShell(),
                        now - 60 * 60 * 1000, now, currentQuery.getTimeZone());
                if(dlg.open() > OK) {
                    rangeTypeCombo.setText(currentQuery.getRange().toString());
                    return;
                }
                currentQuery.setTimeRange(TimeRange.CUSTOM_RANGE, dlg.getTime(),
                        dlg.getTime2());
                rangeLink.setVisible(true);
                rangeLink.setText(String.format("<a>%s -- %s</a>",
                        dtfRange.format(dlg.getTime()), dtfRange.format(dlg.getTime2())));
            }
            else {
                // Relative ranges and ALL have no fixed bounds, so 0 and 0 are stored and the date
                // link is hidden.
                currentQuery
                        .setTimeRange(TimeRange.fromString(rangeTypeCombo.getText()), 0, 0);
                rangeLink.setVisible(false);
            }
        }

        @Override
        public void widgetDefaultSelected(SelectionEvent e) {
        }
    }

    // range link listener
    class RangeLinkListener extends MouseAdapter
    {
        @Override
        public void mouseDown(MouseEvent e) {
            // Reopens the chooser that matches the stored range, starting from the stored bounds
            // rather than the current time; for any other range the link is hidden and a click
            // changes nothing.
            if(TimeRange.PARTICULAR_DAY.equals(currentQuery.getRange())) {
                DateTimeChooser dlg = new DateTimeChooser(getShell(),
                        currentQuery.getFromTime(), currentQuery.getTimeZone());
                dlg.setTimeVisible(false);
                if(dlg.open() > OK) {
                    return;
                }
                // set time range to particular date
                Calendar calendar = Calendar.getInstance(currentQuery.getTimeZone());
                calendar.setTimeInMillis(dlg.getTime());
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                long t1 = calendar.getTimeInMillis();
                // The same end of day as for a newly chosen day.
                calendar.add(Calendar.DATE, 1);
                long t2 = calendar.getTimeInMillis() - 1;
                currentQuery.setTimeRange(TimeRange.PARTICULAR_DAY, t1, t2);
                rangeLink.setVisible(true);
                rangeLink.setText(String.format("<a>%s</a>", dtfDay.format(t1)));
            }
            else if(TimeRange.CUSTOM_RANGE.equals(currentQuery.getRange())) {
                DateTimeRangeChooser dlg = new DateTimeRangeChooser(getShell(),
                        currentQuery.getFromTime(), currentQuery.getToTime(),
                        currentQuery.getTimeZone());
                if(dlg.open() > OK) {
                    return;
                }
                currentQuery.setTimeRange(TimeRange.CUSTOM_RANGE, dlg.getTime(),
                        dlg.getTime2());
                rangeLink.setVisible(true);
                rangeLink.setText(String.format("<a>%s -- %s</a>",
                        dtfRange.format(dlg.getTime()), dtfRange.format(dlg.getTime2())));
            }
        }
    }

    // order combo listener
    class OrderListener implements SelectionListener
    {
        @Override
        public void widgetSelected(SelectionEvent e) {
            try {
                // The combo index is used as the Order ordinal; with no selection the index is -1,
                // the array access throws, and the empty catch leaves the order as it was.
                Order order = Order.values()[orderCombo.getSelectionIndex()];
                currentQuery.setOrder(order);
            }
            catch(Exception e1) {
            }
        }

        @Override
        public void widgetDefaultSelected(SelectionEvent e) {
        }
    }
}
