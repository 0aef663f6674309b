/*
 * Shows a widget model's total count as one large number in a bordered label, colored through an
 * optional "rangeColors" option. createWidgetView builds the label and hooks shell resizes to
 * adjustFont, and display also calls adjustFont, so the number is rescaled to the label height
 * each time the shell is shown or resized. adjustFont replaces the font this view owns on every
 * call, and close releases it only once the shell is really disposed. Double-clicking the number
 * calls widget.fetch.
 */
package com.braterio.logfaces.client.dashboard;

import com.braterio.logfaces.client.model.EventStyles;
import com.braterio.logfaces.client.options.RangeColorOption;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class WidgetViewCounter extends WidgetShell {
	private Label label;
	/**
	 * Owned by this view: null until the first adjustFont, replaced on each later call and
	 * disposed in close.
	 */
	private Font theFont;	

	public WidgetViewCounter(Widget anWidget) {
		super(anWidget, anWidget.getDashboard().getDesktop());
	}
	
	protected void createWidgetView() {
		Composite container = new Composite(getContentPane(), SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		container.setLayout(layout);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// The color is chosen once here from the count at creation time; adjustFont later
		// refreshes the text but not the foreground.
		int value = widget.getModel().getTotalCounts();
		Color fgColor = EventStyles.FG_LFS;
		RangeColorOption option = widget.getOption("rangeColors", RangeColorOption.class);
		// Without the option the default EventStyles.FG_LFS is kept; with it, the option maps the
		// current count to a color.
		if (option != null) {
			fgColor = option.getColor(value);
		}
		

		label = new Label(container, SWT.CENTER | SWT.BORDER);
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		label.setBackground(EventStyles.BG_LFS);
		label.setForeground(fgColor);
		label.setToolTipText("Double click to drill down");
		label.setText( String.format("%d", value));
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				widget.fetch();
			}
		});
		
		// Each resize of the shell rescales the number to the label's new height.
		addControlListener(new ControlListener() {
			public void controlMoved(ControlEvent e) {
			}
			public void controlResized(ControlEvent e) {
				adjustFont();
			}
		});
		
		widgetView = container;
	}
	
	public void updateTitle() {
		// This sets the shell's title text, not the label's.
		this.setText(String.format("  %s", widget.getName()));
	}

	public void display() {
		super.display();
		// Sizes the font at display time as well, not only on later resize events.
		adjustFont();
	}
	
	public void close( boolean visually) {
		super.close(visually);
		// This class creates the font, so it disposes it here once the shell is gone; a cancelled
		// removal keeps both. Nulling it keeps a later adjustFont from disposing it twice.
		if (!isDisposed()) return;
		if (theFont != null) theFont.dispose();
		theFont = null;
	}
	
	// must be called in UI thread
	protected void adjustFont() {
		if (label != null && ! label.isDisposed()) {

			// adjust font size to fill the container maximally
			Rectangle rect = label.getBounds();
			int height = rect.height;
			// The font size in points is two thirds of the label's pixel height, e.g. a 90 px
			// label gives padding 30 and size 60.
			int padding = height / 3;
			height = height - padding;
			
	
			// Only one font is held at a time, so the previous one is released before the next is
			// created.
			if (theFont != null) theFont.dispose();
			theFont  = new Font(Display.getDefault(), "Lucida Grande", height, SWT.NONE);
			label.setFont(theFont);
			// Rereads the model total, so a resize also shows a count that changed since creation.
			label.setText( String.format("%d", widget.getModel().getTotalCounts()));
		}
	}
}
