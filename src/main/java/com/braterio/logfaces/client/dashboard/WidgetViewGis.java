/*
 * Shows the widget model's locations on a map in a GisComposite, which is built only on Windows;
 * other systems get a note instead. The map's zoom and center are restored at creation from the
 * widget's "zoom", "lat" and "lon" options, falling back to the last values held by GIS. close
 * writes them back into the options. While open, the view is registered on LfsEventBus so that
 * GIS_CONTEXT events open the map's context menu; close unregisters it before the shell closes.
 */
package com.braterio.logfaces.client.dashboard;

import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.gis.GIS;
import com.braterio.logfaces.client.gis.GisLocation;
import com.braterio.logfaces.client.options.Option;
import com.braterio.logfaces.client.options.ScalarOption;
import com.braterio.logfaces.client.types.LfcEvent;
import com.braterio.logfaces.client.widgets.GisComposite;
import com.braterio.logfaces.server.util.LfsEventBus;

import java.util.Map;

import org.eclipse.jface.util.Util;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.jxmapviewer.viewer.GeoPosition;

public class WidgetViewGis extends WidgetShell {
	/**
	 * Stays null off Windows; saveState and handleLfcEvent check for that before using it.
	 */
	private GisComposite gisComposite;
	
	public WidgetViewGis(Widget widget) {
		super(widget, widget.getDashboard().getDesktop());
	}
	

	protected void createWidgetView() {
		widgetView = new Composite(getContentPane(), SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		widgetView.setLayout(layout);
		widgetView.setLayoutData(new GridData(GridData.FILL_BOTH));

		if ( Util.isWindows() ) {
			gisComposite = new GisComposite(widgetView);
			loadState();
		} else {
			// The note is queued to run later on the UI thread, after the view has been built.
			Display.getDefault().asyncExec( () -> {
				note("Currently not supported on this OS", false, true);
			});
		}
		
		// Registration happens on every OS, matching the unconditional unregister in close.
		LfsEventBus.getInstance().register(this);
		setImage(ImageHolder.getInstance().getImage("icons/map.gif"));
	}

	private void saveState() {
		// If the map was never built or is already disposed, the existing options are left
		// untouched.
		if (gisComposite == null || gisComposite.isDisposed()) return;
		GeoPosition geoPos = gisComposite.getCenter();
		
		Map<String,Option> options = widget.getOptions();
		// Writing straight into the widget's options map replaces any earlier zoom, lat and lon,
		// so the map state outlives this view.
		options.put( "zoom", new ScalarOption("zoom", gisComposite.getZoom()));
		options.put( "lat", new ScalarOption("lat", geoPos.getLatitude()));
		options.put( "lon", new ScalarOption("lon", geoPos.getLongitude()));
	}

	private void loadState() {
		// Fallbacks: each option getter below receives the current value and uses it as its
		// default, e.g. getInt(zoom).
		int zoom = GIS.getInstance().getLastZoom();
		double lat = GIS.getInstance().getLastLat();
		double lon = GIS.getInstance().getLastLon();
		ScalarOption option = widget.getOption("zoom", ScalarOption.class);
		if ( option != null ) {
			zoom = option.getInt(zoom);
		}
		option = widget.getOption("lat", ScalarOption.class);
		if ( option != null ) {
			lat = option.getDouble(lat);
		}
		option = widget.getOption("lon", ScalarOption.class);
		if ( option != null ) {
			lon = option.getDouble(lon);
		}

		// Locations are loaded before the position is set, so the map opens on the restored center
		// and zoom.
		gisComposite.display(widget.getModel().makeLocations(), false);
		gisComposite.setPosition(zoom, lat, lon);
	}
	
	public void close(boolean visually) {
		// Saved before super.close, while the map composite can still be read.
		saveState();
		LfsEventBus.getInstance().unregister(this);
		
		super.close(visually);
	}
		
	@Subscribe
	public void handleLfcEvent(LfcEvent event) {
		// Events that arrive when no map exists are ignored.
		if (gisComposite == null) return;
		
		switch (event.getType()) {
		case GIS_CONTEXT:
			// For GIS_CONTEXT the event context is expected to be a GisLocation; all other types
			// fall through and are ignored.
			gisComposite.displayContextMenu((GisLocation) event.getContext());
			break;
		default:
			break;
		}
	}
	
}
