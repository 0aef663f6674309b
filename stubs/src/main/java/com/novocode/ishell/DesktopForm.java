/*
 * Stand-in for com.novocode.ishell.DesktopForm of the "ishell" library (internal windows in SWT),
 * which no registry serves. Only the members the dashboards call, written from those calls: a
 * desktop that holds InternalShell windows at fixed positions, one of them active at a time.
 */
package com.novocode.ishell;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DesktopForm extends Composite {

	private InternalShell activeShell;
	private boolean showMaximizedTitle = true;
	private boolean autoMaximize = true;

	public DesktopForm(Composite parent, int style) {
		super(parent, style);
		// children are placed by their own bounds
		setLayout(null);
		addListener(SWT.Resize, e -> layoutMaximized());
	}

	/** The window last brought to the front, or null. */
	public InternalShell getActiveShell() {
		return activeShell != null && !activeShell.isDisposed() ? activeShell : null;
	}

	void activate(InternalShell shell) {
		activeShell = shell;
		shell.moveAbove(null);
	}

	void removed(InternalShell shell) {
		if (activeShell == shell) {
			activeShell = null;
		}
	}

	/** Whether a maximized window keeps its title bar. */
	public void setShowMaximizedTitle(boolean show) {
		this.showMaximizedTitle = show;
		layoutMaximized();
	}

	/** Whether a window opened while another is maximized opens maximized too. */
	public void setAutoMaximize(boolean autoMaximize) {
		this.autoMaximize = autoMaximize;
	}

	boolean isShowMaximizedTitle() {
		return showMaximizedTitle;
	}

	/** True when windows should open maximized because the active one is. */
	boolean opensMaximized() {
		InternalShell active = getActiveShell();
		return autoMaximize && active != null && active.getMaximized();
	}

	/** Maximized windows follow the desktop's size. */
	void layoutMaximized() {
		for (Control child : getChildren()) {
			if (child instanceof InternalShell && ((InternalShell) child).getMaximized()) {
				((InternalShell) child).fillDesktop();
			}
		}
	}

	/** Large enough to show every window that is not maximized. */
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		int width = 0;
		int height = 0;
		for (Control child : getChildren()) {
			if (child.isVisible() && !(child instanceof InternalShell && ((InternalShell) child).getMaximized())) {
				Rectangle b = child.getBounds();
				width = Math.max(width, b.x + b.width);
				height = Math.max(height, b.y + b.height);
			}
		}
		Rectangle trim = computeTrim(0, 0, width, height);
		return new Point(wHint != SWT.DEFAULT ? wHint : trim.width, hHint != SWT.DEFAULT ? hHint : trim.height);
	}
}
