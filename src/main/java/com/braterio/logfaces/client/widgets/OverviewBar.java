package com.braterio.logfaces.client.widgets;

import com.braterio.logfaces.client.editors.LogView;
import com.braterio.logfaces.client.model.data.Annotation;
import com.braterio.logfaces.client.model.data.LogDataModel;
import com.braterio.logfaces.client.model.data.LogModelEvent;
import com.braterio.logfaces.client.model.data.LogModelListener;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * A narrow bar beside a log table that marks where annotations sit in the whole model, scaled to
 * the bar's height. Subclasses choose the annotations and paint them; the bar repaints whenever
 * the view's model changes.
 */
public abstract class OverviewBar implements LogModelListener {

	protected static final int INSET = 1;
	protected static final int ANNOTATION_HEIGHT = 3;

	protected Canvas canvas;
	protected LogView view;
	protected LogDataModel model;
	/** height of one table row; nothing is drawn while every row fits on screen */
	protected int itemHight = 1;
	/** painted annotations by their pixel row, for mouse look-ups */
	protected Map<Integer, Annotation> positions = new HashMap<>();
	protected TooltipHandler tooltip;
	protected Cursor defaultCursor;
	protected Cursor handCursor;

	public OverviewBar(Composite parent, LogView view) {
		this.view = view;
		canvas = new Canvas(parent, SWT.DOUBLE_BUFFERED);
		tooltip = new TooltipHandler(parent.getShell());
		defaultCursor = canvas.getDisplay().getSystemCursor(SWT.CURSOR_ARROW);
		handCursor = canvas.getDisplay().getSystemCursor(SWT.CURSOR_HAND);

		canvas.addPaintListener(e -> doPaint(e.gc));
		canvas.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				handleMouseDown(e);
			}
		});
		canvas.addMouseMoveListener(this::handleMouseMove);
		canvas.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseExit(MouseEvent e) {
				tooltip.hideTooltip();
			}
		});
		canvas.addDisposeListener(e -> {
			if (model != null) {
				model.removeListener(this);
			}
			tooltip.dispose();
		});
	}

	public Control getControl() {
		return canvas;
	}

	/**
	 * Follows the model of the given view from now on.
	 */
	public void setView(LogView view) {
		if (model != null) {
			model.removeListener(this);
		}
		this.view = view;
		this.model = view.getModel();
		if (model != null) {
			model.addListener(this);
		}
		if (view.getTableViewer() != null) {
			itemHight = Math.max(1, view.getTableViewer().getTable().getItemHeight());
		}
		redraw();
	}

	@Override
	public void modelUpdated(LogModelEvent modelEvent) {
		redraw();
	}

	protected void redraw() {
		if (canvas.isDisposed()) {
			return;
		}
		Display display = canvas.getDisplay();
		if (display.getThread() == Thread.currentThread()) {
			canvas.redraw();
		} else {
			display.asyncExec(() -> {
				if (!canvas.isDisposed()) {
					canvas.redraw();
				}
			});
		}
	}

	protected abstract void doPaint(GC gc);

	protected abstract void handleMouseDown(MouseEvent event);

	protected abstract void handleMouseMove(MouseEvent event);

	/**
	 * The annotation painted within ANNOTATION_HEIGHT pixels of the given row, or null.
	 */
	protected Annotation mouse2annotation(int y) {
		for (int i = y - ANNOTATION_HEIGHT; i <= y + ANNOTATION_HEIGHT; i++) {
			Annotation annotation = positions.get(i);
			if (annotation != null) {
				return annotation;
			}
		}
		return null;
	}
}
