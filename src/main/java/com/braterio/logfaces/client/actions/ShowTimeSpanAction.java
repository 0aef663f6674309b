/*
 * Shows a popup with the time between two logging events, taken as the absolute difference of
 * their logger timestamps.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.util.HumanDuration;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import org.eclipse.jface.action.Action;

public class ShowTimeSpanAction extends Action
{
	private LoggingEventVO event1;
	private LoggingEventVO event2;


	public ShowTimeSpanAction(LoggingEventVO event1, LoggingEventVO event2)
	{
		this.event1 = event1;
		this.event2 = event2;
		
		setText("Show time delta");
		setImageDescriptor(MainPlugin.getImageDescriptor("/icons/clock.gif"));
		setId(this.getClass().getName());
		setEnabled(true);
	}


	public void run()
	{
		// Math.abs makes argument order irrelevant: timestamps 1500 and 1000 give 500 either way.
		long delta = Math.abs(event1.getLoggerTimeStamp() - event2.getLoggerTimeStamp());
		
		// The final false is passed through to Utils.displayPopup unchanged.
		Utils.displayPopup("Time delta", "Time delta between those two events is:\n\n" + HumanDuration.formatFull(delta), false);
	}
}
