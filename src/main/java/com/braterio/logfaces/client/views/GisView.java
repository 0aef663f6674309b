/*
 * Shows on a map the geographic locations resolved from the log events of whichever LogView data
 * model is current, and keeps that map in step with the workbench. The current model is chosen
 * from the active editor when the view is built or activated, switched when another LogView is
 * activated or opened, and dropped when its LogView closes. Model events, the refresh action and a
 * change of the tile-source preference redraw the map through display(boolean), which stores the
 * resolved set in locations and stamps lastUpdate. With the "gis_sync_sel" preference on,
 * selecting a LogEvent in another part centers the map on that event.
 */
package com.braterio.logfaces.client.views;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.editors.LogView;
import com.braterio.logfaces.client.gis.GIS;
import com.braterio.logfaces.client.gis.GisLocation;
import com.braterio.logfaces.client.model.data.LogDataModel;
import com.braterio.logfaces.client.model.data.LogModelEvent;
import com.braterio.logfaces.client.model.data.LogModelListener;
import com.braterio.logfaces.client.types.LfcEvent;
import com.braterio.logfaces.client.widgets.GisComposite;
import com.braterio.logfaces.client.widgets.LabelContribution;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.util.LfsEventBus;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class GisView extends ViewPart
        implements LogModelListener, IPartListener, ISelectionListener, IEclipsePreferences.IPreferenceChangeListener {
    public static final String ID = "com.braterio.logfaces.client.gisView";
    private static final Logger log = LogManager.getLogger(GisView.class);
    /**
     * Shared GIS instance: it resolves events to locations and supplies the last zoom and
     * coordinates used to position the map on creation.
     */
    private GIS gis = GIS.getInstance();
    private GisComposite gisComposite;
    private boolean disposed;
    private IToolBarManager toolbar;
    private LabelContribution label;
    private LogDataModel model;
    /**
     * Last location set resolved for the whole model; display(boolean) replaces it and clear()
     * empties it.
     */
    private Set<GisLocation> locations;
    /**
     * Time of the last display(boolean) call, read by modelUpdated to throttle redraws of large
     * models.
     */
    private long lastUpdate;
    /**
     * Holds the "gis_sync_sel" flag read by selectionChanged and the toolbar toggle.
     */
    private IEclipsePreferences prefs = Application.getPrefs();

    public GisView() {
        // Registered at construction so handleLfcEvent receives bus events; dispose unregisters
        // it.
        LfsEventBus.getInstance().register(this);
    }

    @Override
    public void createPartControl(Composite parent) {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        window.getPartService().addPartListener(this);
        window.getSelectionService().addPostSelectionListener(this);
        toolbar = getViewSite().getActionBars().getToolBarManager();
        label = new LabelContribution();
        toolbar.add(label);
        toolbar.add(new Separator());
        toolbar.add(new SelectionSyncAction());
        toolbar.add(new RefreshAction());

        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        parent.setLayout(gridLayout);
        parent.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true, 1, 1));

        gisComposite = new GisComposite(parent);
        parent.layout(true);
        // The map is positioned from the stored GIS state before any model is shown.
        gisComposite.setPosition(gis.getLastZoom(), gis.getLastLat(), gis.getLastLon());
        // pickModel may set the model, which also schedules an asynchronous display(false); the
        // map is then centered on the model's selected event, if any.
        pickModel();
        if (model != null) {
            display(model.getSelectedEvent());
        }
        Application.getPrefs().addPreferenceChangeListener(this);
    }

    @Override
    public void dispose() {
        // Set first so updateLabel calls from runnables still queued on the display do nothing
        // once the view is gone.
        disposed = true;
        Application.getPrefs().removePreferenceChangeListener(this);
        LfsEventBus.getInstance().unregister(this);
        IWorkbenchWindow workbench = getSite().getWorkbenchWindow();
        workbench.getSelectionService().removePostSelectionListener(this);
        workbench.getPartService().removePartListener(this);
        if (model != null) {
            model.removeListener(this);
        }
        gisComposite.dispose();
        super.dispose();
    }

    @Override
    public void setFocus() {
    }

    @Override
    public void modelUpdated(LogModelEvent event) {
        if (model == null) {
            return;
        }
        switch (event) {
        case ADDED:
            // large models are redrawn at most every 5 seconds
            if (model.getSize() < 100 || System.currentTimeMillis() - lastUpdate > 5000) {
                display(false);
            }
            break;


        // Filtering and finalizing always redraw without throttling; any other event type is
        // ignored.
        case FILTERED:
        case FINALIZED:
            display(false);
            break;
        default:
            break;
        }
    }

    @Override
    public void partActivated(IWorkbenchPart part) {
        // When this view itself is activated it re-reads the active editor; activation of any
        // LogView switches to that view's model.
        if (part == this) {
            pickModel();
            return;
        }

        if (part instanceof LogView) {
            setModel(((LogView) part).getModel());
        }
    }

    @Override
    public void partDeactivated(IWorkbenchPart part) {
        if (part == this) {
            // The map state is saved when this view loses activation, but only while the composite
            // is still alive.
            if (gisComposite != null && !gisComposite.isDisposed()) {
                gisComposite.save();
            }
        }
    }

    @Override
    public void partOpened(IWorkbenchPart part) {
        // Opening a part is handled like activating it.
        partActivated(part);
    }

    @Override
    public void partClosed(IWorkbenchPart part) {
        if (part instanceof LogView) {
            // Only closing the LogView whose model is currently shown clears the map; other
            // LogViews closing leave it as is.
            if (model == ((LogView) part).getModel()) {
                clear();
            }
        }
    }

    @Override
    public void partBroughtToTop(IWorkbenchPart part) {

    }

    @Subscribe
    public void handleLfcEvent(LfcEvent event) {
        switch (event.getType()) {
        case GIS_CONTEXT:
            // A GIS_CONTEXT event must carry a GisLocation as its context, which is cast directly
            // to open the map's context menu there.
            gisComposite.displayContextMenu((GisLocation) event.getContext());
            break;
        default:
            break;
        }
    }

    @Override
    public void selectionChanged(IWorkbenchPart part, ISelection selection) {
        // Selection following is off unless the preference is true; the default is false.
        if (!prefs.getBoolean("gis_sync_sel", false)) {
            return;
        }
        // Selections made in this view and empty selections are ignored, and only the first
        // selected element is considered.
        if (selection instanceof IStructuredSelection && !part.equals(this)) {
            if (selection.isEmpty()) {
                return;
            }
            Object obj = ((IStructuredSelection) selection).getFirstElement();
            if (obj instanceof LogEvent) {
                display((LogEvent) obj);
            }

        }
    }

    @Override
    public void preferenceChange(final IEclipsePreferences.PreferenceChangeEvent event) {
        String key = event.getKey();
        // A new tile source needs a full reload, so refresh is true here.
        if ("lfs_tiles_url".equals(key)) {
            display(true);
        }
    }

    /**
     * Toggle action whose check state mirrors the stored "gis_sync_sel" preference.
     */
    class SelectionSyncAction extends Action {
        public SelectionSyncAction() {
            super("sync", IAction.AS_CHECK_BOX);
            setToolTipText("Link with data active data model");
            setImageDescriptor(MainPlugin.getImageDescriptor("/icons/link.png"));
            setId(SelectionSyncAction.this.getClass().getName());
            setChecked(prefs.getBoolean("gis_sync_sel", false));
        }

        @Override
        public void run() {
            // The new state is the inverse of the stored value, not of the action's own check
            // state, so the preference stays the source of truth.
            boolean sync = prefs.getBoolean("gis_sync_sel", false);
            setChecked(!sync);
            sync = isChecked();

            prefs.putBoolean("gis_sync_sel", isChecked());
            log.info("selection {} syncronized",
                    prefs.getBoolean("gis_sync_sel", false) ? "is" : "not");
        }
    }

    class RefreshAction extends Action {
        public RefreshAction() {
            setToolTipText("Refresh the map");
            setImageDescriptor(MainPlugin.getImageDescriptor("/icons/eclipse3_update.gif"));
            setId(RefreshAction.this.getClass().getName());

        }

        @Override
        public void run() {
            // The redraw is queued on the display rather than run inside the action callback.
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    display(true);
                }
            });
        }
    }

    /**
     * Detaches from the model first, then empties the stored locations, the map and the label.
     */
    private void clear() {
        setModel(null);
        locations.clear();
        gisComposite.clear();
        updateLabel("");
    }

    /**
     * Only an active editor that is a LogView supplies a model; with no page, no editor or another
     * editor type the current model is kept.
     */
    private void pickModel() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        IWorkbenchPage page = window.getActivePage();
        if (page != null) {
            IEditorPart editor = page.getActiveEditor();
            if (editor != null) {
                if (editor instanceof LogView) {
                    setModel(((LogView) editor).getModel());
                }
            }
        }
    }

    private void setModel(LogDataModel newmodel) {
        // Setting the same model again is a no-op, so the listener is never added twice and no
        // redundant redraw is queued.
        if (model == newmodel) {
            return;
        }
        // Setting null only detaches the listener; the map is not redrawn here.
        if (newmodel == null) {
            if (model != null) {
                model.removeListener(this);
            }
            model = null;
            return;
        }

        if (model != null) {
            model.removeListener(this);
        }
        model = newmodel;
        model.addListener(this);
        // The first drawing of a new model is queued on the display, and any failure inside it is
        // logged so it does not escape the runnable.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                try {
                    display(false);
                } catch (Throwable e) {
                    log.error(e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Stamps lastUpdate even when no model is set; with no model an empty location set is drawn
     * and the label blanked. Otherwise the refresh flag is passed to both resolution and drawing,
     * and the label ends with the location count.
     */
    private void display(boolean refresh) {
        lastUpdate = System.currentTimeMillis();
        if (model == null) {
            gisComposite.display(Sets.<GisLocation>newHashSet(), refresh);
            updateLabel("");
            return;
        }
        updateLabel(String.format("%s", refresh ? "realoading" : "updating"));
        locations = gis.resolve(model.getViewData(), refresh);
        gisComposite.display(locations, refresh);
        updateLabel(String.format("locations: %d   ", locations.size()));
    }

    /**
     * Resolves just the one event and centers the map on the result; a null event or one that
     * resolves to no location leaves the map untouched. The local set shadows the field, so the
     * stored locations are not changed.
     */
    private void display(LogEvent event) {
        if (event == null) {
            return;
        }
        Set<GisLocation> locations = gis.resolve(Lists.<LogEvent>newArrayList(event), false);
        if (!locations.isEmpty()) {
            gisComposite.centerAt(locations);
        }
    }

    /**
     * Does nothing after dispose, and any exception from the label or toolbar is swallowed so a
     * label update never breaks a redraw.
     */
    private void updateLabel(String text) {
        try {
            if (disposed) {
                return;
            }
            label.setText(text);
            toolbar.update(true);
        } catch (Exception e) {
            // nothing
        }
    }
}
