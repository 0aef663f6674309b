/*
 * Shows the server's current alerts in a four-column table (level icon, time, name, details) and
 * rebuilds it from LfsConnector's alert list in updateTable. The table is refilled when the part
 * is created, when the event bus reports a connect, disconnect or alerts event, when the
 * show_alerts preference is turned back on, and after an acknowledge job calls back. A right-click
 * builds a context menu with query and acknowledge actions for the selected row, and a
 * double-click runs the query directly. The view registers with the event bus in its constructor
 * and with preferences and the theme manager in createPartControl; dispose detaches all three.
 */
package com.braterio.logfaces.client.views;

import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.Fontable;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.jobs.AckAlertsJob;
import com.braterio.logfaces.client.jobs.FetchQueryRapidJob;
import com.braterio.logfaces.client.jobs.QueryDataFetcher;
import com.braterio.logfaces.client.model.EventStyle;
import com.braterio.logfaces.client.model.EventStyles;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.types.LfcEvent;
import org.springframework.util.StringUtils;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.client.widgets.TooltipHandler;
import com.braterio.logfaces.server.util.LfsEventBus;
import com.braterio.logfaces.server.vo.AlertVO;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * Represents the latest alerts available via live server connection.
 * 
 */
public class AlertsView extends ViewPart implements IEclipsePreferences.IPreferenceChangeListener, IPropertyChangeListener, Fontable
{
    public static final String ID = "com.braterio.logfaces.client.alertsView";
    /**
     * Key into the application font registry; propertyChange compares theme property names against
     * it to know when to re-apply the table font.
     */
    private String FONTID = "lfs.font.tables";
    
    /**
     * Shared by the Time column and the tooltip, so both show an alert's time in the same format.
     */
    private SimpleDateFormat dtf = new SimpleDateFormat("dd-MMM-yy HH:mm:ss");
    /**
     * Set only by a right-click with a row selected and read by AckAlertAction; it keeps the last
     * right-clicked alert until the next right-click.
     */
    private AlertVO selected;
    private TableViewer viewer;
    private Table table;
    private TooltipHandler tooltip;
    
    
    public AlertsView()
    {
        // Registering here lets the @Subscribe method handleLfcEvent receive bus events; dispose
        // unregisters it.
        LfsEventBus.getInstance().register(this);
    }

    @Override
    public void createPartControl(Composite parent)
    {
        IToolBarManager tManager = getViewSite().getActionBars().getToolBarManager();
        tManager.add(new AckAllAlertsAction());

        Application.getPrefs().addPreferenceChangeListener(this);
        PlatformUI.getWorkbench().getThemeManager().addPropertyChangeListener(this);
        
        //create top table
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        parent.setLayout(gridLayout);
        // SWT.SINGLE allows at most one selected row, so getSelectedAlert's first item is the
        // whole selection.
        viewer = new TableViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION
            | SWT.BORDER);
        table = viewer.getTable();
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        table.setLinesVisible(true);
        table.setHeaderVisible(true);
        table.setBackground(EventStyles.BG_LFS);
        table.setFont(Application.getFontRegistry().get(FONTID));
        
        // The blank-titled first column holds the level image that updateTable sets on each row.
        TableColumn col = new TableColumn(table, SWT.LEFT);
        col.setText("");
        col.setResizable(true);
        
        col = new TableColumn(table, SWT.LEFT);
        col.setText("Time");
        col.setResizable(true);
        
        col = new TableColumn(table, SWT.LEFT);
        col.setText("Name");
        col.setResizable(true);
        
        col = new TableColumn(table, SWT.LEFT);
        col.setText("Details");
        col.setResizable(true);
        
        //create tooltip for main table
        tooltip = new TooltipHandler(table.getShell());
        // Row height is fitted after the font is set; propertyChange repeats this whenever the
        // table font changes.
        Utils.optimizeRowHeight(table);
        
        //interactive stuff on the table
        table.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseDown(MouseEvent e)
            {
                // Button 1 is the left button, so only other buttons, such as a right-click, go on
                // to build the context menu.
                if (e.button <= 1)
                {
                    return;
                }

                //find selected row
                if (table.getSelectionCount() == 0)
                {
                    return;
                }
                
                selected = getSelectedAlert();

                MenuManager manager = new MenuManager();
                manager.add(new QueryAlertAction());
                manager.add(new AckAlertAction());
                // The previous menu is disposed before a new one replaces it, so each right-click
                // does not leave the old native menu undisposed.
                if (table.getMenu() != null)
                {
                    table.getMenu().dispose();
                }
                table.setMenu(manager.createContextMenu(table));
            }

            @Override
            public void mouseDoubleClick(MouseEvent event)
            {
                // Runs against the current table selection, not the selected field, so it works
                // without a prior right-click.
                new QueryAlertAction().run();
            }
        });

        //handle tooltip
        table.addMouseMoveListener(new MouseMoveListener()
        {
            @Override
            public void mouseMove(MouseEvent event)
            {
                handleMouseMovement(event);
            }
        });
        table.addMouseTrackListener(new MouseTrackAdapter()
        {
            @Override
            public void mouseExit(MouseEvent e)
            {
                // Hides the tooltip once the pointer leaves the table; the dispose listener below
                // does the same so the tooltip does not outlive the table.
                tooltip.hideTooltip();
            }
        });
        table.addDisposeListener(new DisposeListener()
        {
            @Override
            public void widgetDisposed(DisposeEvent e)
            {
                tooltip.hideTooltip();
            }
        });

        // Initial fill with whatever alerts the connector already holds.
        updateTable();
    }

    @Override
    public void dispose()
    {
        // Undoes the theme, preference and bus registrations made in createPartControl and the
        // constructor.
        PlatformUI.getWorkbench().getThemeManager().removePropertyChangeListener(this);
        Application.getPrefs().removePreferenceChangeListener(this);
        LfsEventBus.getInstance().unregister(this);
        super.dispose();
    }

    private void handleMouseMovement(MouseEvent event)
    {
        // Is cursor in the dead zone between rows?
        TableItem item = table.getItem(new Point(event.x, event.y));
        // getItem returns null when the pointer is between rows or below the last row.
        if (item == null)
        {
            return;
        }
        
        // Do we have an alert on the row that we can query for tooltip text?
        AlertVO alert  = (AlertVO) item.getData();
        if (alert == null)
        {
            return;
        }

        // Tooltip text has three lines: formatted time, alert name, then description.
        String text = String.format("%s%n%s%n%s", dtf.format(new Date(alert.getTime())), alert.getName(), alert.getDescription());
        if (StringUtils.hasText(text))
        {
            Point p = Display.getCurrent().getCursorLocation();
            // Offset 3 px right and 20 px below the cursor so the tooltip does not sit under the
            // pointer.
            tooltip.showTooltip(true, p.x + 3, p.y + 20, text);
        }
    }
    
    /**
     * Updates alerts table with the content from server.
     */
    public void updateTable()
    {
        //can be called from async threads, maybe no ui presence
        if (table.isDisposed())
        {
            return;
        }
        
        // Every call clears and rebuilds all rows from the connector's current list; an empty list
        // leaves an empty table.
        table.removeAll();
        
        for (AlertVO alert: LfsConnector.getInstance().getAlerts())
        {
            // The alert's level picks the style that supplies row colours and the icon.
            EventStyle style = EventStyles.getInstance().getStyle(alert.getLevel());

            TableItem item = new TableItem(table, SWT.NONE);
            // Storing the AlertVO on the row lets the tooltip and getSelectedAlert recover it
            // later.
            item.setData(alert);
            
            item.setBackground(style.getBackground());
            item.setForeground(style.getForeground());
            
            item.setImage(style.getImage());
            item.setText(0, "");
            item.setText(1, dtf.format(new Date(alert.getTime())));
            item.setText(2, alert.getName());
            item.setText(3, alert.getDescription());
        }
        
        // Each column is packed to fit the newly loaded text.
        int size = table.getColumnCount();
        for (int i = 0; i < size; i++)
        {
            table.getColumn(i).pack();
        }
        
        table.redraw();
    }

    class AckAllAlertsAction extends Action
    {
        public AckAllAlertsAction()
        {
            setText("Acknowledge all alerts");
            setToolTipText("Acknowledge all outstanding alerts");
            setImageDescriptor(MainPlugin.getImageDescriptor("icons/removeall.gif"));
            setId(getClass().getName());
        }

        @Override
        public void run()
        {
            // Rows are cleared at once; the job's callback then reloads the table with whatever
            // alerts the server still reports.
            table.removeAll();
            table.redraw();
            
            // updateTable is handed to the job as its completion callback.
            AckAlertsJob job = new AckAlertsJob(() -> updateTable());
            job.schedule();
        }
    }

    class AckAlertAction extends Action
    {
        public AckAlertAction()
        {
            setText("Acknowledge selected");
            setToolTipText("Acknowledge selected alerts");
            setImageDescriptor(MainPlugin.getImageDescriptor("icons/eclipse3_remove.gif"));
            setId(getClass().getName());
        }

        @Override
        public void run()
        {
            // Nothing happens if no row has been right-clicked yet.
            if (selected != null)
            {
                AckAlertsJob job = new AckAlertsJob(selected, () -> updateTable());
                job.schedule();
            }
        }
    }

    class QueryAlertAction extends Action
    {
        public QueryAlertAction()
        {
            setText("Query related events");
            setToolTipText("Query alert related events");
            setImageDescriptor(MainPlugin.getImageDescriptor("icons/query.gif"));
            setId(getClass().getName());
        }

        @Override
        public void run()
        {
            // Reads the live selection rather than the selected field, because double-click
            // reaches this action without a right-click.
            AlertVO alert = getSelectedAlert();
            if (alert != null)
            {
                FetchQueryRapidJob job = new FetchQueryRapidJob(new QueryDataFetcher(alert));
                // setUser(true) marks the Eclipse job as user-initiated, so the platform may show
                // its progress to the user.
                job.setUser(true);
                job.schedule();
            }
        }
    }

    private AlertVO getSelectedAlert()
    {
        TableItem[] selected = table.getSelection();
        // Returns null when nothing is selected; otherwise the data of the single selected row.
        return (selected != null && selected.length > 0) ? (AlertVO) selected[0].getData() : null;
    }

    
    @Override
    public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event)
    {
        String key = event.getKey();
        // Changes to any other preference key are ignored.
        if ("show_alerts".equals(key))
        {
            // Re-enabling refreshes through asyncExec so the table is touched on the UI thread.
            // Disabling is left to ApplicationActionBarAdvisor, which hides this view; its dispose()
            // then detaches the theme, preference and bus listeners.
            if (Application.getPrefs().getBoolean("show_alerts", true))
            {
                Display.getDefault().asyncExec(new Runnable()
                {
                    @Override
                    public void run() 
                    {
                        updateTable();
                    }
                });
            }
        }
    }

    @Override
    public void setFocus()
    {
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        // Only the table font property matters; other theme changes are ignored.
        if (FONTID.equals(event.getProperty()))
        {
            table.setFont(Application.getFontRegistry().get(FONTID));
            Utils.optimizeRowHeight(table);
        }
    }

    @Override
    public String getFontID()
    {
        // Gives the Fontable contract the same font key used by propertyChange.
        return FONTID;
    }
    
    @Subscribe
    public void handleLfcEvent(LfcEvent event)
    {
        // Connect, disconnect and alert events each trigger a full reload; asyncExec moves the
        // update onto the UI thread, where SWT widgets must be touched.
        if (event.is(LfcEvent.TYPE.CONNECTED) || event.is(LfcEvent.TYPE.DISCONNECTED) || event.is(LfcEvent.TYPE.ALERTS))
        {
            Display.getDefault().asyncExec(new Runnable()
            {
                @Override
                public void run()
                {
                    updateTable();
                }
            });
        }
    }    
    
    
}
