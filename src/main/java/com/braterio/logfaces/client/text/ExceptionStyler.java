/*
 * Highlights the source-position part of stack-trace lines in a StyledText and shows a hand cursor
 * while the mouse is over it. Both listener methods call getLinkLocation, which returns the link
 * as a Point: x is the start index within the line and y is the length, or null when there is no
 * link. Each caller adds the line's document offset to turn that into widget offsets. The cursor
 * found on the widget at construction is restored whenever the pointer is not over a link.
 */
package com.braterio.logfaces.client.text;

import com.google.common.collect.Lists;
import com.braterio.logfaces.client.model.EventStyles;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

public class ExceptionStyler implements LineStyleListener, MouseMoveListener
{
	private StyledText styledText;
	private Cursor     defaultCursor;
	
	public ExceptionStyler(StyledText widget)
	{
		styledText = widget;
		defaultCursor = widget.getCursor();
	}
	
	@Override
	public void lineGetStyle(LineStyleEvent event)
	{
		Point p = getLinkLocation(event.lineText);
		
		if (p != null)
		{
			List<StyleRange> styles = Lists.newArrayList();
			// The range starts at the line's document offset plus the in-line start; lines without
			// a link leave event.styles untouched.
			StyleRange styleRange = new StyleRange(event.lineOffset + p.x, p.y, EventStyles.BG_DRILL, null);
			
			styleRange.underline = true;
			styleRange.fontStyle = SWT.BOLD;
			styles.add(styleRange);
	    	event.styles = styles.toArray(new StyleRange[0]);
		}
	}

	/**
	 * The parentheses here form a regex group, not literal characters, so a line matches when "at
	 * " is followed later by a colon and a digit from 1 to 9; getLinkLocation then finds the
	 * literal parentheses.
	 */
	public final static String JAVA_STACK_RX = ".*at .*(.*:[1-9].*)";
	public final static String DNET_STACK_RX = ".*at .* in .*:line [1-9].*";
	
	@Override
	public void mouseMove(MouseEvent e)
	{
		Point point = new Point(e.x, e.y);
		int   offset = styledText.getOffsetAtPoint(point); 
		int   line   = styledText.getLineIndex(point.y);
		
		// getOffsetAtPoint gives -1 when the point is over no character.
		if (offset < 0 || offset >= styledText.getCharCount())
		{
			styledText.setCursor(defaultCursor);
			return;
		}
		
		String lineText = styledText.getLine(line);
		Point  p = getLinkLocation(lineText);
		
		if (p == null)
		{
			styledText.setCursor(defaultCursor);
			return;
		}

		int lineOffset = styledText.getOffsetAtLine(line);
		
		// The end test is inclusive, so the character just past the link also shows the hand.
		styledText.setCursor(offset >= lineOffset + p.x && offset <= lineOffset + p.x + p.y ? Display.getCurrent().getSystemCursor(SWT.CURSOR_HAND) : defaultCursor);
	}

	protected Point getLinkLocation(String lineText)
	{
		if (lineText.matches(JAVA_STACK_RX))
		{
			// For "at a.B.c(B.java:12)", "(" is at 8, so from is 9; ")" is at 18, so len is 9,
			// covering "B.java:12".
			int from = lineText.indexOf("(") + 1;
			int to   = lineText.indexOf(")");
			int len  = to - from;
			
			// from > 0 means "(" was found, and len > 0 means ")" comes after it.
			return from > 0 && len > 0 ? new Point(from, len) : null;
		}

		if (lineText.matches(DNET_STACK_RX))
		{
			// The link runs from just past ") in " to the end of the line.
			int from = lineText.indexOf(") in ") + 5;
			int len  = lineText.length() - from;
			
			return from > 0 && len > 0 ? new Point(from, len) : null;
		}
		
		return null;
	}
}
