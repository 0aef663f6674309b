/*
 * Styles lines of a pattern-definition text. Every line gets a numbered bullet. Lines starting
 * with "#" get the comment colour. Other lines have their first word set bold in the key colour,
 * and each "%{...}" token gets the drill background, bold when it contains a colon. The
 * constructor creates the colours through initializeColors, and dispose must be called to free
 * them. tokenColors maps the token-type constants to indices into colors.
 */
package com.braterio.logfaces.client.text;

import com.braterio.logfaces.client.model.EventStyles;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.Bullet;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class PatternsLineStyler implements LineStyleListener
{
	/**
	 * Indexed by the token-type constants; each value is an index into colors.
	 */
	private int[] tokenColors;
	private Color[] colors;
	private Bullet bullet;

	/**
	 * Equals the -1 that String.indexOf returns when nothing is found.
	 */
	public static final int EOF = -1;
	public static final int EOL = 10;
	
	public static final int WORD = 0;
	public static final int WHITE = 1;
	public static final int KEY = 2;
	public static final int COMMENT = 3;
	public static final int STRING = 5;
	public static final int OTHER = 6;
	public static final int NUMBER = 7;
	public static final int CURRENT = 8;
	public static final int BULLET = 9;
	public static final int MAXIMUM_TOKEN = 10;

	public PatternsLineStyler() 
	{
		initializeColors();
		StyleRange style = new StyleRange();
		
		// A width of 60 pixels reserves the bullet column.
		style.metrics = new GlyphMetrics(0, 0, 60);
		style.foreground = Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY);
		// Shows the line number followed by " |".
		bullet = new Bullet(ST.BULLET_NUMBER | ST.BULLET_TEXT, style);
		bullet.text = " |";
	}
	
	private Color getColor(int type)
	{
		// Types outside 0 to MAXIMUM_TOKEN - 1 yield null, which means the widget's default
		// colour.
		if (type < 0 || type >= tokenColors.length) return null;
		return colors[tokenColors[type]];
	}

	private void initializeColors()
	{
		Display display = Display.getDefault();
		
		colors = new Color[]
		{
			new Color(display, new RGB(0, 0, 0)),       
			new Color(display, new RGB(63, 127, 95)),   
			new Color(display, new RGB(42, 0, 255)),    
			new Color(display, new RGB(127, 0, 85)),    
			new Color(display, new RGB(255, 240, 240)), 
			new Color(display, new RGB(166, 200, 241)), 
			new Color(display, new RGB(214, 214, 207))  
		};
		
		// Ten slots; slot 4 has no constant and keeps the default index 0.
		tokenColors = new int[MAXIMUM_TOKEN];
		tokenColors[WORD] = 0;
		tokenColors[WHITE] = 0;
		tokenColors[KEY] = 3;
		tokenColors[COMMENT] = 1;
		tokenColors[STRING] = 2;
		tokenColors[OTHER] = 0;
		tokenColors[NUMBER] = 0;
		tokenColors[CURRENT] = 5;
		tokenColors[BULLET] = 6;
	}

	/**
	 * Frees every Color created in initializeColors; the bullet's system colour is not owned here
	 * and is not disposed.
	 */
	public void dispose() 
	{
		for (int i = 0; i < colors.length; i++) 
		{
			Color color = colors[i];
			color.dispose();
		}
	}

	public void lineGetStyle(LineStyleEvent event) 
	{
		Vector styles = new Vector();
		Color background = null;
		int line;
		
		// getLineAtOffset is zero-based, so line is one-based and bulletIndex is zero-based again.
		line = ((StyledText) event.widget).getLineAtOffset(event.lineOffset) + 1;
		
		event.bullet = bullet;
		event.bulletIndex = line - 1;

		// A comment line is one coloured range, and the method returns before any key or token
		// styling.
		if (event.lineText.startsWith("#")) 
		{
			styles.addElement(new StyleRange(event.lineOffset, event.lineText.length(), getColor(COMMENT), background));
			event.styles = new StyleRange[styles.size()];
			styles.copyInto(event.styles);
			return;
		}
		
		// key up to the first blank
		StyleRange styleRange = new StyleRange(event.lineOffset, Math.max(event.lineText.indexOf(" "), 0), getColor(KEY), null);
		
		// When the line has no blank, Math.max turns -1 into a zero-length range, so no key is
		// shown.
		styleRange.fontStyle = SWT.BOLD;
		styles.add(styleRange);
		
		// style tokens
		int next;
		int start = event.lineText.indexOf("%{");
		
		while (start != EOF)
		{
			// The closing brace is searched from the token start; an unclosed "%{" ends the scan.
			next = event.lineText.indexOf("}", start);
			if (next == EOF)
			{
				break;
				}
			
			// The length covers both delimiters: in "a %{b}", start is 2 and next is 5, giving
			// length 4.
			styleRange = new StyleRange(event.lineOffset + start, next - start + 1, EventStyles.BG_DRILL, null);
			
			String s = event.lineText.substring(start, next + 1);
			
			if (s.contains(":"))
			{
				styleRange.fontStyle = SWT.BOLD;
			}

			styles.add(styleRange);
			// The search resumes at the closing brace, so tokens never overlap.
			start = event.lineText.indexOf("%{", next);
		}
			
		// return the styles  
		event.styles = new StyleRange[styles.size()];
		styles.copyInto(event.styles);
	}
}
