/*
 * Provides the common base for widget windows as internal shells on a desktop form, with one
 * content area that shows either a status note or a chart built by a subclass. note() and
 * display() both dispose whatever is showing, add the new control, and put the shell back at its
 * earlier bounds after packing. Commands from the window (fetch, refresh, setup, close) are passed
 * to the widget, and each first returns if the shell is already disposed. Moving or resizing the
 * shell updates the minimum size of an enclosing scrolled area.
 */
package com.braterio.logfaces.client.dashboard;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.client.widgets.NoteComposite;
import com.novocode.ishell.DesktopForm;
import com.novocode.ishell.InternalShell;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public abstract class WidgetShell extends InternalShell implements WidgetView {

	protected Widget widget;
	protected NoteComposite note;
	protected Composite widgetView;
	protected DesktopForm desktop;
	
	public WidgetShell(Widget widget, DesktopForm desktop) {
		super(desktop, 66640);

		this.desktop = desktop;
		this.widget = widget;
		// The bounds field is inherited from InternalShell and is seeded from the widget's saved
		// bounds.
		this.bounds = widget.getBounds();
		this.setImage(ImageHolder.getInstance().getImage(widget.getSliceInfo()));
		
		updateTitle();

		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.horizontalSpacing = 0;

		contentPane.setLayout(layout);
		
		addControlListener(new ControlListener() {
			
			@Override
			public void controlResized(ControlEvent e) {
				rebound();
			}
			
			@Override
			public void controlMoved(ControlEvent e) {
				rebound();
			}
		});
	}
	
	/**
	 * After a move or resize, the desktop's preferred size is set as the scroll area's minimum, so
	 * scroll bars can reach a widget dragged past the visible edge.
	 */
	private void rebound() {
		
		if (isDisposed())
			return;

		if (desktop.getParent() instanceof ScrolledComposite) {
			
			ScrolledComposite scrollable = (ScrolledComposite) desktop.getParent();		
			
			Point point = desktop.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			scrollable.setMinSize(point);			
		}
	}

	public void updateTitle() {
		
		if (isDisposed())
			return;

		// With data the title shows, for example, "  Errors  (Events: 120, Levels: 3)", adding an
		// "s" only when the slice name does not already end in one.
		if (widget.getModel().hasData())
			setText(String.format("  %s  (Events: %d, %s%s: %d)", widget.getName(), 
					widget.getModel().getTotalCounts(), 
					widget.getSliceInfo().getName(),
					widget.getSliceInfo().getName().endsWith("s") ? "" : "s",
					widget.getModel().getProjections().size()));
		else
			setText(String.format("  %s", widget.getName()));
	}

	@Override
	public void fetch() {

		if (isDisposed())
			return;		

		widget.fetch();
	}
	
	@Override
	public void refresh() {

		if (isDisposed())
			return;		

		widget.refresh();
		updateTitle();
	}

	@Override
	public void setup() {
		
		if (isDisposed())
			return;		

		// The widget's setup can close this shell and open a new one, so disposal is checked again
		// before the title is touched.
		widget.setup();
		if (isDisposed())
			return;		
		
		updateTitle();
	}

	@Override
	public void open() {

		if (isDisposed())
			return;		

		super.open();
		
		setBounds(widget.getBounds());
		updateTitle();		
	}

	@Override
	public void close() {
		close(true);
	}
	
	@Override
	public void close(boolean remove) {

		if (isDisposed())
			return;

		// Removal asks for confirmation first; cancelling leaves the shell open and the widget on
		// the dashboard.
		if (remove) {
			
			if (!MessageDialog.openConfirm(Application.getShell(), "Please confirm", "Remove this widget from dashboard?"))
				return;			

			widget.remove();
		}

		super.close();
	}

	@Override
	public void note(String text, boolean disable, boolean ok) {

		if (isDisposed())
			return;		

		// The bounds are copied first because pack() resizes the shell to its preferred size;
		// setBounds then restores the position and size.
		Rectangle rect = new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);

		enableControls(!disable);
		
		cleanup();		
		
		note = new NoteComposite(contentPane, text, ok ? "icons/message_info.gif" : "icons/task_warning_misc.gif");
		GridData gd = new GridData(GridData.CENTER, GridData.CENTER, true, true, 1, 1);
		note.setLayoutData(gd);		

		pack(true);		
		setBounds(rect);
		
		// While controls are disabled the note text also serves as the title; otherwise the title
		// falls back to the plain widget name.
		if (disable)
			setText(text);
		else
			setText(widget.getName());
	}

	@Override
	public void display() {

		if (isDisposed())
			return;		

		Rectangle rect = new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);

		enableControls(true);
		
		cleanup();		
		
		createWidgetView();
		GridData gd = new GridData(GridData.FILL_BOTH);
		widgetView.setLayoutData(gd);		

		pack(true);
		setBounds(rect);

		updateTitle();
	}
	
	/**
	 * Subclasses must assign widgetView here, since display() sets its layout data right after
	 * this call.
	 */
	protected abstract void createWidgetView();
	
	/**
	 * Disposes the current note or chart view, so only one of them is ever in the content pane.
	 */
	private void cleanup() {
		
		if (note != null && !note.isDisposed())
			note.dispose();
		
		if (widgetView != null && !widgetView.isDisposed())
			widgetView.dispose();

		note = null;
		widgetView = null;
	}

	@Override
	public boolean isMaximized() {
		return super.getMaximized();
	}

	@Override
	public void setMaximized(boolean maximized) {
		super.setMaximized(maximized);
		
		Utils.displayOneTimeTip("tip.dahsboard.max", "Press ESC to exit maximized preview\n\n(this message will not appear again)");
	}
}
