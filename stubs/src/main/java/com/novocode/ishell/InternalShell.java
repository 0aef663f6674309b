/*
 * Stand-in for com.novocode.ishell.InternalShell of the "ishell" library (internal windows in
 * SWT), which no registry serves. Only the members the dashboards call, written from those calls:
 * a window inside a DesktopForm with a title bar (image, text, maximize and close buttons) above
 * its content pane; it is moved by dragging the title bar, resized by dragging its right or lower
 * edge or their corner, and maximized to fill the desktop.
 */
package com.novocode.ishell;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class InternalShell extends Composite {

	private static final int GRIP = 12;

	/** the window's bounds on the desktop while it is not maximized */
	protected Rectangle bounds = new Rectangle(0, 0, 300, 200);
	/** where the subclasses put their content */
	protected Composite contentPane;

	private final DesktopForm desktop;
	private final Composite titleBar;
	private final Label imageLabel;
	private final Label textLabel;
	private Button maxButton;
	private Button closeButton;
	private boolean maximized;
	private Point dragFrom;
	/** the edges being dragged, SWT.RIGHT and/or SWT.BOTTOM, or 0 */
	private int resizing;

	public InternalShell(DesktopForm desktop, int style) {
		super(desktop, SWT.BORDER);
		this.desktop = desktop;
		setVisible(false);

		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		// the window's own strips along its right and lower edges, not covered by the content, take the resize grip
		layout.marginRight = 4;
		layout.marginBottom = 4;
		layout.verticalSpacing = 0;
		super.setLayout(layout);

		titleBar = new Composite(this, SWT.NONE);
		titleBar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		titleBar.setBackground(getDisplay().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND));
		GridLayout tl = new GridLayout(4, false);
		tl.marginHeight = 1;
		tl.marginWidth = 2;
		titleBar.setLayout(tl);
		imageLabel = new Label(titleBar, SWT.NONE);
		textLabel = new Label(titleBar, SWT.NONE);
		textLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		if ((style & SWT.MAX) != 0) {
			maxButton = new Button(titleBar, SWT.PUSH | SWT.FLAT);
			maxButton.setText("\u25a1");
			maxButton.addListener(SWT.Selection, e -> setMaximized(!maximized));
		}
		if ((style & SWT.CLOSE) != 0) {
			closeButton = new Button(titleBar, SWT.PUSH | SWT.FLAT);
			closeButton.setText("\u00d7");
			closeButton.addListener(SWT.Selection, e -> close());
		}

		contentPane = new Composite(this, SWT.NONE);
		contentPane.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Listener mover = this::drag;
		for (org.eclipse.swt.widgets.Control c : new org.eclipse.swt.widgets.Control[] { titleBar, imageLabel, textLabel }) {
			c.addListener(SWT.MouseDown, mover);
			c.addListener(SWT.MouseMove, mover);
			c.addListener(SWT.MouseUp, mover);
		}
		if ((style & SWT.RESIZE) != 0) {
			Listener sizer = this::resize;
			addListener(SWT.MouseDown, sizer);
			addListener(SWT.MouseMove, sizer);
			addListener(SWT.MouseUp, sizer);
		}
		addListener(SWT.MouseDown, e -> activate());
		contentPane.addListener(SWT.MouseDown, e -> activate());
		addListener(SWT.Dispose, e -> desktop.removed(this));
	}

	public Composite getContentPane() {
		return contentPane;
	}

	public void setText(String text) {
		textLabel.setText(text != null ? text : "");
		titleBar.layout(true);
	}

	public void setImage(Image image) {
		imageLabel.setImage(image);
		titleBar.layout(true);
	}

	/** Enables or disables the title bar's buttons. */
	public void enableControls(boolean enabled) {
		if (maxButton != null) {
			maxButton.setEnabled(enabled);
		}
		if (closeButton != null) {
			closeButton.setEnabled(enabled);
		}
	}

	/** Shows the window in front of the others. */
	public void open() {
		if (desktop.opensMaximized()) {
			maximized = true;
			fillDesktop();
		}
		setVisible(true);
		activate();
	}

	/** Closes and disposes the window. */
	public void close() {
		dispose();
	}

	public boolean getMaximized() {
		return maximized;
	}

	/** A maximized window fills the desktop; restoring it gives back its former bounds. */
	public void setMaximized(boolean maximized) {
		if (this.maximized == maximized) {
			return;
		}
		this.maximized = maximized;
		if (maximized) {
			fillDesktop();
			activate();
		} else {
			titleBar.setVisible(true);
			((GridData) titleBar.getLayoutData()).exclude = false;
			super.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
			layout(true);
		}
	}

	void fillDesktop() {
		boolean title = desktop.isShowMaximizedTitle();
		titleBar.setVisible(title);
		((GridData) titleBar.getLayoutData()).exclude = !title;
		Rectangle area = desktop.getClientArea();
		super.setBounds(area.x, area.y, area.width, area.height);
		layout(true);
	}

	private void activate() {
		desktop.activate(this);
	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		bounds = new Rectangle(x, y, width, height);
		if (!maximized) {
			super.setBounds(x, y, width, height);
		}
	}

	@Override
	public void setBounds(Rectangle rect) {
		setBounds(rect.x, rect.y, rect.width, rect.height);
	}

	/** Packing keeps the window's place; only its size follows the content. */
	@Override
	public void pack(boolean changed) {
		if (maximized) {
			layout(changed);
			return;
		}
		Point size = computeSize(SWT.DEFAULT, SWT.DEFAULT, changed);
		setBounds(bounds.x, bounds.y, size.x, size.y);
		layout(changed);
	}

	private void drag(Event e) {
		if (maximized) {
			return;
		}
		switch (e.type) {
		case SWT.MouseDown:
			activate();
			dragFrom = getDisplay().getCursorLocation();
			break;
		case SWT.MouseMove:
			if (dragFrom != null) {
				Point now = getDisplay().getCursorLocation();
				setBounds(Math.max(0, bounds.x + now.x - dragFrom.x), Math.max(0, bounds.y + now.y - dragFrom.y), bounds.width,
						bounds.height);
				dragFrom = now;
			}
			break;
		default:
			dragFrom = null;
		}
	}

	private void resize(Event e) {
		if (maximized) {
			return;
		}
		Point size = getSize();
		int inGrip = (e.x >= size.x - GRIP ? SWT.RIGHT : 0) | (e.y >= size.y - GRIP ? SWT.BOTTOM : 0);
		switch (e.type) {
		case SWT.MouseDown:
			resizing = inGrip;
			dragFrom = getDisplay().getCursorLocation();
			break;
		case SWT.MouseMove:
			int edges = resizing != 0 ? resizing : inGrip;
			setCursor(edges == 0 ? null : getDisplay().getSystemCursor(edges == SWT.RIGHT ? SWT.CURSOR_SIZEE : edges == SWT.BOTTOM ? SWT.CURSOR_SIZES : SWT.CURSOR_SIZESE));
			if (resizing != 0) {
				Point now = getDisplay().getCursorLocation();
				int dx = (resizing & SWT.RIGHT) != 0 ? now.x - dragFrom.x : 0;
				int dy = (resizing & SWT.BOTTOM) != 0 ? now.y - dragFrom.y : 0;
				setBounds(bounds.x, bounds.y, Math.max(80, bounds.width + dx), Math.max(40, bounds.height + dy));
				dragFrom = now;
				layout(true);
			}
			break;
		default:
			resizing = 0;
			dragFrom = null;
		}
	}
}
