package com.braterio.logfaces.client.gis;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

import javax.swing.JButton;

import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.viewer.WaypointPainter;

/**
 * Places the button of each location over its point on the map; the buttons draw themselves.
 */
public class GisOverlayPainter extends WaypointPainter<GisLocation> {

	@Override
	protected void doPaint(Graphics2D g, JXMapViewer map, int width, int height) {
		Rectangle viewport = map.getViewportBounds();
		for (GisLocation location : getWaypoints()) {
			Point2D point = map.getTileFactory().geoToPixel(location.getPosition(), map.getZoom());
			JButton button = location.getButton();
			int x = (int) (point.getX() - viewport.getX());
			int y = (int) (point.getY() - viewport.getY());
			// the pin's tip sits on the location
			button.setLocation(x - button.getWidth() / 2, y - button.getHeight());
		}
	}
}
