/*
 * Holds one named regular expression with an optional group name and a numeric flag, and persists
 * them as a "regex" memento child. extract applies the pattern to an input and returns one
 * captured value: the named group when group is set, otherwise the first capturing group.
 * extractAll returns every named group from the first match. The pattern comes from
 * Patterns.getInstance().buildPattern(expression). getExpressionFor splices text into the
 * expression in place of its "%{...group}" placeholder. Equality uses name, expression and group,
 * and ordering uses the name without regard to case.
 */
package com.braterio.logfaces.client.model;

import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;
import com.braterio.logfaces.client.Persistent;
import com.braterio.logfaces.server.receivers.Patterns;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.eclipse.ui.IMemento;

public class RegexVO extends ContextElement implements Comparable<RegexVO>, Cloneable, Persistent {
    private String name = "";
    private String expression = "";
    private String group = "";
    private boolean numeric = false;
    /**
     * getPattern uses this when it is set. setExpression resets it to null so that the new
     * expression takes effect.
     */
    private Pattern pattern = null;

    public RegexVO() {
    }

    public RegexVO(final String expression) {
        this.expression = expression;
    }

    public RegexVO(final IMemento memento) {
        load(memento);
    }

    @Override
    public void load(IMemento memento) {
        // IMemento.getString gives null for a missing key. expression and group are then turned
        // into "", but name may stay null. An exception from any read leaves the fields assigned
        // so far and skips the rest, including those defaults.
        try {
            name = memento.getString("name");
            expression = memento.getString("expression");
            numeric = memento.getBoolean("numeric");
            group = memento.getString("group");
            if (expression == null) {
                expression = "";
            }
            if (group == null) {
                group = "";
            }
        } catch (final Exception e) {
        }
    }

    @Override
    public void save(IMemento memento) {
        final IMemento root = memento.createChild("regex");
        // Nulls are written as "" so that a later load reads strings back.
        root.putString("name", (name != null) ? name : "");
        root.putString("expression", (expression != null) ? expression : "");
        root.putString("group", (group != null) ? group : "");
        root.putBoolean("numeric", numeric);
    }
    
    @Override
    public RegexVO clone() {
        // Only the four plain fields are copied. The clone starts with no held pattern and builds
        // its own on first use.
        final RegexVO clone = new RegexVO();
        clone.setName(name);
        clone.setExpression(expression);
        clone.setGroup(group);
        clone.setNumeric(numeric);
        return clone;
    }

    @Override
    public boolean equals(final Object o) {
        // The numeric flag plays no part in equality.
        if (o == null || !(o instanceof RegexVO)) {
            return false;
        }
        final RegexVO other = (RegexVO) o;
        if (!name.equals(other.name)) {
            return false;
        }
        if (!Objects.equals(expression, other.expression)) {
            return false;
        }
        if (!group.equals(other.group)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
    
    @Override
    public int compareTo(final RegexVO other) {
        // Returning -1 for null puts this element ahead of null. Names differing only in case,
        // such as "Abc" and "abc", compare as equal.
        if (other == null) {
            return -1;
        }
        return name.compareToIgnoreCase(other.name);
    }

    @Override
    public ContextElement getParent() {
        // Every regex reports the shared RegexModel as its parent.
        return RegexModel.getInstance();
    }

    @Override
    protected void fireContextChanged() {
    }

    @Override
    public String getName() {
        return name;
    }
    
    @Override
    public String toString() {
        return name;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(final String expression) {
        this.expression = expression;
        pattern = null;
    }

    public String getExpressionFor(final String input) {
        // Example: with expression "a%{WORD:user}b" and group "user", the text between "%{" and
        // "user}" is "WORD:", so temp becomes "%{WORD:user}" and the result is "a" + input + "b".
        // When no such placeholder exists, substringBetween yields null, temp becomes "%{null" +
        // group + "}", and the expression normally comes back unchanged. The replacement is
        // case-sensitive and covers every occurrence.
        String temp = StringUtils.substringBetween(expression, "%{", group + "}");
        temp = "%{" + temp + group + "}";
        return Strings.CS.replace(expression, temp, input);
    }

    public void setName(final String name) {
        this.name = name;
    }

    public Pattern getPattern() {
        // When no pattern is held, each call builds one from the current expression.
        return (pattern != null) ? pattern : Patterns.getInstance().buildPattern(expression);
    }

    public String extract(final String input) {
        try {
            final Matcher matcher = getPattern().matcher(input);
            // Only the first match in the input is used.
            if (matcher.find() == false) {
                return null;
            }
            // A blank group selects capturing group 1. Any exception from building the pattern or
            // reading a group gives null, the same as no match.
            if (StringUtils.isBlank(group)) {
                return matcher.group(1);
            } else {
                return matcher.group(group);
            }
        } catch (final Exception e) {
            return null;
        }
    }

    public Map<String, String> extractAll(final String input) {
        try {
            final Matcher matcher = getPattern().matcher(input);
            if (matcher.find() == false) {
                return null;
            }
            Map<String, String> map = new HashMap<>();
            // Keys are the pattern's group names and values come from the first match. A group
            // that took no part in the match maps to null.
            for (String name : matcher.namedPattern().groupNames()) {
                map.put(name, matcher.group(name));
            }
            // With no named groups, the result holds just "unnamed" mapped to group 1. If there is
            // no group 1, the exception makes the result null.
            if (map.isEmpty()) {
                map.put("unnamed", matcher.group(1));
            }
            return map;
        } catch (final Exception e) {
            return null;
        }
    }

    public boolean isNumeric() {
        return numeric;
    }

    public void setNumeric(final boolean numeric) {
        this.numeric = numeric;
    }
    
    public String getGroup() {
        return group;
    }

    public void setGroup(final String groupName) {
        this.group = groupName;
    }
}
