/*
 * Paints one ANNOTATION_HEIGHT-pixel stripe per level annotation of the model, coloured by its
 * type, and records each in positions by its pixel row. Mouse moves and clicks look the row up
 * through mouse2annotation, showing the event's message as a tooltip or asking the view to scroll
 * to the event.
 */
package com.braterio.logfaces.client.widgets;

import com.braterio.logfaces.client.editors.LogView;
import com.braterio.logfaces.client.model.EventStyles;
import com.braterio.logfaces.client.model.data.Annotation;
import com.braterio.logfaces.client.model.data.AnnotationType;
import com.braterio.logfaces.server.core.LogEvent;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Overview bar of warnings, errors and fatal events; a click scrolls the table to the event.
 */
public class OverviewLevelBar extends OverviewBar {

	public OverviewLevelBar(Composite parent, LogView view) {
		super(parent, view);
	}

	@Override
	protected void doPaint(GC gc) {
		if (model == null) {
			return;
		}
		Point canvasSize = canvas.getSize();
		int modelSize = model.getSize();
		// For example 20 rows of 18 pixels need 360 pixels, less than a 400-pixel canvas, so
		// nothing is painted.
		if (modelSize == 0 || modelSize * itemHight < canvasSize.y) {
			// every row is on screen: nothing to point at
			positions.clear();
			return;
		}
		positions.clear();
		// all level annotations share one store
		for (Annotation annotation : model.getAnnotations(AnnotationType.WARNING)) {
			Color color = getColor(annotation);
			// Location 500 of 1000 rows on a 200-pixel canvas gives row 100; location 999 gives
			// 199, clamped to 197 so the stripe stays inside. Annotations landing on the same row
			// overwrite each other in positions, the later one kept.
			int yy = Math.min(annotation.getLocation() * canvasSize.y / modelSize, canvasSize.y - ANNOTATION_HEIGHT);
			positions.put(yy, annotation);
			gc.setBackground(color);
			gc.fillRectangle(INSET, yy, canvasSize.x - 2 * INSET, ANNOTATION_HEIGHT);
		}
	}

	protected Color getColor(Annotation annotation) {
		switch (annotation.getType()) {
		case FATAL:
			return EventStyles.RULER_FATAL;
		case ERROR:
			return EventStyles.RULER_ERROR;
		case EXCEPTION:
			return EventStyles.RULER_EXCEPT;
		default:
			return EventStyles.RULER_WARN;
		}
	}

	@Override
	protected void handleMouseDown(MouseEvent event) {
		tooltip.hideTooltip();
		Annotation annotation = mouse2annotation(event.y);
		if (annotation != null) {
			// Passes both the event's index in the model and the clicked pixel row to the view.
			view.handleOverviewSelection(annotation.getLocation(), event.y);
		}
	}

	@Override
	protected void handleMouseMove(MouseEvent me) {
		canvas.setCursor(defaultCursor);
		tooltip.hideTooltip();
		Annotation annotation = mouse2annotation(me.y);
		// Points on the canvas's outer edge columns show no tooltip and keep the arrow cursor.
		if (annotation != null && me.x > 0 && me.x < canvas.getSize().x) {
			canvas.setCursor(handCursor);
			Point p = Display.getCurrent().getCursorLocation();
			LogEvent event = annotation.getEvent();
			// The tooltip sits just below and left of the pointer, with the message shortened to
			// 120 characters.
			tooltip.showTooltip(false, p.x - 12, p.y + 20, StringUtils.abbreviate(event.getMessage(), 120));
			tooltip.changeBackground(getColor(annotation));
		}
	}
}
