/*
 * Colours Java-like source in a StyledText one line at a time, as the widget asks for each line's
 * styles. A single line cannot tell whether it sits inside a multi-line comment, so
 * parseBlockComments first scans the whole text into offset pairs, and lineGetStyle looks up each
 * character's absolute offset in that list. Both scanners use skipLiteral, so quotes hide comment
 * markers the same way in each. The pairs hold only for the text last passed to
 * parseBlockComments, so it must run again after the text changes.
 */
package com.braterio.logfaces.client.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

/**
 * Styles source code lines: keywords bold, comments and string literals in their colours, a line
 * number bullet on each line, and the line stored under "currentLine" on the widget highlighted.
 * Block comments that span lines are found once per text by parseBlockComments.
 */
public class JavaLineStyler implements LineStyleListener {

	/**
	 * The literals true, false and null and the word var are in the set too, so they are bolded
	 * like keywords.
	 */
	private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("abstract", "assert", "boolean", "break",
			"byte", "case", "catch", "char", "class", "const", "continue", "default", "do", "double", "else", "enum",
			"extends", "final", "finally", "float", "for", "goto", "if", "implements", "import", "instanceof", "int",
			"interface", "long", "native", "new", "null", "package", "private", "protected", "public", "return", "short",
			"static", "strictfp", "super", "switch", "synchronized", "this", "throw", "throws", "transient", "true",
			"false", "try", "var", "void", "volatile", "while"));

	private final Color keywordColor;
	private final Color commentColor;
	private final Color stringColor;
	private final Color currentColor;
	private final Bullet bullet;

	/** start and end offsets of the block comments of the text, in pairs */
	private final List<int[]> blockComments = new ArrayList<>();

	public JavaLineStyler() {
		Display display = Display.getDefault();
		keywordColor = new Color(display, new RGB(127, 0, 85));
		commentColor = new Color(display, new RGB(63, 127, 95));
		stringColor = new Color(display, new RGB(42, 0, 255));
		currentColor = new Color(display, new RGB(166, 200, 241));
		StyleRange style = new StyleRange();
		// The 60-pixel advance reserves a fixed column in front of every line for the number and
		// its " |" text.
		style.metrics = new GlyphMetrics(0, 0, 60);
		style.foreground = display.getSystemColor(SWT.COLOR_DARK_GRAY);
		bullet = new Bullet(ST.BULLET_NUMBER | ST.BULLET_TEXT, style);
		bullet.text = " |";
	}

	/**
	 * Finds the block comments of the whole text, so lines inside them are styled as comments.
	 */
	public void parseBlockComments(String text) {
		blockComments.clear();
		int i = 0;
		int n = text.length();
		while (i < n) {
			char c = text.charAt(i);
			if (c == '"' || c == '\'') {
				i = skipLiteral(text, i, c);
			} else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '/') {
				int eol = text.indexOf('\n', i);
				i = eol < 0 ? n : eol + 1;
			} else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*') {
				int end = text.indexOf("*/", i + 2);
				// An unclosed comment runs to the end of the text. The stored end is exclusive,
				// one past the closing slash.
				end = end < 0 ? n : end + 2;
				blockComments.add(new int[] { i, end });
				i = end;
			} else {
				i++;
			}
		}
	}

	/** index after the literal that starts at i, or the end of its line when it is not closed */
	private static int skipLiteral(String text, int i, char quote) {
		int j = i + 1;
		while (j < text.length()) {
			char c = text.charAt(j);
			// A backslash skips the escaped character, so a quote after it does not close the
			// literal.
			if (c == '\\') {
				j += 2;
				continue;
			}
			// A literal also stops at a newline, so a missing closing quote colours only the rest
			// of its line.
			if (c == quote || c == '\n') {
				return j + 1;
			}
			j++;
		}
		return j;
	}

	@Override
	public void lineGetStyle(LineStyleEvent event) {
		StyledText widget = (StyledText) event.widget;
		// getLineAtOffset counts from 0. Line counts from 1 to match the value stored under
		// "currentLine", and bulletIndex goes back to 0-based.
		int line = widget.getLineAtOffset(event.lineOffset) + 1;
		event.bullet = bullet;
		event.bulletIndex = line - 1;

		Object current = widget.getData("currentLine");
		Color background = (current instanceof Integer && (Integer) current == line) ? currentColor : null;

		List<StyleRange> styles = new ArrayList<>();
		String text = event.lineText;
		int lineStart = event.lineOffset;
		int lineEnd = lineStart + text.length();
		int i = 0;
		int plainFrom = 0;
		while (i < text.length()) {
			int[] comment = blockCommentAt(lineStart + i);
			int next;
			Color color = null;
			int fontStyle = SWT.NORMAL;
			char c = text.charAt(i);
			if (comment != null) {
				// The pair is in absolute offsets, so it is clipped to this line: a comment [10,
				// 40) on a line starting at 30 with 20 characters gives next = 10.
				next = Math.min(comment[1], lineEnd) - lineStart;
				color = commentColor;
			} else if (c == '/' && i + 1 < text.length() && text.charAt(i + 1) == '/') {
				next = text.length();
				color = commentColor;
			} else if (c == '"' || c == '\'') {
				next = Math.min(skipLiteral(text, i, c), text.length());
				color = stringColor;
			} else if (Character.isJavaIdentifierStart(c)) {
				next = i + 1;
				while (next < text.length() && Character.isJavaIdentifierPart(text.charAt(next))) {
					next++;
				}
				if (KEYWORDS.contains(text.substring(i, next))) {
					color = keywordColor;
					fontStyle = SWT.BOLD;
				}
			} else {
				next = i + 1;
			}
			if (color != null) {
				// On the highlighted line, the plain text before each coloured token gets a
				// background-only range so the highlight has no gaps. On other lines, plain text
				// gets no range.
				if (i > plainFrom && background != null) {
					styles.add(new StyleRange(lineStart + plainFrom, i - plainFrom, null, background));
				}
				StyleRange range = new StyleRange(lineStart + i, next - i, color, background);
				range.fontStyle = fontStyle;
				styles.add(range);
				plainFrom = next;
			}
			// Each branch already moves past i; taking the maximum keeps the loop advancing at
			// least one character.
			i = Math.max(next, i + 1);
		}
		// Covers the plain text after the last coloured token.
		if (background != null && text.length() > plainFrom) {
			styles.add(new StyleRange(lineStart + plainFrom, text.length() - plainFrom, null, background));
		}
		event.styles = styles.toArray(new StyleRange[0]);
	}

	/**
	 * Linear scan that returns the pair whose half-open range holds the offset, or null.
	 */
	private int[] blockCommentAt(int offset) {
		for (int[] comment : blockComments) {
			if (offset >= comment[0] && offset < comment[1]) {
				return comment;
			}
		}
		return null;
	}
}
