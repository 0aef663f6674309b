/*
 * Holds a two-part access rule parsed from text of the form "first:second" and checks a pair of
 * values against its two wildcard patterns. A pair matches only when both patterns match, except
 * for the special first value handled in matches.
 */
package com.braterio.logfaces.server.access;

import com.braterio.logfaces.server.util.WildcardMatcher;

import org.apache.commons.lang3.StringUtils;

/**
 * Simple access rule.
 */
public class AccessRule {
    private WildcardMatcher matcher;
    private String firstPattern = "*";
    private String secondPattern = "*";

    public AccessRule(String rule) {
        matcher = new WildcardMatcher();
        // Empty tokens are dropped and a null rule yields null, so both patterns keep their "*"
        // defaults; a rule with three or more parts also leaves both at "*".
        String[] matchers = StringUtils.split(rule, ":");

        if (matchers == null) {
            return;
        }

        if (matchers.length == 1) {
            firstPattern = matchers[0].trim();
        } else if (matchers.length == 2) {
            firstPattern = matchers[0].trim();
            secondPattern = matchers[1].trim();
        }
    }

    public boolean matches(String firstValue, String secondValue) {
        // This exception marker as the first value skips both pattern checks.
        if ("_LFS_EXCEPTION_".equals(firstValue)) {
            return true;
        }

        if (!matcher.matches(firstValue, firstPattern)) {
            return false;
        }

        if (!matcher.matches(secondValue, secondPattern)) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        return firstPattern + ":" + secondPattern;
    }
}
