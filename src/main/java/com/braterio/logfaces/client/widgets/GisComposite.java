/*
 * Embeds a Swing map viewer inside an SWT composite through an AWT frame bridge, with drag
 * panning, a centering click listener and cursor-anchored wheel zoom, and draws location markers
 * through an overlay painter. Callers push a set of GisLocation values into display, which
 * replaces both the viewer's child buttons and the painter's waypoints, while clear empties both
 * and returns to the default location. The tile factory is a static field shared by every
 * instance, and a refresh in display replaces that field and attaches the new factory to this
 * viewer. The viewer's center and zoom are written to the GIS singleton by save, which dispose
 * also calls, and setPosition applies such values back.
 */
package com.braterio.logfaces.client.widgets;

import com.google.common.collect.Sets;
import com.braterio.logfaces.client.actions.FollowEventAction;
import com.braterio.logfaces.client.actions.QueryGisAction;
import com.braterio.logfaces.client.gis.GIS;
import com.braterio.logfaces.client.gis.GisLocation;
import com.braterio.logfaces.client.gis.GisOverlayPainter;
import com.braterio.logfaces.client.types.TimeRange;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.net.URLConnection;
import java.util.Set;
import java.util.TimeZone;

import javax.swing.ToolTipManager;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.input.CenterMapListener;
import org.jxmapviewer.input.PanMouseInputListener;
import org.jxmapviewer.input.ZoomMouseWheelListenerCursor;
import org.jxmapviewer.viewer.DefaultTileFactory;
import org.jxmapviewer.viewer.GeoPosition;
import org.jxmapviewer.viewer.WaypointPainter;

/**
 * Composite for GIS view
 */
@SuppressWarnings("restriction")
public class GisComposite extends Composite
{
    private GIS gis = GIS.getInstance();
    private JXMapViewer mapViewer;
    private WaypointPainter<GisLocation> painter;
    /**
     * Static, so one tile factory and its tile cache are shared by every instance; it is built
     * once when the class loads, from the tile info that GIS.getInstance() supplies.
     */
    private static DefaultTileFactory tileFactory = newTileFactory();

    /**
     * Subclasses DefaultTileFactory only to add request headers to tile downloads; the tile source
     * info still comes from the GIS singleton.
     */
    private static DefaultTileFactory newTileFactory()
    {
        return new DefaultTileFactory(GIS.getInstance().getTileFactoryInfo())
        {
            protected void addCustomRequestProperties(URLConnection connection)
            {
                // Both headers are set on each URLConnection this factory prepares for a tile
                // request.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:143.0) Gecko/20100101 Firefox/143.0");
                connection.setRequestProperty("Referer", "https://www.mapclient.example/gis-client");
            }
        };
    }

    // =======================================================================
    public GisComposite(Composite parent)
    {
        // SWT.EMBEDDED is needed for SWT_AWT.new_Frame to host an AWT frame in this composite;
        // NO_BACKGROUND stops SWT from painting a background over the area the Swing viewer draws.
        super(parent, SWT.EMBEDDED | SWT.NO_BACKGROUND);
        setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        mapViewer = new JXMapViewer();
        // setting up java compatible environment to draw inside
        Frame frame = SWT_AWT.new_Frame(this);
        // The frame holds only the viewer in a 1x1 grid so the map fills the embedded area;
        // 600x600 is only the preferred starting size.
        frame.setPreferredSize(new Dimension(600, 600));
        frame.setLayout(new GridLayout(1, 1));
        frame.add(mapViewer);

        mapViewer.setTileFactory(tileFactory);

        // Add interactions
        PanMouseInputListener mia = new PanMouseInputListener(mapViewer);
        // The pan listener is registered for both button and motion events, since a drag needs the
        // press followed by the moves.
        mapViewer.addMouseListener(mia);
        mapViewer.addMouseMotionListener(mia);
        mapViewer.addMouseListener(new CenterMapListener(mapViewer));

        mapViewer.addMouseWheelListener(new ZoomMouseWheelListenerCursor(mapViewer));

        painter = new GisOverlayPainter();
        mapViewer.setOverlayPainter(painter);

        // Zero initial delay makes Swing tooltips appear at once; the ToolTipManager is shared, so
        // this applies to all Swing tooltips in the process, not just this map.
        ToolTipManager.sharedInstance().setInitialDelay(0);
    }

    /**
     * Sets the zoom first, then centers on the given latitude and longitude; the arguments match
     * the values save passes to GIS.savePosition.
     */
    public void setPosition(int zoom, double latitude, double longitude)
    {
        mapViewer.setZoom(zoom);
        mapViewer.setCenterPosition(new GeoPosition(latitude, longitude));
    }

    // =======================================================================
    @Override
    public void dispose()
    {
        // Persists the current view through save when the widget is disposed.
        save();
    }

    public void save()
    {
        // Returns without saving once this composite is already disposed.
        if (isDisposed())
            return;
        GeoPosition center = mapViewer.getCenterPosition();
        gis.savePosition(center.getLatitude(), center.getLongitude(), mapViewer.getZoom());
    }

    public void clear()
    {
        // Removes the location buttons added by display and empties the painter's waypoints, so
        // neither buttons nor markers remain on the map.
        mapViewer.removeAll();
        painter.setWaypoints(Sets.newHashSet());
        // restore view to default location
        mapViewer.setAddressLocation(gis.getDefaultLocation().getPosition());
        mapViewer.repaint();
    }

    public void display(Set<GisLocation> locations, boolean refresh)
    {
        if (refresh)
        {
            // A refresh disposes the shared factory and builds a new one, so tiles are fetched
            // again; the new cache's needMoreMemory is called before the viewer switches to the
            // factory.
            tileFactory.dispose();
            tileFactory = newTileFactory();
            tileFactory.getTileCache().needMoreMemory();
            mapViewer.setTileFactory(tileFactory);
        }

        // Buttons and waypoints are replaced, not merged: each location adds its button as a child
        // component, and the same set becomes the painter's waypoints.
        mapViewer.removeAll();
        for (GisLocation location : locations)
        {
            mapViewer.add(location.getButton());
        }
        painter.setWaypoints(locations);
        mapViewer.repaint();
    }

    public void centerAt(Set<GisLocation> locations)
    {
        // With a non-empty set, the address location becomes the first element the iterator
        // returns, which for an unordered set can be any of them; with an empty set the view
        // recenters on the address location set earlier, such as the default one restored by
        // clear.
        if (!locations.isEmpty())
            mapViewer.setAddressLocation(locations.iterator().next().getPosition());
        mapViewer.recenterToAddressLocation();
    }

    // =======================================================================

    public int getZoom()
    {
        return mapViewer.getZoom();
    }

    public GeoPosition getCenter()
    {
        return mapViewer.getCenterPosition();
    }

    // =============================================================
    // Context menu for a map location
    // =============================================================
    public void displayContextMenu(GisLocation location)
    {
        // No menu is shown while the map is hidden.
        if (!isVisible())
            return;

        MenuManager menuMgr = new MenuManager("exportPopup");
        // The manager drops its items before each showing, so menuAboutToShow rebuilds them for
        // this location.
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener()
        {
            public void menuAboutToShow(IMenuManager manager)
            {
                manager.add(new FollowEventAction(location));

                // query same ip event menu
                MenuManager subMenu = new MenuManager(String.format("Query '%s' related data..", location.getIp()));
                subMenu.add(new QueryGisAction(location, TimeRange.BEFORE_1_HOUR, TimeZone.getDefault()));
                subMenu.add(new QueryGisAction(location, TimeRange.BEFORE_2_HOURS, TimeZone.getDefault()));
                subMenu.add(new QueryGisAction(location, TimeRange.BEFORE_4_HOURS, TimeZone.getDefault()));
                subMenu.add(new QueryGisAction(location, TimeRange.BEFORE_8_HOURS, TimeZone.getDefault()));
                subMenu.add(new QueryGisAction(location, TimeRange.BEFORE_1_DAY, TimeZone.getDefault()));
                subMenu.add(new QueryGisAction(location, TimeRange.BEFORE_2_DAY, TimeZone.getDefault()));

                subMenu.add(new QueryGisAction(location, TimeRange.BEFORE_1_WEEK, TimeZone.getDefault()));
                subMenu.add(new QueryGisAction(location, TimeRange.BEFORE_2_WEEKS, TimeZone.getDefault()));
                subMenu.add(new QueryGisAction(location, TimeRange.BEFORE_1_MONTH, TimeZone.getDefault()));
                manager.add(subMenu);
            }
        });
        // The menu opens at the cursor's current screen position.
        Point point = getDisplay().getCursorLocation();
        Menu menu = menuMgr.createContextMenu(this);
        menu.setLocation(point);
        menu.setVisible(true);
    }
}
