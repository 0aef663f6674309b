/*
 * Holds a pattern source together with its compiled form, built through the library's toRegex and
 * flags; compilePattern redoes this from the current source.
 */
package com.braterio.logfaces.server.util;

import com.google.code.regexp.Pattern;

class RegexPatternHolder
{
    Pattern pattern;
    String source;
    final PatternLibrary settings;

    RegexPatternHolder(PatternLibrary s, String p)
    {
        settings = s;
        source = p;
        compilePattern();
    }

    void compilePattern()
    {
        pattern = Pattern.compile(settings.toRegex(source), settings.flags);
    }

}
