/*
 * Holds a single test of attribute, operation and value. The operations and values it offers
 * depend on the attribute, which is resolved through EventAttribute.fromString. The condition
 * counts as valid once all three fields are non-null.
 */
package com.braterio.logfaces.server.criteria;

import com.braterio.logfaces.server.log4j.LfsLevels;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;

/**
 * Condition whose attribute is an EventAttribute, or the name of an MDC property. It becomes usable
 * once attribute, operation and value are all set.
 */
public class JexlCondition implements Condition {

    private Object attribute;

    private Operation operation;

    private Object value;

    public JexlCondition() {
    }
    
    /**
     * Takes the arguments as given, without the type check that setAttribute applies.
     */
    public JexlCondition(Object attr, Operation oper, Object val) {
        attribute = attr;
        operation = oper;
        value = val;
    }
    
    /**
     * Copies only the field references, so the clone shares the same value object with the
     * original.
     */
    public Condition clone() {
        JexlCondition c = new JexlCondition();
        c.attribute = attribute;
        c.operation = operation;
        c.value = value;
        return c;
    }

    public Object getAttribute() {
        return attribute;
    }

    /**
     * Arguments other than an EventAttribute or an MDC name are ignored, and the current attribute
     * is kept.
     */
    public void setAttribute(Object attr) {
        if (attr instanceof EventAttribute || attr instanceof String) {
            attribute = attr;
        }
    }

    public Operation getOperation() {
        return operation;
    }

    public void setOperation(Operation oper) {
        operation = oper;
    }
    
    public Object getValue() {
        return value;
    }

    public void setValue(Object val) {
        value = val;
    }

    public List getPossibleOperations() {
        List list = new ArrayList();
        if (attribute == null)
            return list;

        // String.valueOf sends both a constant and an MDC name through one lookup; a slot with a
        // custom name prints that name, which fromString matches back. For example, loggerLevel
        // offers six operations, including the ordered comparisons, while thrown offers only is
        // and isnot.
        switch (EventAttribute.fromString(String.valueOf(attribute))) {
            case thrown:
                list.add(Operation.is);
                list.add(Operation.isnot);
                break;
            case throwableInfo:
                list.add(Operation.contains);
                list.add(Operation.notcontains);
                list.add(Operation.regex);
                list.add(Operation.noregex);
                break;
            case loggerLevel:
                list.add(Operation.is);
                list.add(Operation.isnot);
                list.add(Operation.more);
                list.add(Operation.emore);
                list.add(Operation.less);
                list.add(Operation.eless);
                break;
            default:
                list.add(Operation.is);
                list.add(Operation.isnot);
                list.add(Operation.contains);
                list.add(Operation.notcontains);
                list.add(Operation.regex);
                list.add(Operation.noregex);
        }
        return list;
    }

    public List getPossibleValues() {
        List list = new ArrayList();
        if (attribute == null)
            return list;

        // thrown offers the strings "true" and "false", and loggerLevel offers the level names
        // from LfsLevels.toList. Every other attribute gets an empty list.
        switch (EventAttribute.fromString(String.valueOf(attribute))) {
            case thrown:
                list.add(Boolean.TRUE.toString());
                list.add(Boolean.FALSE.toString());
                break;
            case loggerLevel:
                for (Level l : (List<Level>) LfsLevels.toList()) {
                    list.add(l.toString());
                }
                break;
            default:
                break;
        }
        return list;
    }

    public boolean isValid() {
        // Only checks that the three fields are present; the operation and value are not checked
        // against getPossibleOperations or getPossibleValues.
        return attribute != null && operation != null && value != null;
    }
}
