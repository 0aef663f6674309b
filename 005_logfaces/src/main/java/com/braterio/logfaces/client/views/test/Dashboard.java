/*
 * Runs a small dashboard demo. main creates the display and a zero-sized, semi-transparent white
 * shell, builds a Dashboard whose constructor opens three SignalShell windows (one per WinkState),
 * and then runs the event loop until that shell is disposed. The static display and shell are
 * shared with the cursor fields and with the Signal composite's mouse listener, so main must
 * assign them before any Dashboard is constructed.
 */
package com.braterio.logfaces.client.views.test;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class Dashboard {

	private static Display display;
	private static Shell shell;
	/**
	 * Field initializers run when the constructor runs, which is after main has assigned display,
	 * so these cursors belong to that display.
	 */
	private Cursor cursor1 = new Cursor(display, SWT.CURSOR_HAND);
	private Cursor cursor2 = new Cursor(display, SWT.CURSOR_SIZEWE);
	private Cursor cursorNS = new Cursor(display, SWT.CURSOR_SIZENS);


	public static void main(String[] args) {

		display = new Display ();
		shell = new Shell (display,SWT.RESIZE);
		shell.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		shell.setAlpha(150);
		shell.setSize(0,0);
		// Must come after display is assigned, because both the cursor fields and the SignalShell
		// windows use it.
		new Dashboard();
		shell.open();
		while (!shell.isDisposed ()) {
			if (!display.readAndDispatch ()) display.sleep ();
		}
		display.dispose ();
	}

	public Dashboard() {

		
		WinkState wink1 = new WinkState.Builder().setTitle("Targets").setSubtitle("Number of units currently connected to server")
				.setType(WinkType.LABEL).setState("7634").setUnits("controllers").get();
		new SignalShell(display,SWT.RESIZE | SWT.ON_TOP,wink1);

		// A List state is shown by SignalShell as one table row per element instead of a single
		// value.
		List<String> list = new ArrayList<String>();
		list.add("amber");
		list.add("bruno");
		list.add("clara");
		list.add("dario");
		
		WinkState wink2 = new WinkState.Builder().setTitle("Users").setSubtitle("Currently logged")
				.setType(WinkType.LABEL).setState(list).get();
		new SignalShell(display,SWT.RESIZE | SWT.ON_TOP,wink2);

		WinkState wink3 = new WinkState.Builder().setTitle("Errors").setType(WinkType.LIST).setState("32")
				.get();
		new SignalShell(display,SWT.RESIZE | SWT.ON_TOP,wink3);

	}

	

	class Signal extends Composite {

		public Signal(Composite parent,int styles) {
			super(parent, styles);
			Listener l = new Listener() {
				// The press point is kept between events; it is null while no button is held.
				Point origin;
				boolean resizing = false;
				
				public void handleEvent(Event e) {
					switch (e.type) {
					case SWT.MouseDown:
						origin = new Point(e.x, e.y);
						break;
					case SWT.MouseUp:
						origin = null;
						break;
					case SWT.MouseMove:
						//-- check if is in border
						Point p = display.map(Signal.this, shell, e.x, e.y);
						Rectangle rect = getBounds();
						// A pointer within 3 pixels of the left edge, or past the right edge minus
						// 3, picks horizontal resize. For example, with rect.x=10 and width=100,
						// that means p.x in 10..13 or above 107.
						if ((p.x >= rect.x && p.x <= rect.x + 3) || 
							(p.x > rect.x + rect.width -3    )	) {
							resizing = true;
							setCursor(cursor2);
						} else
							if ((p.y >= rect.y && p.y <= rect.y + 3) || 
								(p.y > rect.y + rect.height -3    )	) {
								resizing = true;
								setCursor(cursorNS);
						} else {
								resizing = false;
								setCursor(cursor1);
						}
						
						// Dragging away from the border moves the composite so the pressed point
						// stays under the pointer. Dragging on the border resizes it, measured
						// from its top-left corner to the pointer.
						if (origin != null && !resizing) {
							setLocation(p.x - origin.x, p.y - origin.y);
						} else {
							if (origin != null && resizing) {
								setSize(p.x-rect.x,p.y-rect.y);
							}
						}
						break;
					}

				}
			};
			addListener(SWT.MouseDown, l);
			addListener(SWT.MouseUp, l);
			addListener(SWT.MouseMove, l);
		}

		
	}

}
