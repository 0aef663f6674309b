/*
 * Composite that paints itself as a blue rounded rectangle with a black outline, inset 2 pixels
 * from its client area. The paint listener recomputes the shape from the current client area on
 * every paint. getNoMarginsGridLayout returns a layout with no margins or spacing, which callers
 * may apply themselves.
 */
package com.braterio.logfaces.client.views.test;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public final class CommandRoundedComposite extends Composite {

	public CommandRoundedComposite(final Composite parentComposite) {
		super(parentComposite, SWT.NO_REDRAW_RESIZE);
		drawRoundedComposite();
	}

	public void drawRoundedComposite() {
		addPaintListener(new PaintListener() {
			public void paintControl(final PaintEvent e) {
				GC gc = e.gc;
				int arcWidth = 35;
				int arcHeight = 35;

				Rectangle rect = getClientArea();
				// Draw main filled rectangle.
				gc.setClipping(rect.x + 2, rect.y + 2, rect.width - 5, rect.height - 4);
				gc.setLineStyle(SWT.LINE_SOLID);

				gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_BLUE));
				gc.fillRoundRectangle(rect.x + 2, rect.y + 2, rect.width - 4, rect.height - 3, arcWidth, arcHeight);

				gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));

				// Draw rounded outline.
				gc.drawRoundRectangle(rect.x + 2, rect.y + 2, rect.width - 5, rect.height - 4, arcWidth, arcHeight);
			}
		});
	}

	public GridLayout getNoMarginsGridLayout() {
		GridLayout gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		return gridLayout;

	}
}
