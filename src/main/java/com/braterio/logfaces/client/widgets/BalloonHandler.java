/*
 * Shows a small notification balloon near the bottom-right corner of the screen for a logging
 * event, and can bring the main application window back when the balloon is dismissed. The single
 * instance builds its shell asynchronously on the UI thread. show() queues its own UI-thread
 * update, which SWT runs after the construction runnable that was queued first. Clicker is shared
 * by the icon, the shell and the checkbox handler, so every way of dismissing the balloon goes
 * through one path. The restore flag, set by the checkbox, decides whether dismissal also restores
 * the main window.
 */
package com.braterio.logfaces.client.widgets;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class BalloonHandler
{
	/**
	 * tipShell and label stay null until the asyncExec runnable in the constructor has run on the
	 * UI thread, so hideTooltip() and dispose() must be called on that thread after it.
	 */
	private Display display;
	private Shell tipShell;
	private StyledText label;

	/**
	 * Starts true to match the checkbox, which is created already selected.
	 */
	private boolean restore = true;

	private Color bgcolor = new Color(null, 240, 243, 243);

	public static BalloonHandler instance;

	/**
	 * Lazily creates the shared balloon on the first call; later calls return the same object.
	 */
	public static BalloonHandler getInstance()
	{
		if (instance == null)
			instance = new BalloonHandler();
		return instance;
	}

	private BalloonHandler()
	{
		display = Display.getDefault();
		final Image image = ImageHolder.getInstance().getImage("icons/faces64.png");

		/**
		 * Create the tooltip shell
		 */
		display.asyncExec(new Runnable() {
			public void run()
			{
				final Clicker clicker = new Clicker();

				tipShell = new Shell(display, 16385);
				tipShell.setBackground(bgcolor);

				// Three columns hold the icon, a spacer label and the text; the checkbox spans all
				// three on the second row.
				GridLayout gridLayout = new GridLayout();
				gridLayout.numColumns = 3;
				gridLayout.horizontalSpacing = 2;
				gridLayout.verticalSpacing = 5;
				gridLayout.marginHeight = 6;
				gridLayout.marginWidth = 6;
				tipShell.setLayout(gridLayout);
				tipShell.setLayoutData(new GridData(GridData.FILL_BOTH));

				Label icon = new Label(tipShell, SWT.WRAP);
				icon.setBackground(bgcolor);
				icon.setImage(image);
				icon.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
				icon.addMouseListener(clicker);

				Label stub = new Label(tipShell, SWT.NONE);
				stub.setText("  ");
				stub.setBackground(bgcolor);
				stub.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

				label = new StyledText(tipShell, SWT.MULTI | SWT.WRAP);
				label.setBackground(bgcolor);
				label.setEditable(false);
				label.setEnabled(false);
				label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, true, 1, 1));

				final Button button = new Button(tipShell, SWT.CHECK);
				button.setSelection(true);
				button.setText("Show application when disposed");
				button.setBackground(bgcolor);
				button.setForeground(new Color(null, 128, 128, 128));
				button.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true, 3, 1));
				button.addSelectionListener(new SelectionAdapter() {
					// The new checkbox state is stored before mouseDown runs, so the choice
					// applies to this same dismissal; mouseDown ignores its event argument, so
					// passing null is fine.
					public void widgetSelected(SelectionEvent e)
					{
						restore = button.getSelection();
						clicker.mouseDown(null);
					}
				});

				tipShell.addMouseListener(clicker);
				tipShell.pack();
				tipShell.setVisible(false);
			}
		});
	}

	class Clicker extends MouseAdapter
	{
		/**
		 * Always hides the balloon; it raises, un-minimizes and focuses the application shell only
		 * when restore is true.
		 */
		public void mouseDown(MouseEvent event)
		{
			tipShell.setVisible(false);
			Shell w = Application.getShell();

			if (restore)
			{
				w.setVisible(true);
				w.getShell().setMinimized(false);
				w.setFocus();
			}
		}
	}

	
	public void show(final LoggingEventVO event)
	{
		// Runs asynchronously so callers off the UI thread can post events; any exception is
		// printed and swallowed, leaving the balloon as it was.
		display.asyncExec(new Runnable() {
			public void run()
			{
				try
				{
					Rectangle rect = display.getClientArea();
					
					String title = event.isThrown() ? String.format("Exception in %s [%s]", event.getDomainName(),  event.getHostName()) 
													: String.format("%s from %s [%s]", 
															LfsLevel.toLevel(event.getLoggerLevel()), 
															event.getDomainName(), 
															event.getHostName()); 

					StringBuffer buff = new StringBuffer();
					buff.append(String.format("%s%n", title));
					buff.append(String.format("%s%n", event.getLoggerName()));
					
					if (event.isThrown())
						buff.append(String.format("%s%n", Utils.getExceptionClass(event)));
					
					// Long messages are cut for the balloon: a 100-character message becomes its
					// first 79 characters plus "..." (82 characters), and the full text is kept in
					// the tooltip below.
					String message = event.getMessage();
					if (message.length() > 80) 
						message = message.substring(0, 79) + "...";
					
					buff.append(message);
					
					label.setText(buff.toString());
					
					// Only the first title.length() characters, the title line, are drawn bold
					// red; the logger, exception and message lines keep the default style.
					StyleRange range1 = new StyleRange();
					range1.start = 0;
					range1.length = title.length();
					range1.foreground = ImageHolder.FG_RED;
					range1.fontStyle = SWT.BOLD;
					label.setStyleRange(range1);

					label.setToolTipText(event.getMessage());

					// Anchors the balloon to the bottom-right of the client area: with a 1920x1080
					// area and a 300x100 preferred size it is placed at x 1605, y 970, with width
					// 305 and height 100.
					Point size = tipShell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
					tipShell.setBounds(rect.width - size.x - 15, rect.height - size.y - 10, size.x + 5, size.y);
					tipShell.setVisible(true);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();		
				}
			}
		});
	}

	public void hideTooltip()
	{
		tipShell.setVisible(false);
	}

	public void dispose()
	{
		label.dispose();
		tipShell.dispose();
	}

}
