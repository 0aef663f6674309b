/*
 * Shows one named dashboard as an Eclipse editor. init finds or creates the Dashboard in the
 * shared DashboardsModel by the input's name, and createPartControl then builds a button bar above
 * a scrollable DesktopForm that the dashboard fills with its widgets. The range combo, the paging
 * arrows and the refresh button all change or re-read the dashboard's TimeRange, and after a
 * change they call updateInfoLabel so the label between the arrows shows the current window.
 * Closing goes through ISaveablePart2: the part always reports itself dirty, and
 * promptToSaveOnClose closes the dashboard before answering YES.
 */
package com.braterio.logfaces.client.editors;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.dashboard.Dashboard;
import com.braterio.logfaces.client.dashboard.DashboardsModel;
import com.braterio.logfaces.client.dashboard.Widget;
import com.braterio.logfaces.client.dashboard.WidgetDialog;
import com.braterio.logfaces.client.dashboard.WidgetImpl;
import com.braterio.logfaces.client.dialogs.DateTimeChooser;
import com.braterio.logfaces.client.dialogs.DateTimeRangeChooser;
import com.braterio.logfaces.client.model.EventStyles;
import com.braterio.logfaces.client.types.Direction;
import com.braterio.logfaces.client.types.TimeRange;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.novocode.ishell.DesktopForm;
import com.novocode.ishell.InternalShell;

import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.Util;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Editor part for LogFaces dashboards.
 *
 */
public class DashboardEditor extends EditorPart implements ISaveablePart2 {

  /**
   * Identifier of this editor part within the workbench.
   */
  public static final String ID = "com.braterio.logfaces.client.editors.DashboardEditor";

  private Dashboard dashboard;
  private ComboViewer rangeTypeCombo;
  private DesktopForm desktop;
  private ImageHolder images = ImageHolder.getInstance();
  private static final Logger log = LogManager.getLogger(DashboardEditor.class);
  /**
   * Fetching the singleton here registers the part listener on the active window the first time
   * any dashboard editor is built, so views get hidden and restored around dashboards.
   */
  DashboardPartManager dpm = DashboardPartManager.getInstance();

  /**
   * Paging controls and the label between them, which shows the dashboard's current time window.
   */
  private Button leftButton;
  private Button rightButton;
  private Label infoLabel;

  @Override
  public void doSave(IProgressMonitor monitor) {
  }

  @Override
  public void doSaveAs() {
  }

  @Override
  public boolean isDirty() {
    // Always dirty, so on close the workbench consults isSaveOnCloseNeeded and promptToSaveOnClose
    // instead of closing silently.
    return true;
  }

  @Override
  public boolean isSaveAsAllowed() {
    return false;
  }

  @Override
  public void setFocus() {
  }

  @Override
  public void dispose() {
    log.info("closing dashboard '{}'", getPartName());
    super.dispose();
  }

  @Override
  public boolean isSaveOnCloseNeeded() {
    return true;
  }

  @Override
  public int promptToSaveOnClose() {
    // Closes the dashboard as the part goes away. Answering YES lets the workbench go on to save,
    // which runs the empty doSave, and then close without asking the user.
    dashboard.close();
    return ISaveablePart2.YES;
  }

  @Override
  public void init(IEditorSite site, IEditorInput inp) throws PartInitException {
    setSite(site);
    setInput(inp);
    setPartName(inp.getName());
    // Looks the dashboard up by the input's name rather than using the input's own Dashboard
    // object. When the model has none under that name, one is created and added, so dashboard is
    // non-null for every later method.
    dashboard = DashboardsModel.getInstance().getDashboard(inp.getName());
    if (dashboard == null) {
      dashboard = DashboardsModel.getInstance().add(inp.getName());
    }
    log.info("opening dashboard '{}'", inp.getName());
  }

  @Override
  public void createPartControl(Composite parent) {
    // A single-column grid stacks the button bar above the scrolled desktop. gd makes a cell fill
    // and take all spare space in both directions, and it is reused for both the scrolled area and
    // the desktop.
    GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns = 1;
    parent.setLayout(gridLayout);
    GridData gd = new GridData();
    gd.horizontalAlignment = SWT.FILL;
    gd.grabExcessHorizontalSpace = true;
    gd.verticalAlignment = SWT.FILL;
    gd.grabExcessVerticalSpace = true;

    // buttons bar
    createButtonBar(parent);

    // Created after the button bar so it takes the second grid row. The expand flags let the
    // desktop stretch over the visible area, while the minimum size set below drives the scroll
    // bars.
    ScrolledComposite scrollable = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
    scrollable.setExpandHorizontal(true);
    scrollable.setExpandVertical(true);
    scrollable.setLayoutData(gd);
    scrollable.setBackground(EventStyles.BG_DRILL);

    desktop = new DesktopForm(scrollable, SWT.BORDER);
    desktop.setShowMaximizedTitle(false);
    desktop.setAutoMaximize(false);
    desktop.setBackground(parent.getBackground());
    desktop.setLayoutData(gd);
    // The dashboard fills the desktop before its preferred size is computed below, so the minimum
    // size covers its widgets. updateInfoLabel relies on infoLabel already being built in
    // createButtonBar.
    dashboard.display(desktop);
    updateInfoLabel();

    scrollable.setContent(desktop);
    // Scroll bars appear when the visible area is smaller than the desktop's preferred size as
    // computed at this point.
    scrollable.setMinSize(desktop.computeSize(SWT.DEFAULT, SWT.DEFAULT));
  }

  /**
   * Build the buttons bar.
   *
   * @param parent
   */
  private void createButtonBar(Composite parent) {
    // The bar copies the parent's style bits and stretches across the top row without growing
    // vertically. Zero horizontal spacing keeps the controls packed together.
    Composite bar = new Composite(parent, parent.getStyle());
    GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns = 9;
    gridLayout.horizontalSpacing = 0;
    bar.setLayout(gridLayout);
    bar.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));

    // common layout data for  buttons
    GridData buttonGd = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
    buttonGd.verticalAlignment = 16;

    // time range
    rangeTypeCombo = new ComboViewer(bar, SWT.READ_ONLY);
    rangeTypeCombo.getCombo().setToolTipText("Time range for the query");
    rangeTypeCombo.getCombo().setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
    rangeTypeCombo.setContentProvider(ArrayContentProvider.getInstance());
    rangeTypeCombo.setInput(TimeRange.getRangesForDashboards());
    rangeTypeCombo.setLabelProvider(new LabelProvider() {
      @Override
      public String getText(Object element) {
        TimeRange range = (TimeRange) element;
        return super.getText(range.toDashboardLabel());
      }
    });
    rangeTypeCombo.setSelection(new StructuredSelection(dashboard.getRange()));
    rangeTypeCombo.getCombo().addSelectionListener(new RangeTypeListener());

    // add
    Button button = new Button(bar, SWT.PUSH);
    button.setLayoutData(buttonGd);
    button.setImage(images.getImage("icons/add.gif"));
    button.setText("Add new widget");
    button.setToolTipText("Add new widget to the dashboard");
    // The widget is only added if the user confirms the widget dialog; see addWidget.
    button.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        addWidget();
      }
    });

    // refresh all
    button = new Button(bar, SWT.PUSH);
    button.setLayoutData(buttonGd);
    button.setImage(images.getImage("/icons/eclipse3_update.gif"));
    button.setText("Refresh all");
    button.setToolTipText("Force the updates of all widgets now");
    button.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Asks the dashboard to refresh, then rebuilds the label from its range at that moment.
        dashboard.refresh();
        updateInfoLabel();
      }
    });

    // clear
    button = new Button(bar, SWT.PUSH);
    button.setLayoutData(buttonGd);
    button.setImage(images.getImage("icons/eclipse3_clear.gif"));
    button.setText("Remove all");
    button.setToolTipText("Remove all widgets from this dashboard");
    button.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Cancelling the confirmation leaves the dashboard untouched.
        if (!MessageDialog.openConfirm(Application.getShell(), "Please confirm", "Remove all widgets from this dashboard?")) {
          return;
        }
        dashboard.clear();
      }
    });

    // edit name
    button = new Button(bar, SWT.PUSH);
    button.setLayoutData(buttonGd);
    button.setImage(images.getImage("icons/eclipse3_edit.gif"));
    button.setText("Rename");
    button.setToolTipText("Rename this dashboard");
    button.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // The null validator accepts any text, including an empty name. On OK the model entry is
        // renamed from the dashboard's current name to the new value, and then the editor tab
        // shows that value. Cancel changes nothing.
        InputDialog input = new InputDialog(Application.getShell(), "Dashboard name", "New name:", dashboard.getName(), null);
        if (input.open() == Window.OK) {
          String value = input.getValue();
          DashboardsModel.getInstance().rename(dashboard.getName(), value);
          DashboardEditor.this.setPartName(value);
        }
      }
    });

    // left
    leftButton = new Button(bar, SWT.PUSH);
    leftButton.setImage(images.getButtonImage("/icons/e_back.gif"));
    // On macOS the arrows also get text labels; elsewhere they show only images.
    leftButton.setText(Util.isMac() ? "<" : "");
    // This layout data, indented 10 pixels, is shared by both arrow buttons.
    GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
    gd.horizontalIndent = 10;
    leftButton.setLayoutData(gd);
    leftButton.setToolTipText("Page backward");
    leftButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Moves the dashboard's window backward, shows the new bounds, then clears the combo
        // selection, since the window is now set by paging rather than by a chosen preset.
        dashboard.page(Direction.backward);
        updateInfoLabel();
        rangeTypeCombo.getCombo().deselectAll();
      }
    });

    // middle
    infoLabel = new Label(bar, SWT.NONE);
    infoLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

    // right
    rightButton = new Button(bar, SWT.PUSH);
    rightButton.setImage(images.getButtonImage("/icons/e_forward.gif"));
    rightButton.setText(Util.isMac() ? ">" : "");
    rightButton.setLayoutData(gd);
    rightButton.setToolTipText("Page forward");
    rightButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Mirror of the backward button, paging forward.
        dashboard.page(Direction.forward);
        updateInfoLabel();
        rangeTypeCombo.getCombo().deselectAll();
      }
    });
  }

  /**
   * Restore the active shell from its maximized state.
   */
  public void restore() {
    // No-op when the desktop has no active internal shell.
    InternalShell shell = desktop.getActiveShell();
    if (shell != null) {
      shell.setMaximized(false);
    }
  }

  /**
   * Add a new widget to dashboard.
   */
  private void addWidget() {
    Widget widget = new WidgetImpl(dashboard);
    // Before the dialog opens, the new widget gets the name New widget and one rule holding a
    // single condition: logger level, operation emore, value WARN.
    widget.getCriteria().addRule().addCondition(EventAttribute.loggerLevel, Operation.emore, LfsLevel.WARN.name());
    widget.setName("New widget");
    WidgetDialog dialog = new WidgetDialog(getSite().getShell(), widget);
    // Only a confirmed dialog adds the widget to the dashboard and opens it. On cancel the widget
    // object is dropped and the dashboard is unchanged.
    if (dialog.open() == Window.OK) {
      dashboard.add(widget);
      widget.open();
    }
  }

  /**
   * Update the information label.
   */
  private void updateInfoLabel() {
    // Prints both bounds of the dashboard's range, getTime(true) first and getTime(false) second,
    // with the pattern dd MMM HH:mm in the JVM default time zone. The text has a leading space,
    // then day, short month name and 24-hour time for each bound, joined by " - ".
    TimeRange range = dashboard.getRange();
    DateTimeZone dtz = DateTimeZone.forTimeZone(TimeZone.getDefault());
    DateTimeFormatter dtf = DateTimeFormat.forPattern("dd MMM HH:mm");
    infoLabel.setText(String.format(" %s - %s", dtf.withZone(dtz).print(range.getTime(true)), dtf.withZone(dtz).print(range.getTime(false))));
    // The text width changes with the range, so the bar is asked to lay the label out again.
    infoLabel.requestLayout();
  }

  /**
   * Listener for range type selection.
   */
  class RangeTypeListener implements SelectionListener {
    @Override
    public void widgetSelected(SelectionEvent e) {
      // The selection holds the entry just chosen in the combo.
      TimeRange range = (TimeRange) ((IStructuredSelection) rangeTypeCombo.getSelection()).getFirstElement();
      if (range == TimeRange.PARTICULAR_DAY) {
        // open time chooser
        DateTimeChooser dlg = new DateTimeChooser(DashboardEditor.this.getSite().getShell(), dashboard.getRange());
        dlg.setTimeVisible(false);
        // Cancelling puts the combo back to the dashboard's range and leaves the dashboard
        // unchanged. On OK the window runs from the chosen time to that time plus TimeRange.DAY,
        // stored on the selected TimeRange object itself.
        if (dlg.open() != Window.OK) {
          rangeTypeCombo.setSelection(new StructuredSelection(dashboard.getRange()));
          return;
        }
        // one day from the chosen time
        range.setCustomRange(dlg.getTime(), dlg.getTime() + TimeRange.DAY);
      }
      else if (range == TimeRange.CUSTOM_RANGE) {
        // open custom range dialog
        DateTimeRangeChooser dlg = new DateTimeRangeChooser(DashboardEditor.this.getSite().getShell(), dashboard.getRange());
        // The range dialog also shows times, and its two chosen times become the custom bounds.
        // Cancel is handled the same way as in the single-day case.
        dlg.setTimeVisible(true);
        if (dlg.open() != Window.OK) {
          rangeTypeCombo.setSelection(new StructuredSelection(dashboard.getRange()));
          return;
        }
        range.setCustomRange(dlg.getTime(), dlg.getTime2());
      }
      // Every path that reaches here, presets included, stores the range, refreshes the dashboard
      // and updates the label in that order, so the label reads the range just set.
      dashboard.setRange(range);
      dashboard.refresh();
      updateInfoLabel();
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
    }

  }

}
