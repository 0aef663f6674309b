/*
 * Opens the source location of a logging event by scheduling a ShowSourceJob with a file name, a
 * relative path and a line number. Either constructor derives the path and leaves the action
 * disabled when the file name is null or the line number is zero; run repeats that check and warns
 * instead of scheduling.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.jobs.ShowSourceJob;
import org.springframework.util.StringUtils;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ShowSourceAction extends Action
{
	private String fileName;
	private int lineNumber;
	/**
	 * Relative path handed to the job; it stays equal to the bare file name unless a package could
	 * be derived.
	 */
	private String urlPath = "";


	public ShowSourceAction(LoggingEventVO event)
	{
		fileName = event.getLocFileName();
		urlPath = fileName;

		String locationClass = event.getLocClassName();
		// With more than one dot the class name is turned into a directory path, e.g.
		// "com.a.b.Foo" becomes "com/a/b/Foo", the last segment is cut to give "com/a/b", and the
		// file name is appended to give "com/a/b/Foo.java"; "a.Foo" keeps just the file name.
		if (locationClass != null && StringUtils.countOccurrencesOf(locationClass, ".") > 1)
		{
			urlPath = StringUtils.replace(locationClass, ".", "/");
			int index = urlPath.lastIndexOf("/");
			urlPath = urlPath.substring(0, index);
			urlPath += "/";
			urlPath += fileName;
		}
		
		try
		{
			// An unparseable line number leaves lineNumber at 0, which disables the action below.
			lineNumber = Integer.parseInt(event.getLocLineNumber());
		}
		catch (NumberFormatException e)
		{
		}

		setText("Show source code");
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/class.gif"));
		setId(getClass().getName());
		setEnabled(fileName != null && lineNumber != 0);
	}


	public ShowSourceAction(String pack, String fileName, int lineNumber)
	{
		this.fileName = fileName;
		this.lineNumber = lineNumber;
		urlPath = fileName;
		
		// Here the argument is a package, so nothing is cut: "com.a.b.c" with "Foo.java" gives
		// "com/a/b/c/Foo.java"; three or fewer segments keep the bare file name.
		if (pack != null && StringUtils.countOccurrencesOf(pack, ".") > 2)
		{
			urlPath = StringUtils.replace(pack, ".", "/");
			urlPath += "/";
			urlPath += fileName;
		}

		setText("Show source code");
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/class.gif"));
		setId(getClass().getName());
		setEnabled(fileName != null && lineNumber != 0);
	}


	public void run()
	{
		if (fileName != null && lineNumber != 0)
		{
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			ShowSourceJob job = new ShowSourceJob(window, fileName, urlPath, lineNumber);
			// Marked as a user job, so the workbench shows its progress to the user.
			job.setUser(true);
			job.schedule();
		}
		else
		{
			Utils.displayWarning("Source file unknown", "This event doesn't have location information.");
		}
	}

}
