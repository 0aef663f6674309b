/*
 * Lists the operations a condition can apply. Each has a display label from toString and a JEXL
 * operator from toExpression, and fromString maps a label back to its constant.
 */
package com.braterio.logfaces.server.criteria;

/**
 * Simple enumeration representing operation e.g. in {@link Condition}.
 */
public enum Operation 
{
    /**
     * Has no label or operator, so toString and toExpression both return null for it.
     */
    none,
    is,    
    isnot,
    contains,
    notcontains,
    regex,
    noregex,
    more,
    less,
    emore,
    eless;
    

    public String toString()
    {
        switch (this)
        {
            case is:            return "is";
            case isnot:         return "is not";
            case contains:      return "contains";
            case notcontains:   return "contains not";
            case regex:         return "matches regex";
            case noregex:       return "no match regex";
            case more:          return "higher";
            case less:          return "lower";
            case emore:         return "higher or equals";
            case eless:         return "lower or equals";
        }
        return null;
    }

    public String toExpression()
    {
        switch (this)
        {
            case is:            return "==";
            case isnot:         return "!=";
            // These return their label rather than an operator, because JexlCriteria builds these
            // two cases as a contains() call and never uses this value.
            case contains:      return toString();
            case notcontains:   return toString();
            case regex:         return "=~";
            case noregex:       return "!~";
            case more:          return ">";
            case less:          return "<";
            case emore:         return ">=";
            case eless:         return "<=";
        }
        return null;        
    }
    
    /**
     * Compares text against each label, ignoring case, so "IS NOT" gives isnot. Null, empty or
     * unmatched text gives none.
     */
    public static Operation fromString(String s)
    {
        if (s == null || s.isEmpty())
        {
            return none;
        }

        for (Operation op : values())
        {
            if (s.equalsIgnoreCase(op.toString()))
            {
                return op;
            }
        }
        return none;
    }
}
