/*
 * Underlines URI-like tokens in message text, shows a hand cursor only over a token that parses as
 * java.net.URI, and resolves the URI under a point through getUriAt. All three paths call
 * getURILocations, which scans one line with the pattern compiled once in the constructor and
 * returns each match as (start in line, length). The widget's cursor at construction is the
 * fallback whenever no parsable token is under the pointer.
 */
package com.braterio.logfaces.client.text;

import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;
import com.google.common.collect.Lists;
import com.braterio.logfaces.client.model.EventStyles;

import java.net.URI;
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

public class MessageBodyStyler implements LineStyleListener, MouseMoveListener
{
	private StyledText styledText;
	private Cursor     defaultCursor;
	/**
	 * Compiled once from URI_REGEX and reused for every line scan.
	 */
	private Pattern    pattern;
	
	public MessageBodyStyler(StyledText widget)
	{
		styledText    = widget;
		defaultCursor = widget.getCursor();
		pattern       = Pattern.compile(URI_REGEX);
	}
	
	@Override
	public void lineGetStyle(LineStyleEvent event)
	{
		List<Point> list = getURILocations(event.lineText);
		
		if (list.isEmpty())
		{
			return;
		}
		
		List<StyleRange> styles = Lists.newArrayList();
		
		for (Point p: list)
		{
			
			StyleRange styleRange = new StyleRange(event.lineOffset + p.x, p.y, EventStyles.BG_DRILL, null);
			
			styleRange.underline = true;
			styles.add(styleRange);
	    	// The array is rebuilt on each pass, so after the last pass it holds one range per
	    	// match.
	    	event.styles = styles.toArray(new StyleRange[0]);
		}
	}

	public final static String URI_REGEX = "\\w+:(\\/?\\/?)[^\\s]+";

	@Override
	public void mouseMove(MouseEvent e)
	{
		Point point = new Point(e.x, e.y);
		int   offset = styledText.getOffsetAtPoint(point); 
		int   line   = styledText.getLineIndex(point.y);
		
		if (offset < 0 || offset >= styledText.getCharCount())
		{
			styledText.setCursor(defaultCursor);
			return;
		}
		
		String lineText = styledText.getLine(line);
		List<Point> list = getURILocations(lineText);
		
		if (list.isEmpty())
		{
			styledText.setCursor(defaultCursor);
			return;
		}

		// Stays the default unless the token under the pointer parses as a URI.
		Cursor theCursor = defaultCursor;
		int lineOffset = styledText.getOffsetAtLine(line);
		
		for (Point p: list)
		{
			if (offset >= lineOffset + p.x && offset <= lineOffset + p.x + p.y)
			{
				// getText takes an inclusive end offset, hence the -1 after start plus length.
				try
				{
					// only a parsable URI gets the hand cursor
					new URI(styledText.getText(lineOffset + p.x, lineOffset + p.x + p.y - 1));
				
					theCursor = Display.getCurrent().getSystemCursor(SWT.CURSOR_HAND);
				}
				catch (Exception ex) {}
				
				// Only the first token containing the offset is tried, even when it fails to
				// parse.
				break;
			}
		}
		
		styledText.setCursor(theCursor);
	}
	
	/**
	 * Returns null when the point is past the text, the line has no token, no token covers the
	 * offset, or the covering token does not parse.
	 */
	public URI getUriAt(Point point)
	{
		int offset = styledText.getOffsetAtPoint(point); 
		int line   = styledText.getLineIndex(point.y);
		
		if (offset < 0 || offset >= styledText.getCharCount())
		{
			return null;
		}
		
		String      lineText = styledText.getLine(line);
		List<Point> list     = getURILocations(lineText);
		
		if (list.isEmpty())
		{
			return null;
		}
		
		int lineOffset = styledText.getOffsetAtLine(line);
		
		for (Point p: list)
		{
			if (offset >= lineOffset + p.x && offset <= lineOffset + p.x + p.y)
			{
				try
				{
					String text = styledText.getText(lineOffset + p.x, lineOffset + p.x + p.y - 1);
					
					return new URI(text);
				}
				catch (Exception ex)
				{
					return null;
				}
			}
		}
		
		return null;
	}

	protected List<Point> getURILocations(String text)
	{
		List<Point> list = Lists.newArrayList();
		Matcher     m    = pattern.matcher(text);
		
		while(m.find())
		{
			// Each Point holds the match start within the line and the match length.
			list.add(new Point(m.start(), m.end() - m.start()));
		}

		return list;
	}
}
