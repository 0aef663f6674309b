/*
 * Draws the log model's bookmark and tag annotations as thin bars on an overview strip, each at a
 * height proportional to its event's position in the log. doPaint refills the inherited positions
 * table with each bar's pixel row. mouse2annotation reads that table back, so hovering shows a
 * tooltip and clicking navigates the view or opens a tag menu. Tags are drawn only when showTags
 * is set, and before bookmarks, so bookmarks end up on top.
 */
package com.braterio.logfaces.client.widgets;

import com.braterio.logfaces.client.editors.LogView;
import com.braterio.logfaces.client.model.EventStyles;
import com.braterio.logfaces.client.model.TagVO;
import com.braterio.logfaces.client.model.TagsModel;
import com.braterio.logfaces.client.model.data.Annotation;
import com.braterio.logfaces.client.model.data.AnnotationType;
import com.braterio.logfaces.client.utils.ContextMenuBuilder;
import com.braterio.logfaces.server.core.LogEvent;

import java.text.SimpleDateFormat;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * A composite to display index elements. Emphasize bookmarks and tags.
 */
public class OverviewTagBar extends OverviewBar {

	/**
	 * One rectangle is reused for every outline drawn, rather than allocating one per annotation.
	 */
	protected Rectangle rect = new Rectangle(0, 0, 0, 0);
	protected SimpleDateFormat timeFormat = new SimpleDateFormat("dd MMM HH:mm:ss | ");
	protected TagsModel tagsModel = TagsModel.getInstance();
	private boolean showTags;

	public OverviewTagBar(Composite parent, LogView view) {
		super(parent, view);
	}

	/**
	 * Paint overview OverviewBar
	 * 
	 * @param gc
	 */
	@Override
	protected void doPaint(GC gc) {
		if (model == null) {
			return;
		}
		// get size
		Point canvasSize = canvas.getSize();
		int modelSize = model.getSize();
		// When every row fits on the canvas at itemHight pixels each, no bars or hit positions are
		// kept. With a positive canvas height this also returns early for an empty model, so paint
		// does not divide by a zero modelSize.
		if (modelSize * itemHight < canvasSize.y) {
			// too small to show anything
			positions.clear();
			return;
		}
		
		positions.clear();
		// paint tags first
		if (showTags) {
			for (Annotation annotation : model.getAnnotations(AnnotationType.TAG)) {
				paint(annotation, gc, canvasSize, modelSize);
			}
		}
		// ...then bookmarks
		for (Annotation annotation : model.getAnnotations(AnnotationType.BOOKMARK)) {
			paint(annotation, gc, canvasSize, modelSize);
		}		
	}

	protected void paint(Annotation annotation, GC gc, Point canvasSize, int modelSize) {
		Color color = getColor(annotation);
		// An annotation with no color, such as a tag with no matching TagVO, is neither drawn nor
		// put in positions, so it cannot be hovered or clicked.
		if (color == null) {
			return;
		}
		Color stroke = color;
		// Scales the event index to a pixel row and clamps it so the bar stays inside the canvas.
		// With 1000 events and a 200-pixel canvas, location 500 maps to 500*200/1000 = 100, while
		// location 1000 maps to 200 and is pulled up to 200 - ANNOTATION_HEIGHT.
		int yy = Math.min(annotation.getLocation() * canvasSize.y / modelSize, canvasSize.y - ANNOTATION_HEIGHT);
		positions.put(yy, annotation);
		gc.setBackground(color);
		gc.fillRectangle(INSET, yy, canvasSize.x - 2 * INSET, ANNOTATION_HEIGHT);
		gc.setForeground(stroke);
		rect.x = INSET;
		rect.y = yy;
		rect.width = canvasSize.x - 2 * INSET;
		rect.height = ANNOTATION_HEIGHT;
		gc.setLineWidth(0);
		gc.drawRectangle(rect);
	}

	/**
	 * Bookmarks get one fixed color and a tag gets the color of the TagVO matched to its event;
	 * anything else yields null, which paint treats as "skip".
	 */
	protected Color getColor(Annotation annotation) {
		if (annotation.isBookmark()) {
			return EventStyles.BG_DRILL;
		}
		if (annotation.isTag()) {
			TagVO tag = tagsModel.findOne(annotation.getEvent());
			return tag != null ? tag.getColor() : null;
		}
		return null;
	}

	@Override
	protected void handleMouseDown(MouseEvent event) {
		// force hiding tooltip first
		tooltip.hideTooltip();
		// Get selection to navigate to
		Annotation annotation = mouse2annotation(event.y);
		if (annotation == null) {
			// blank area
			tooltip.hideTooltip();
			return;
		}
		// Context menu for tags ?
		if (event.button > 1) {
			TagVO tag = tagsModel.findOne(annotation.getEvent());
			if (tag != null) {
				ContextMenuBuilder.buildForTags(canvas, view, tag);
			}
		}
		// navigate to the annotation
		view.handleOverviewSelection(annotation.getLocation(), event.y);
	}

	@Override
	protected void handleMouseMove(MouseEvent me) {
		// Cursor and tooltip are reset on every move, so they vanish as soon as the pointer leaves
		// a bar.
		canvas.setCursor(defaultCursor);
		tooltip.hideTooltip();
		// Get selection for tooltip
		Annotation annotation = mouse2annotation(me.y);
		if (annotation != null) {
			canvas.setCursor(handCursor);
			// show tooltip for annotation
			if (me.x > 0 && me.x < canvas.getSize().x) {
				Point p = Display.getCurrent().getCursorLocation();
				LogEvent event = annotation.getEvent();
				String message = StringUtils.abbreviate(event.getMessage(), 120);
				String title = annotation.isBookmark() ? "bookmark" : event.getProperties().get(
						"tags");
				tooltip.showTooltip(true, p.x + 12, p.y + 20, String.format("%s: %s", title, message));
				tooltip.changeBackground(getColor(annotation));
			}
		}
	}

	@Override
	protected Annotation mouse2annotation(int y) {
		// search within +- ANNOTATION_HEIGHT pixels to catch an annotation
		for (int i = y - ANNOTATION_HEIGHT; i <= y + ANNOTATION_HEIGHT; i++) {
			Annotation annotation = positions.get(i);
			if (annotation != null) {
				return annotation;
			}
		}
		return null;
	}

	public boolean isShowTags() {
		return showTags;
	}

	/**
	 * Only stores the flag; tags appear or disappear the next time doPaint runs.
	 */
	public void setShowTags(boolean showTags) {
		this.showTags = showTags;
	}

}
