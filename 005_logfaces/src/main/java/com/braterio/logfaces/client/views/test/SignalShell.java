/*
 * Shows one WinkState in its own movable shell. The constructor stores the display and state, then
 * calls create2. create2 lays out the shell, attaches the Mouser listener and fills a Browser with
 * HTML built from the title, optional subtitle, state and optional units. Mouser shares the shell,
 * display, bgcolor and handCursor fields: it drags the shell with the pointer and swaps the
 * background on enter and exit.
 */
package com.braterio.logfaces.client.views.test;

import com.braterio.logfaces.client.model.EventStyles;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class SignalShell {

	
	private Display display;
	private Shell shell;
	private Color bgcolor = new Color(null,240,243,243);
	private Cursor handCursor;
	private WinkState wink;
	
	public SignalShell(Display display,int styles, WinkState wink) {
		shell = new Shell(display, styles );
		this.display = display;
		this.wink = wink;

		handCursor = new Cursor(display, SWT.CURSOR_HAND);

		create2();
	}


	/**
	 * Replaces the cursor made in the constructor and ties the new one's disposal to the shell's
	 * Dispose event, so the cursor lives exactly as long as the shell.
	 */
	protected void create2() {

		if (handCursor != null) handCursor.dispose();
		handCursor = new Cursor(shell.getDisplay(), SWT.CURSOR_HAND);
		shell.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event e) {
				handCursor.dispose();
			}
		});
		shell.setBackground(bgcolor);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		gridLayout.marginHeight = 10;
		gridLayout.marginWidth = 10;
		shell.setLayout(gridLayout);

		// A shell's layout data only counts when a parent layout reads it.
		shell.setLayoutData(new GridData(GridData.FILL_BOTH));

		
		Mouser l = new Mouser();
		shell.addListener(SWT.MouseDown, l);
		shell.addListener(SWT.MouseUp, l);
		shell.addListener(SWT.MouseMove, l);
		shell.addListener(SWT.MouseEnter, l);
		shell.addListener(SWT.MouseExit, l);
		
		//-- browser
		String bg = String.format("#%02x%02x%02x", EventStyles.BG_LFS.getRed(),
				EventStyles.BG_LFS.getGreen(),
				EventStyles.BG_LFS.getBlue());
		StringBuffer buff = new StringBuffer();
		buff.append("<html><body style='background: "+ bg + ";overflow-y: hidden;font: small Arial, Verdana, sans-serif;'>");
		buff.append("<span style='font-size: 150%;'>");
		buff.append(wink.getTitle());
		buff.append("</span>");
		if (wink.getSubtitle() != null) {
			buff.append("<br><span style='font-size: 60%;'>");
			buff.append(wink.getSubtitle());
			buff.append("</span>");
		}
		buff.append("<br><span style='font-size: 200%;text-align: center;font-weight: bold;'>");
		// A List state becomes a one-column table with one row per element, using each element's
		// toString. Any other state is printed through toString, so a null state is not handled
		// here.
		if (wink.getState() instanceof List) {
			List<?> state = (List<?>)wink.getState();
			buff.append("<table>");
			for (Object o : state) {
				buff.append("<tr>");
				buff.append("<td>");
				buff.append(o.toString());
				buff.append("</td>");
				buff.append("</tr>");
			}
			buff.append("</table>");
		} else {
			buff.append(wink.getState().toString());
		}
		buff.append("</span>");
		if (wink.getUnits()!= null) {
			buff.append("<br><span style='font-size: 60%;text-align: center;font-weight: normal;'>");
			buff.append(wink.getUnits());
		}
		buff.append("</body></html>");
		Browser browser = new Browser(shell, SWT.NONE);
		browser.setText(buff.toString());
		// The browser spans all three grid columns and grows to fill the shell.
		browser.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 3, 3));
		
		shell.pack();

		// This overrides the size computed by pack, so every signal opens as a 200x200 window at
		// display position (120,120).
		shell.setBounds(120,120,200,200);
		shell.setVisible(true);
	}






	/**
	 * origin is the press point in shell coordinates. On move, the pointer is mapped to display
	 * coordinates and the shell is placed at pointer minus origin. For example, pressing at (5,5)
	 * and moving to (300,200) puts the shell at (295,195).
	 */
	class Mouser implements Listener {
		Point origin = null;
        public void handleEvent(Event e) {
            switch (e.type) {
                case SWT.MouseDown:
                	origin = new Point(e.x, e.y);
                    break;
                case SWT.MouseUp:
                	origin = null;
                    break;
                case SWT.MouseMove:
                	shell.setCursor(handCursor);
                    Point p = display.map(shell, null, e.x, e.y);
                    if (origin != null) shell.setLocation(p.x-origin.x,p.y-origin.y);
                    break;
                case SWT.MouseEnter:
                	shell.setBackground(EventStyles.BG_DRILL);
                	break;
                case SWT.MouseExit:
                	shell.setBackground(bgcolor);
                	break;
            }
        }
    };

}
