/*
 * Defines what a widget's window must do: open and close, show a status note or the data display,
 * forward fetch, refresh and setup, and report or change its bounds and maximized state.
 */
package com.braterio.logfaces.client.dashboard;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

public interface WidgetView {

	Rectangle getBounds();
	Shell getShell();	
	void open();
	void close(boolean remove);
	void setVisible(boolean visible);

	void display();
	void fetch();
	void refresh();
	void setup();
	void note(String text,  boolean disable, boolean ok);

	boolean isMaximized();
	void setMaximized(boolean maximized);
}
