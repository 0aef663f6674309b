package com.braterio.logfaces.server.util;

import java.util.Vector;

/*
 * 
 * String wildCardExpression = "LO?P*"; WildcardMatcher matcher = new
 * WildcardMatcher(); boolean matched = matcher.matches("LOOOOOOOOOOP",
 * wildCardExpression);
 * 
 */
public class WildcardMatcher
{
    private String pattern;
    private int patternLength;
    private boolean exact = false;
    private boolean startsWithWildcard;
    private boolean endsWithWildcard;
    private String[] segments;
    private int literalLength;

    /**
     * State lives in fields and is reset per call, so an instance must not be shared across
     * threads; any exception gives false.
     */
    public boolean matches(final String str, final String pattern)
    {
        if (str == null || pattern == null) return false;
        this.literalLength = 0;
        this.startsWithWildcard = false;
        this.endsWithWildcard = false;
        this.pattern = pattern;
        this.patternLength = pattern.length();
        try
        {
            parsePattern();
            return matchesRegion(str, 0, str.length());
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * '?' becomes a '\000' placeholder inside a segment; runs of '*' only split segments, and
     * literalLength sums what the segments need.
     */
    private void parsePattern()
    {
        if (pattern.startsWith("*")) startsWithWildcard = true;
        // A lone "*" counts only as a leading wildcard.
        if (pattern.endsWith("*") && patternLength > 1) endsWithWildcard = true;

        int index = 0;
        Vector segmentsList = new Vector();
        StringBuffer segment = new StringBuffer();

        while (index < patternLength)
        {
            char c = pattern.charAt(index++);

            switch (c)
            {
            case '?': // Single char wildcard
                segment.append('\000');
                break;

            case '*': // multiple char wildcard: ends the current segment
                if (segment.length() > 0)
                {
                    segmentsList.addElement(segment.toString());
                    literalLength += segment.length();
                    segment.setLength(0);
                }
                break;

            default: // Normal character: build segment
                segment.append(c);
                break;
            }
        }

        if (segment.length() > 0)
        {
            segmentsList.addElement(segment.toString());
            literalLength += segment.length();
        }

        segments = new String[segmentsList.size()];
        segmentsList.copyInto(segments);
    }

    /**
     * With "*.log", "app.log" matches since ".log" ends the string; "app.log.1" fails because its
     * tail "og.1" is not ".log".
     */
    private final boolean matchesRegion(String str, int minIndex, int maxIndex)
    {
        int currentMatchSubStrPosition;
        String currentSubStr;
        int currentSubLen;
        int nextIdxToSearchFrom;
        int indexOfSubStrInStr;

        int strLength = str.length();

        if (minIndex > maxIndex) return false;

        if (exact)
        {
            if (maxIndex - minIndex != patternLength) return false;

            return pattern.regionMatches(false, 0, str, minIndex, patternLength);
        }

        int numberOfSubStrs = segments.length;

        // check for the case where no substr's exist, just '*'
        if (numberOfSubStrs == 0 && (startsWithWildcard || endsWithWildcard)) return true;

        // check for the case where there can be no match
        if (minIndex == maxIndex) return (patternLength == 0);

        // check for another case where there can be no match
        if (patternLength == 0) return (minIndex == maxIndex);

        // check for bad indexes
        if (minIndex < 0) minIndex = 0;

        if (maxIndex > strLength) maxIndex = strLength;

        currentMatchSubStrPosition = minIndex;

        // check to see if out of bounds
        if (maxIndex - literalLength < 0) return false;

        // find first sub
        currentSubStr = segments[0];
        currentSubLen = currentSubStr.length();

        // Without a leading '*', the first segment must sit at the start, with '?' matching any
        // char.
        if (!startsWithWildcard)
        {
            // make sure it starts with the first segment
            if (!regionEquals(str, minIndex, currentSubStr, 0, currentSubLen))
                return false;
            else
            {
                nextIdxToSearchFrom = 1;
                currentMatchSubStrPosition += currentSubLen;
            }
        }
        else
            nextIdxToSearchFrom = 0;

        // see if these are the same, if so then return
        if (segments.length == 1 && !startsWithWildcard && !endsWithWildcard)
        {
            // A pattern with no '*' must cover the whole string: "ab?" matches "abc" but not
            // "abcd".
            return (currentMatchSubStrPosition == maxIndex); // matched
        }

        // now check to see if the rest matches
        int i = nextIdxToSearchFrom;
        for (; i < numberOfSubStrs; i++)
        {
            // get the next sub
            currentSubStr = segments[i];

            // a segment holding a single char wildcard must be found as well
            int charPosIndex = currentSubStr.indexOf('\000');

            // try to find index of str
            indexOfSubStrInStr = indexOfSegment(str, currentMatchSubStrPosition, maxIndex, currentSubStr);

            if (indexOfSubStrInStr < 0) return false;

            // if made it here then matched
            currentMatchSubStrPosition = (indexOfSubStrInStr + currentSubStr.length());
        }

        // if there is a substring remaining and it doesn't end with wildcard
        // then we should make sure
        // it ends with this substring
        if (!endsWithWildcard && currentMatchSubStrPosition != maxIndex)
        {
            // Without a trailing '*', the last segment is checked against the end of the string.
            int currentSubStrLen = currentSubStr.length();
            return regionEquals(str, maxIndex - currentSubStrLen, currentSubStr, 0, currentSubStrLen);
        }
        else
        {
            // match
            return (i == numberOfSubStrs);
        }
    }

    /**
     * Finds segment only where it ends at or before to; a '\000' placeholder matches any
     * char.
     */
    private final int indexOfSegment(String src, int from, int to, String segment)
    {
        int end = to - segment.length();
        int notFoundFlag = -1;
        boolean foundFlag = (segment.equals("."));
        for (int index = from; index <= end; index++)
        {
            if (regionEquals(src, index, segment, 0, segment.length())) return index;
        }
        return notFoundFlag;
    }

    /**
     * Compares k chars; a '\000' in second matches any char unless exact is set.
     */
    private boolean regionEquals(String first, int i, String second, int j, int k)
    {
        while (k-- > 0)
        {
            char c1 = first.charAt(i++);
            char c2 = second.charAt(j++);

            if (exact || c2 != '\000')
            {
                if (c1 != c2) return false;
            }
        }

        return true;

    }

}
