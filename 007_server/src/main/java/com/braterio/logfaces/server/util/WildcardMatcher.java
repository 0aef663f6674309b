/*
 * Matches text against glob patterns, case-sensitively, where '*' spans any run of characters and
 * '?' any single one. Each matches call splits the pattern into the literal runs between stars and
 * then finds them in the text from left to right, taking the earliest place each run fits. The
 * parsed pattern lives in instance fields that every call rewrites, so one instance must not serve
 * overlapping calls.
 */
package com.braterio.logfaces.server.util;

import java.util.Vector;

public class WildcardMatcher {

	private String pattern;
	private int patternLength;
	private boolean literal = false;
	private boolean startsWithWildcard;
	private boolean endsWithWildcard;
	private String[] segments;
	private int segmentsLength;
	
	public boolean matches(String region, String pattern) {
		if (null == region || null == pattern)
			return false;
		segmentsLength = 0;
		this.pattern = pattern;
		this.patternLength = pattern.length();
		try {
			parsePattern();
			return matchesRegion(region, 0, region.length());
		}
		catch (Exception ex) {
			return false;
		}
	}
	
	private void parsePattern() {
		startsWithWildcard = pattern.startsWith("*");
		// A lone "*" counts only as a leading wildcard, which still matches everything through the
		// empty-segment check.
		endsWithWildcard = pattern.endsWith("*") && (patternLength > 1);
		
		Vector vec = new Vector();
		
		int i = 0;
		StringBuffer buf = new StringBuffer();
		while (i < patternLength) {
			char c = pattern.charAt(i++);
			switch (c) {
				case '*':
					// Runs of stars add no empty segments, so "a**b" gives the segments "a" and
					// "b".
					if (buf.length() > 0) {
						vec.addElement(buf.toString());
						segmentsLength += buf.length();
						buf.setLength(0);
					}
					break;

				case '?':
					// single-character wildcard is kept as a zero char
					buf.append((char) 0);
					break;
					
				default:
					buf.append(c);
			}
		}
		
		if (buf.length() > 0) {
			vec.addElement(buf.toString());
			segmentsLength += buf.length();
		}
		
		segments = new String[vec.size()];
		vec.copyInto(segments);
	}	
	
	
	private final boolean matchesRegion(String region, int start, int end) {
		int stringLength = region.length();
		if (start > end)
			return false;
		if (literal) {
			return ((end - start) == patternLength) &&
					pattern.regionMatches(false, 0, region, start, patternLength);
		}
		int segmentsNum = segments.length;

		// A pattern made only of stars matches any text, even an empty one.
		if (segmentsNum == 0 && (startsWithWildcard || endsWithWildcard)) {
			return true;
		}		
		if (start == end) {
			return patternLength == 0;
		}
		if (patternLength == 0) {
			return (start == end);
		}
		if (start < 0)
			start = 0;
		if (end > stringLength)
			end = stringLength;
		int cursor = start;		
		
		// Text shorter than all segments together cannot match: "ab*cd" needs four characters, so
		// "abc" fails here.
		if ((end - segmentsLength) < 0)
			return false;
	    int segment = 0;
	    String seg = segments[segment];
	    int segLen = seg.length();

	    if (!startsWithWildcard) {
	      if (!regionEquals(region, start, seg, 0, segLen)) {
	        return false;
	      }
	      else {
	        segment++;
	        cursor += segLen;
	      }
	    }

	    // With no star the single segment is the whole pattern, so the text must end right after
	    // it: "a?c" matches "abc" but not "abcd".
	    if ((segments.length == 1) && (!startsWithWildcard) && (!endsWithWildcard)) {
	      return (cursor == end);
	    }
	    for (; segment < segmentsNum; segment++) {
	      seg = segments[segment];
	      int indexchar = seg.indexOf((char)0);

	      // Takes the first fit after the cursor, so each later segment searches only the text
	      // that is left.
	      int indexseg = indexOfSegment(region, cursor, end, seg);
	      if (indexseg < 0)
	      {
	        return false;
	      }
	      cursor = indexseg + seg.length();
	    }

	    if (!endsWithWildcard)
	    {
	      // The last segment must sit at the end of the text: with "*.log" on "a.log.log" the loop
	      // stops at index 5, and this check matches the final four characters.
	      if (cursor != end) {
	        seg = segments[(segments.length - 1)];
	        segLen = seg.length();
	        return regionEquals(region, end - segLen, seg, 0, segLen);
	      }
	    }
	    return segment == segmentsNum;
	}
	  
	private final int indexOfSegment(String data, int cursor, int end, String seg)
	{
	    int i = 0;

	    int j = end - seg.length();

	    i = cursor;
	    while ((i <= j) && !regionEquals(data, i, seg, 0, seg.length()))
	        i++;
	    int k = 0;

	    return (i != -1) && (i <= j) ? i : -1;
	}
	  
	private boolean regionEquals(String data, int cursorData, String seg, int cursorSeg, int lenSeg)
	{
		while (lenSeg-- > 0) {
			char charData = data.charAt(cursorData++);
			char charSeg = seg.charAt(cursorSeg++);
	        // A zero char in the segment, whether it came from '?' or from the pattern itself,
	        // matches any character.
	        if ((!literal) && (charSeg == 0))
	        {
	        	continue;
	        }
	        else if (charData != charSeg)
	        {
	        	return false;
	        }
		}
		return true;
	}

}
