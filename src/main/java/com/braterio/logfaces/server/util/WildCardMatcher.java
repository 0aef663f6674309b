package com.braterio.logfaces.server.util;

import java.util.Vector;

/**
 * 
 * Wildcard (*, ?) pattern matcher.
 *   
 */
public class WildCardMatcher {

	/**
	 * Never set in the code, so matching always takes the wildcard path.
	 */
	private boolean exact = false;

	private boolean leadingWildcard;

	private boolean trailingWildcard;

	/** Array of pieces of this pattern, compacted to contain no '*' wildcard characters */
	private String[] segments;
	
	private int minLength;
	
	private int patternLength;
	
	private String pattern;
	
	/**
	 * Manual check: repeated calls on one instance must give the same answer, because state is
	 * rebuilt per call.
	 */
	public static void main(String[] args) {
		String a = "domain1";
		String b = "domain1";
		WildCardMatcher m = new WildCardMatcher();
		System.out.println(m.matches(a, b));
		System.out.println(m.matches(a, b));
		System.out.println(m.matches(a, b));
		System.out.println(m.matches(a, b));
	}

	/**
	 * 
	 * @param text
	 * 		text to be matched
	 * @param pattern
	 * 		wildcard pattern to be matched against "text"
	 * @return
	 * 		true if text matches the pattern, false otherwise or if either is null
	 */
	public boolean matches(String text, String pattern) {
		if (text == null || pattern == null) return false;
		// Every call overwrites the compiled state, so one instance must not serve concurrent
		// calls.
		minLength = 0;
		leadingWildcard = false;
		trailingWildcard = false;
		this.pattern = pattern;
		patternLength = pattern.length();
		compile();
		return matchRange(text, 0, text.length());
	}

	private void compile() {
		if (pattern.startsWith("*")) leadingWildcard = true;
		// A lone "*" counts as leading only. Either way it compiles to no segments, which
		// matchRange accepts for any text.
		if (pattern.endsWith("*") && patternLength > 1) trailingWildcard = true;
		Vector patternSegments = new Vector();
		int i = 0;
		StringBuffer sb = new StringBuffer();
		// Splits the pattern on '*' into literal segments, e.g. "a*b?c" becomes ["a", "b\0c"] with
		// minLength 4. Consecutive '*' collapse.
		while (i < patternLength) {
			char c = pattern.charAt(i++);
			switch (c) {
			case '*':
				if (sb.length() > 0) {
					patternSegments.addElement(sb.toString());
					minLength += sb.length();
					sb.setLength(0);
				}
				break;
			case '?':
				// '\0' stands for any single character
				sb.append((char) 0);
				break;
			default:
				sb.append(c);
			}
		}
		if (sb.length() > 0) {
			patternSegments.addElement(sb.toString());
			minLength += sb.length();
		}
		segments = new String[patternSegments.size()];
		patternSegments.copyInto(segments);		
	}

	private final boolean matchRange(String s, int start, int end) {
		int textLength = s.length();
		if (start > end) return false;
		if (exact) {
			return (end - start == patternLength && this.pattern.regionMatches(false, 0, s, start, patternLength));
		}

		int segCount = segments.length;

		// special case optimizations (pattern == "*" || pattern == "")
		if (segCount == 0 && (leadingWildcard || trailingWildcard)) return true;
		// Empty text matches only the empty pattern. A "*"-only pattern was already accepted
		// above.
		if (start == end) return (patternLength == 0);
		if (patternLength == 0) return (start == end);

		// assert(!exact && segments.length > 0)
		if (start < 0) start = 0;
		if (end > textLength) end = textLength;

		// Match any characters before the first separator
		int segIndex = 0;
		int offset = start;

		// minLength cached on compile
		if (end - minLength < 0) return false;

		String seg = segments[segIndex];
		int len = seg.length();
		// Without a leading '*', the first segment must sit at the start of the text.
		if (!leadingWildcard) {
			if (!segmentMatches(s, start, seg, 0, len)) return false;
			++segIndex;
			offset += len;
		}

		// A pattern with no '*' at all must consume the text exactly.
		if (segments.length == 1 && !leadingWildcard && !trailingWildcard) return offset == end;

		for (; segIndex < segCount; segIndex++) {
			seg = segments[segIndex];
			int index = seg.indexOf((char) 0);

			int offsetDelta = indexOfSegment(s, offset, end, seg);
			if (offsetDelta < 0) return false;
			offset = offsetDelta + seg.length();
		}

		// Without a trailing '*', the last segment is also checked against the end of the text.
		if (!trailingWildcard && offset != end) {
			// Final segment must match exactly
			int segLength = seg.length();
			return segmentMatches(s, end - segLength, seg, 0, segLength);
		}
		return segIndex == segCount;
	}

	// index of segment in text at or after offset, if it fits before end; -1 otherwise
	private final int indexOfSegment(String text, int offset, int end, String segment) {
		// A segment found past this index would run beyond end.
		int lastIndex = end - segment.length();
		int offsetDelta = -1;
		int nextIndex = text.indexOf(segment, offset);
		int index = (segment.equals(".") ? 1 : 0);
		if (nextIndex != -1 && nextIndex <= lastIndex) {
			offsetDelta = nextIndex;
		}
		// '\0' (from '?') cannot be found by indexOf, so such segments are scanned position by position.
		if (segment.indexOf((char) 0) >= 0) {
			for (int i = offset; i <= lastIndex && offsetDelta < 0; i++) {
				if (segmentMatches(text, i, segment, 0, segment.length())) offsetDelta = i;
			}
		}
		return offsetDelta;
	}

	// like text.regionMatches(offset, segment, segOffset, len), where '\0' in segment matches any character
	private boolean segmentMatches(String text, int offset, String segment, int segOffset, int len) {
		while (len-- > 0) {
			char ch = text.charAt(offset++);
			char sh = segment.charAt(segOffset++);
			// '\0' (from '?') skips the comparison for that position.
			if (exact || (sh != (char) 0)) {
				if (sh != ch) {
					if (ch != sh) {
						return false;
					}
				}
			}
		}
		return true;
	}
}
