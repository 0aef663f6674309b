/*
 * Charts how the log events of the active log editor's model spread over time, as stacked bars
 * with one series per projection value in each sampled period, and lets a click on a bar drill
 * into the matching events. createPartControl restores the saved slice and rate, builds the
 * toolbar and an intro note, registers for part and preference events, then links to the active
 * editor's model. Model events, preference changes, part activation and the toolbar actions all
 * lead to displayModelDistribution, which computes a projection and hands its stats to
 * handleDistributionData, which swaps the note or chart on the UI thread. The inner renderer,
 * tooltip and mouse classes read the shared dataset, slice, rate and logModel fields.
 */
package com.braterio.logfaces.client.views;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.Persistent;
import com.braterio.logfaces.client.dashboard.SliceInfo;
import com.braterio.logfaces.client.editors.LogView;
import com.braterio.logfaces.client.jobs.SliceJob;
import com.braterio.logfaces.client.model.data.LogDataModel;
import com.braterio.logfaces.client.model.data.LogDataProjection;
import com.braterio.logfaces.client.model.data.LogModelEvent;
import com.braterio.logfaces.client.model.data.LogModelListener;
import com.braterio.logfaces.client.model.data.NumericPatternProjection;
import com.braterio.logfaces.client.model.data.RegexPatternProjection;
import com.braterio.logfaces.client.model.data.SimpleProjection;
import com.braterio.logfaces.client.types.TimeRange;
import com.braterio.logfaces.client.utils.ColorPicker;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.client.widgets.LabelContribution;
import com.braterio.logfaces.client.widgets.NoteComposite;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.stats.StatCategory;
import com.braterio.logfaces.server.vo.StatVO;

import java.awt.Color;
import java.awt.Paint;
import java.text.SimpleDateFormat;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.event.RendererChangeEvent;
import org.jfree.chart.labels.CustomXYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StackedXYBarRenderer;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.data.RangeType;
import org.jfree.data.time.SimpleTimePeriod;
import org.jfree.data.time.TimePeriod;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.chart.swt.ChartComposite;

/**
 * Distribution views displays distribution of logs by
 * time and attributes.
 * 
 */
public class DistributionView extends ViewPart implements Persistent, DistributionDataListener, IPartListener,
    LogModelListener, IEclipsePreferences.IPreferenceChangeListener {

  /**
   * Passed to showView on each chart click, so the view is brought forward before drilling.
   */
  public final static String ID = "com.braterio.logfaces.client.statsView";

  private IWorkbenchWindow window;
  private Composite parent;

  private LevelRenderer renderer;

  private Composite chartPanel;
  private TimeTableXYDataset dataset;

  private NoteComposite note;
  private LabelContribution label;

  /**
   * Tooltip formats: daydf gives the day of a period's start, tipdf the start and end times.
   */
  private SimpleDateFormat tipdf = new SimpleDateFormat("HH:mm");
  private SimpleDateFormat daydf = new SimpleDateFormat("dd MMMM");

  private Action[] actions;
  private LogDataModel logModel;

  /**
   * Sampling width of each bar period, given to every projection; changed by RateAction and kept
   * across sessions by save/load.
   */
  private TimeRange rate;
  /**
   * Current category; it picks the projection class in createProjection and supplies the series
   * used by drill.
   */
  private SliceInfo slice;

  private IToolBarManager toolbar;

  private ColorPicker colorPicker = ColorPicker.getInstance();

  /**
   * disposed is set in dispose and initialized at the end of createPartControl; updateLabel does
   * nothing unless the view is initialized and not yet disposed.
   */
  private boolean disposed;
  private boolean initialized;

  /**
   * Time of the last recompute; zero after an empty result, so the ten-second throttle in
   * modelUpdated lets the next ADDED event through at once.
   */
  private long lastUpdate;

  private IEclipsePreferences prefs;

  /**
   * Held from construction so dispose can remove the same listener that createPartControl
   * registered.
   */
  public DistributionView() {
    prefs = Application.getPrefs();
  }

  @Override
  public void createPartControl(Composite parent) {
    this.parent = parent;
    parent.setLayout(new GridLayout(2, false));

    // Must run before the toolbar actions are built, because the rate and category combo
    // constructors read rate and slice; their setLastAction calls toolbar.update, so toolbar is
    // assigned first as well.
    load(null);

    // toolbar
    toolbar = getViewSite().getActionBars().getToolBarManager();
    // Order matters: actions[2] is the refresh action that RateAction and CategoryAction invoke by
    // index.
    actions = new Action[] { new RateComboAction(), new CategoryComboAction(), new RefreshAction() };
    label = new LabelContribution();
    toolbar.add(label);
    toolbar.add(new Separator());
    toolbar.add(actions[0]);
    toolbar.add(actions[1]);
    toolbar.add(actions[2]);
    toolbar.update(true);

    createPanels();

    // listen to part activation to follow the active log view
    window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    window.getPartService().addPartListener(this);

    // listen to preferences
    prefs.addPreferenceChangeListener(this);

    // Picks up whatever editor is active now; later changes arrive through the part listener.
    linkEditor();
    initialized = true;
  }

  /**
   * Replaces any chart with the intro note, also used when no log model is linked.
   */
  private void createPanels() {
    showNote("This tool displays distribution of log statements for currently displayed logs in data tables.\n"
        + "Once the chart is produced, you can click on its bars to drill into actual log statements.\n"
        + "You can also select which of the attributes to use for distribution");
    updateLabel();
  }

  /**
   * Displays note on the screen indicating reasons for absence of distribution.
   */
  private void showNote(String text) {
    // Both the old note and the old chart are disposed, so the parent holds only the new note.
    if (note != null && !note.isDisposed())
      note.dispose();
    if (chartPanel != null && !chartPanel.isDisposed())
      chartPanel.dispose();
    note = new NoteComposite(parent, text);
    note.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true, 1, 1));
    parent.layout(true);
  }

  /**
   * Shows the slice name padded with trailing spaces; any exception while updating the label is
   * ignored.
   */
  private void updateLabel() {
    try {
      if (disposed || !initialized)
        return;
      label.setText(String.format("%s   ", slice.getName()));
      toolbar.update(true);
    } catch (Exception e) {
    }
  }

  /**
   * Disposes view.
   * 
   */
  public void dispose() {
    // Settings are saved first, while slice and rate are still set.
    save(null);
    disposed = true;
    if (logModel != null)
      logModel.removeListener(this);
    // window is assigned in createPartControl, so dispose expects that method to have run.
    window.getPartService().removePartListener(this);
    prefs.removePreferenceChangeListener(this);
    super.dispose();
  }

  public void setFocus() {
  }

  @Override
  public void handleDistributionData(final List<StatVO> stats) {

    Display.getDefault().asyncExec(new Runnable() {
      public void run() {
        if (disposed || parent.isDisposed())
          return;
        if (note != null && !note.isDisposed())
          note.dispose();
        if (chartPanel != null && !chartPanel.isDisposed())
          chartPanel.dispose();

        // A null or empty list shows a note naming the category instead of an empty chart.
        if (stats == null || stats.size() == 0) {
          showNote(String
              .format(
                  "No data for '%s' category",
                  slice.getName()));
          // Resetting to zero lets the next ADDED event recompute without waiting for the
          // throttle.
          lastUpdate = 0;
        } else {
          chartPanel = createChartPanel(parent, stats);
          GridData gd = new GridData(GridData.FILL_BOTH);
          chartPanel.setLayoutData(gd);
          parent.layout(true);
        }
      }
    });
  }

  /**
   * Creates chart panel using provided statistics .
   * 
   */
  private Composite createChartPanel(Composite parent, List<StatVO> stats) {
    createDataset(stats);

    JFreeChart chart = createChart();
    // Preferred drawing size 680x420, bounded by 300x200 and 2600x2600, buffered, with tooltips on
    // and the built-in menu features off.
    ChartComposite chartComposite = new ChartComposite(parent, SWT.NONE, chart, 680, 420, 300, 200, 2600, 2600, true,
        false, false, false, false, true);
    chartComposite.setRangeZoomable(false);
    chartComposite.setDomainZoomable(false);
    // Without a popup menu, right clicks reach ThisMouseListener, where any button but the first
    // drills into the whole model time range.
    chartComposite.setMenu(null); // override default menu
    chartComposite.addChartMouseListener(new ThisMouseListener());

    return chartComposite;
  }

  /**
   * Returns new chart object.
   * 
   */
  private JFreeChart createChart() {
    // create domain axis
    DateAxis dateaxis = new DateAxis();
    // Centers date ticks in each bar's period.
    dateaxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);

    // create range aixs (vertical)
    NumberAxis numberaxis = new NumberAxis("Log events count");
    // Counts cannot be negative, and integer tick units avoid fractional event counts on the axis.
    numberaxis.setRangeType(RangeType.POSITIVE);
    numberaxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

    // create renderrer
    renderer = new LevelRenderer();

    // initialize plot
    XYPlot plot = new XYPlot(dataset, dateaxis, numberaxis, renderer);

    // customize plot
    plot.setBackgroundPaint(Color.white);
    plot.setDomainGridlinePaint(Color.lightGray);
    plot.setDomainGridlinesVisible(false);
    plot.setRangeGridlinesVisible(true);
    plot.setRangeGridlinePaint(Color.lightGray);

    // Legend flag is on, but LevelRenderer hides its series from the legend.
    JFreeChart chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
    // customize chart
    chart.setBackgroundPaint(Color.white);
    chart.setBorderVisible(false);
    chart.setBorderPaint(null);

    return chart;
  }

  /**
   * Initializes dataset model.
   * 
   */
  private void createDataset(List<StatVO> stats) {
    // Replaces the shared dataset that tooltips and the renderer's colors read; each StatVO adds
    // its count for period [T1, T2] under the series named by its projection.
    this.dataset = new TimeTableXYDataset();
    for (StatVO vo : stats) {
      TimePeriod period = new SimpleTimePeriod(vo.getT1(), vo.getT2());
      dataset.add(period, vo.getCount(), vo.getProjection());
    }
  }

  /**
   * Drills into log events of a given period and series.
   * 
   */
  private void drill(TimePeriod period, String series) {

    Job job = null;
    // The clicked series is stored into the shared slice so column2criteria can build rules for
    // it; it stays set afterward.
    slice.setSeries(series);
    CriteriaFilter criteria = Utils.column2criteria(slice, period);
    // No rules means nothing to query, so no job is started.
    if (criteria.getRules().isEmpty())
      return;

    criteria.prepare();

    // Job title is the category name followed by the series in parentheses.
    String title = String.format(
        "%s (%s)",
        slice.getName(),
        slice.getSeries());
    job = new SliceJob(title, logModel, criteria);
    if (job != null) {
      // Marks the job as user-initiated, so the platform shows its progress to the user.
      job.setUser(true);
      job.schedule();
    }
  }

  /**
   * Links the view to a model, returns true if the model has changed.
   */
  private boolean setLogModel(LogDataModel model) {

    // Moves this listener from the old model to the new one; passing the same model returns false
    // so callers skip a redraw, and null unlinks.
    if (logModel != model) {
      if (logModel != null) {
        logModel.removeListener(this);
      }

      logModel = model;
      if (logModel != null) {
        logModel.addListener(this);
      }
      return true;
    }
    return false;
  }

  /**
   * Displays distribution for current log model and category.
   * 
   */
  private void displayModelDistribution() {
    // Runs the projection on the calling thread; only the chart rebuild is deferred to the UI
    // thread.
    if (logModel == null) { // no log displayed
      createPanels(); // clears old data
      return;
    }

    LogDataProjection projection = createProjection();
    handleDistributionData(projection.getProjection());
    projection = null;
    lastUpdate = System.currentTimeMillis();
  }

  private LogDataProjection createProjection() {
    // regex and integral categories get pattern projections; every other type uses
    // SimpleProjection, all sampled at the current rate.
    switch (slice.getType()) {
      case regex:
        return new RegexPatternProjection(logModel, slice, rate);
      case integral:
        return new NumericPatternProjection(logModel, slice, rate);
      default:
        return new SimpleProjection(logModel, slice, rate);
    }
  }

  /**
   * Change logview link. That allows slicing and dicing.
   * 
   */
  private void linkEditor() {
    // Without an active page the current link is kept.
    IWorkbenchPage page = window.getActivePage();
    if (page == null)
      return;

    IEditorPart editor = page.getActiveEditor();
    // A missing or non-LogView editor links null, which shows the intro note.
    if (setLogModel(editor != null && editor instanceof LogView ? ((LogView) editor).getModel() : null)) {
      displayModelDistribution(); // view changed
    }
  }

  public void modelUpdated(LogModelEvent event) {
    if (disposed || logModel == null)
      return;

    // ADDED recomputes when the model has fewer than 50 events or the last update is over 10 s
    // old; e.g. 500 events updated 4 s ago are skipped, 12 s ago recompute. Other event kinds are
    // ignored.
    switch (event) {
      case ADDED:
        // don't recalculate data too often
        if (logModel.getSize() < 50 || System.currentTimeMillis()
            - lastUpdate > 10000)
          displayModelDistribution();
        break;
      case FILTERED:
        // user requested filtering / repagination
        displayModelDistribution();
        break;
      default:
    }
  }

  /**
   * Update link to editor part.
   * 
   */
  public void partActivated(IWorkbenchPart part) {
    // Only LogView parts relink; activating any other part keeps the chart on the last log view.
    if (part instanceof LogView && setLogModel(((LogView) part).getModel()))
      displayModelDistribution(); // view changed
  }

  /**
   * Remove link to log part.
   * 
   */
  public void partClosed(IWorkbenchPart part) {
    // Re-resolves the active editor, so closing the linked log view with no other LogView active
    // shows the intro note.
    linkEditor();
  }

  public void partBroughtToTop(IWorkbenchPart part) {
  }

  public void partDeactivated(IWorkbenchPart part) {
  }

  public void partOpened(IWorkbenchPart part) {
  }

  /**
   * Allows dynamic preference update to reflect actual settings.
   * 
   */
  public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
    String key = event.getKey();
    // Only these two keys matter; the picker is reinitialized so series colors are chosen afresh
    // before redrawing.
    if ("lfs_levels".equals(key) || "lfs_tags".equals(key)) {
      colorPicker.init();
      displayModelDistribution();
    }
  }

  /**
   * @see com.braterio.logfaces.client.Persistent#load(org.eclipse.ui.IMemento)
   */
  public void load(IMemento memento) {
    // The memento is not used; state lives in a dialog settings section named after this class.
    IDialogSettings settings = Application.getDialogSettings(DistributionView.class.getSimpleName(), true);
    try {
      // A missing key makes valueOf throw, so a first run or unreadable settings fall back to the
      // first slice and a one-minute rate.
      slice =
          new SliceInfo(StatCategory.valueOf(settings.get("slice.type")), EventAttribute.valueOf(settings.get("slice.attr")),
              settings.get("slice.name"));
      rate = TimeRange.valueOf(settings.get("rate"));
    } catch (Exception e) {
      // defaults
      slice = SliceInfo.getAll(false).get(0);
      rate = TimeRange.RANGE_1_MIN;
    }
  }

  /**
   * Writes enum names under the keys load reads, so valueOf can restore them.
   */
  public void save(IMemento memento) {
    IDialogSettings settings = Application.getDialogSettings(DistributionView.class.getSimpleName(), true);
    settings.put("slice.type", slice.getType().name());
    settings.put("slice.name", slice.getName());
    settings.put("slice.attr", slice.getAttribute().name());
    settings.put("slice.attr", slice.getAttribute().name());
    settings.put("rate", rate.name());
  }

  /**
   * Creates alternate tooltips.
   * 
   */
  class ThisTooltipsGenerator extends CustomXYToolTipGenerator {
    /**
     * The item index selects the period, e.g. 5 March 10:00 to 10:05 with 42 events gives "05
     * March 10:00 - 10:05" then the series key and "(42)" on the next line; any failure gives an
     * empty tooltip.
     */
    public String getToolTipText(int series, int item) {
      try {
        TimePeriod period = dataset.getTimePeriod(item);
        return String.format(
            "%s %s - %s%n%s (%d)",
            daydf.format(period.getStart()),
            tipdf.format(period.getStart()),
            tipdf.format(period.getEnd()),
            dataset.getSeriesKey(series),
            dataset.getY(series, item).longValue());
      } catch (Exception e) {
        return "";
      }
    }
  }

  class ThisMouseListener implements ChartMouseListener {

    /**
     * Moves tracker over selected item.
     * 
     */
    private XYItemEntity trackSelection(ChartMouseEvent event) {

      // Highlights the bar under the pointer, or clears the highlight with -1, -1, which matches
      // no row or column.
      ChartEntity entity = event.getEntity();
      if (entity != null && entity instanceof XYItemEntity) {
        XYItemEntity item = (XYItemEntity) entity;
        renderer.select(item.getSeriesIndex(), item.getItem());
        return item;
      } else {
        // remove selection
        renderer.select(-1, -1);
      }
      return null;
    }

    public void chartMouseMoved(ChartMouseEvent event) {
      // ensure tracker is "on" selected item
      trackSelection(event);

    }

    /**
     * Button 1 drills into the clicked bar's own period; other buttons use the model's full time
     * range, both for the clicked series.
     */
    public void chartMouseClicked(ChartMouseEvent event) {
      try {
        // A PartInitException here is ignored and the drill still proceeds.
        window.getActivePage().showView(ID);
      } catch (PartInitException e) {
      }

      XYItemEntity item = trackSelection(event);
      if (item != null) {
        // any button other than the first drills into the whole model time range
        boolean fullRange = 1 != event.getTrigger().getButton();
        TimeTableXYDataset ds = (TimeTableXYDataset) item.getDataset();
        TimePeriod period = fullRange ? logModel.getTimeRange()
            : ds.getTimePeriod(item.getItem());
        String series = ds.getSeriesKey(item.getSeriesIndex()).toString();
        drill(period, series);
      }
    }
  }

  /**
   * Refresh action.
   * 
   */
  class RefreshAction extends Action {
    public RefreshAction() {
      setToolTipText("Refresh time line");
      setImageDescriptor(MainPlugin.getImageDescriptor("/icons/eclipse3_update.gif"));
      setId(this.getClass().getName());
    }

    public void run() {
      displayModelDistribution();
    }
  }

  class RateComboAction extends Action implements IMenuCreator {

    private Menu fMenu;
    private Action lastAction;

    /**
     * Starts labeled with the restored rate; needs rate and toolbar already set.
     */
    public RateComboAction() {
      setId("rates");
      setLastAction(new RateAction(rate, this));
      setMenuCreator(this);
    }

    public void setLastAction(Action action) {
      lastAction = action;
      setImageDescriptor(lastAction.getImageDescriptor());
      setText(lastAction.getText());
      setToolTipText(String.format(
          "Sampling rate - %s",
          lastAction.getText()));
      toolbar.update(true);
    }

    public void dispose() {
    }

    /**
     * The menu is rebuilt and the old one disposed on each opening, offering five fixed rates from
     * one hour down to one minute.
     */
    public Menu getMenu(Control parent) {
      if (fMenu != null) {
        fMenu.dispose();
      }

      fMenu = new Menu(parent);
      addActionToMenu(new RateAction(TimeRange.RANGE_1_HOUR, this));
      addActionToMenu(new RateAction(TimeRange.RANGE_30_MIN, this));
      addActionToMenu(new RateAction(TimeRange.RANGE_15_MIN, this));
      addActionToMenu(new RateAction(TimeRange.RANGE_5_MIN, this));
      addActionToMenu(new RateAction(TimeRange.RANGE_1_MIN, this));
      return fMenu;
    }

    public Menu getMenu(Menu parent) {
      return null; // not supported
    }

    /**
     * A click on the button itself opens the dropdown too; e.widget is cast to ToolItem, so this
     * expects a toolbar item.
     */
    public void runWithEvent(Event e) {

      Widget item = e.widget;
      ToolItem ti = (ToolItem) item;
      Menu m = getMenu(ti.getParent());
      if (m != null) {
        Rectangle rect = ti.getBounds();
        Point point = ti.getParent().toDisplay(new Point(rect.x, rect.y));
        // Offsets by the toolbar height so the menu opens just below it.
        m.setLocation(point.x, point.y + ti.getParent().getBounds().height);
        m.setVisible(true);
      }
    }

    protected void addActionToMenu(Action action) {
      ActionContributionItem item = new ActionContributionItem(action);
      item.fill(fMenu, -1);
    }
  }

  /**
   * Sampling rate action for combo menu.
   * 
   */
  class RateAction extends Action {
    private TimeRange range;
    private RateComboAction parent;

    public RateAction(TimeRange range, RateComboAction parent) {
      this.range = range;
      this.parent = parent;
      setId(this.getClass().getName());
      setText(range.toString());
      setImageDescriptor(MainPlugin.getImageDescriptor("icons/alignmiddle.gif"));
    }

    /**
     * rate is set before the refresh so the new projection uses it.
     */
    public void run() {
      rate = range;
      parent.setLastAction(this);
      actions[2].run(); // refresh
    }
  }

  /**
   * Stacked bar renderer that highlights the selected item.
   */
  class LevelRenderer extends StackedXYBarRenderer {
    // holds selection
    int selectedRow = -1;
    int selectedCol = -1;

    public LevelRenderer() {
      super();
      setBaseToolTipGenerator(new ThisTooltipsGenerator());
      setBaseSeriesVisibleInLegend(false);
      setDrawBarOutline(true);
      StandardXYBarPainter painter = new StandardXYBarPainter();
      setBarPainter(painter);
      setShadowVisible(false);
      setMargin(0);
    }

    /**
     * Handles data selection by user.
     * 
     */
    public void select(int row, int col) {
      selectedRow = row;
      selectedCol = col;
      // The change event makes the chart redraw so the highlight appears or clears.
      notifyListeners(new RendererChangeEvent(this));
    }

    /**
     * Color comes from the series key, so a series keeps one color across all bars; the bar under
     * the pointer is drawn darker.
     */
    public Paint getItemPaint(int row, int col) {

      // standard ARGB color
      String series = dataset.getSeriesKey(row).toString();
      Color color = colorPicker.pickAwt(series);
      if (row == selectedRow && col == selectedCol)
        return color.darker();
      return color;
    }

    /**
     * Paints between bars in stacked data.
     * 
     */
    public Paint getItemOutlinePaint(int row, int col) {
      if (row == selectedRow && col == selectedCol)
        return Color.gray;
      return Color.darkGray;
    }

    /**
     * Outlines selected series with color.
     * 
     */
    public Paint getSeriesOutlinePaint(int row) {

      if (row == selectedRow) {
        return Color.gray;
      }

      // default paint
      return Color.gray;
    }
  }

  /**
   * Adding proper images to dropdown category menu.
   * 
   */
  class CategoryComboAction extends Action implements IMenuCreator {
    private Menu fMenu;
    private Action lastAction;

    public CategoryComboAction() {
      setId("cats");
      setToolTipText("Select slice category");
      setLastAction(new CategoryAction(slice, this));
      setMenuCreator(this);
      setEnabled(true);
    }

    public void setLastAction(Action action) {
      lastAction = action;
      setImageDescriptor(lastAction.getImageDescriptor());
      setText(lastAction.getText());
      setToolTipText(String.format(
          "Category - %s",
          lastAction.getText()));
      toolbar.update(true);
    }

    public void dispose() {
    }

    public Menu getMenu(Control parent) {
      if (fMenu != null) {
        fMenu.dispose();
      }

      fMenu = new Menu(parent);
      // Starts at attributes, so no separator precedes leading attribute entries; one is added
      // each time the type changes, e.g. attributes, attributes, regex gets a separator before
      // regex.
      StatCategory type = StatCategory.attributes;

      for (SliceInfo si : SliceInfo.getAll(false)) {

        if (type != si.getType()) {
          new Separator("additions").fill(fMenu, -1);
          type = si.getType();
        }

        Action action = new CategoryAction(si, this);
        ActionContributionItem item = new ActionContributionItem(action);
        item.fill(fMenu, -1);
      }

      return fMenu;
    }

    public Menu getMenu(Menu parent) {
      return null; // not supported
    }

    public void runWithEvent(Event e) {

      Widget item = e.widget;
      ToolItem ti = (ToolItem) item;
      Menu m = getMenu(ti.getParent());
      if (m != null) {
        Rectangle rect = ti.getBounds();
        Point point = ti.getParent().toDisplay(new Point(rect.x, rect.y));
        m.setLocation(point.x, point.y + ti.getParent().getBounds().height);
        m.setVisible(true);
      }
    }
  }

  /**
   * Category action for combo menu.
   * 
   */
  class CategoryAction extends Action {
    /**
     * The category this menu entry selects.
     */
    SliceInfo si;
    CategoryComboAction parent;

    public CategoryAction(SliceInfo si, CategoryComboAction parent) {
      this.si = si;
      this.parent = parent;
      setId(this.getClass().getName());

      setText(si.getName());
      setImageDescriptor(ImageHolder.getInstance().getImageDescriptor(si));
    }

    /**
     * The label is updated after the refresh so it shows the newly chosen category name.
     */
    public void run() {
      slice = si;
      parent.setLastAction(this);
      actions[2].run(); // refresh
      updateLabel();
    }
  }
}
