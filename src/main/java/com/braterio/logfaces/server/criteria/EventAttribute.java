package com.braterio.logfaces.server.criteria;

import com.braterio.logfaces.server.conf.EventAttributeNames;
import com.braterio.logfaces.server.conf.MdcMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Event fields usable in criteria and indexes. The slots mdc1 to mdc5 may carry custom display
 * names; mdc stands for any other MDC property, named by its own name.
 */
public enum EventAttribute {

    loggerTimeStamp, sequenceNumber, domainName, hostName, loggerName, loggerLevel, message, threadName, throwableInfo, thrown, locLineNumber, locFileName, locClassName, locMethodName, ndc, mdc1, mdc2, mdc3, mdc4, mdc5, mdc;

    /**
     * Compares against toString, so an mdc slot with a custom name matches that name and not
     * "mdc1". Anything else is resolved by EventAttributeNames. Null or empty input gives null.
     */
    public static EventAttribute fromString(String name) {
        if (name == null || name.isEmpty())
            return null;
        for (EventAttribute a : values())
            if (name.equalsIgnoreCase(a.toString())) {
                return a;
            }
        return EventAttributeNames.fromCustomName(name);
    }

    public String toString() {
        // Relies on mdc1 to mdc5 being declared in a row. The slot index runs from 0 for mdc1 to 4
        // for mdc5.
        if (ordinal() >= mdc1.ordinal() && ordinal() <= mdc5.ordinal()) {
            String str = EventAttributeNames.customName(ordinal() - mdc1.ordinal());
            if (str != null && str.length() > 0) {
                return str;
            }
        }
        return name();
    }

    /**
     * Leaves out mdc slots that have no custom name, and mdc itself.
     */
    public static List toList() {
        List list = new ArrayList();
        for (EventAttribute a : values()) {
            if (a.equals(mdc)) {
                continue;
            }
            if (a.ordinal() >= mdc1.ordinal() && a.ordinal() <= mdc5.ordinal()) {
                String str = EventAttributeNames.customName(a.ordinal() - mdc1.ordinal());
                if (str != null && str.length() > 0) {
                    list.add(a);
                }
            }
            else {
                list.add(a);
            }
        }
        return list;
    }

    public static List toDisplayList() {
        List list = new ArrayList();
        for (EventAttribute a : (List<EventAttribute>) toList()) {
            list.add(a.toString());
        }
        return list;
    }

    /**
     * Each constant maps to a short stored column name. Codes must stay distinct, since two
     * attributes sharing a code would address the same column.
     */
    public String toMongoColumn() {
        switch (this) {
            case loggerTimeStamp:
                return "t";
            case sequenceNumber:
                return "q";
            case domainName:
                return "a";
            case hostName:
                return "h";
            case loggerName:
                return "g";
            case loggerLevel:
                return "p";
            case message:
                return "m";
            case threadName:
                return "r";
            case throwableInfo:
                return "i";
            case thrown:
                return "w";
            case locLineNumber:
                return "l";
            case locFileName:
                return "f";
            case locClassName:
                return "c";
            case locMethodName:
                return "e";
            case ndc:
                return "n";
            case mdc1:
                return "m1";
            case mdc2:
                return "m2";
            case mdc3:
                return "m3";
            case mdc4:
                return "m4";
            case mdc5:
                return "m5";
            case mdc:
                return "m";
            default:
                return null;
        }
    }

    public boolean isMDC() {
        return ordinal() >= mdc1.ordinal();
    }

    /** the place in the source an event was logged from */
    public boolean isLocation() {
        return this == locLineNumber || this == locFileName || this == locClassName || this == locMethodName;
    }

    /**
     * An attribute given as constant or name; MDC properties keep the name they were given.
     */
    private static EventAttribute of(Object attribute) {
        return attribute instanceof EventAttribute ? (EventAttribute) attribute : fromString(String.valueOf(attribute));
    }

    /**
     * Document field of an attribute: the short code, or "p_" and the property name (dots become
     * underscores) for MDC properties.
     */
    public static String toMongoColumn(Object attribute) {
        EventAttribute a = of(attribute);
        if (a == null) return null;
        return a.isMDC() ? "p_" + String.valueOf(attribute).replace('.', '_') : a.toMongoColumn();
    }

    /**
     * Table column of an attribute: the short code, or the numbered MDC column of the property's
     * slot (m1 for slot 0).
     */
    public static String toBQColumnName(Object attribute) {
        EventAttribute a = of(attribute);
        if (a == null) return null;
        return a.isMDC() ? mdc.toMongoColumn() + (MdcMap.getKey(String.valueOf(attribute)) + 1) : a.toMongoColumn();
    }

    /**
     * Entity property of an attribute: its name, or mdc and the property's slot plus one; a
     * property without a slot gives "mdc0".
     */
    public static String toColumnName(Object attribute) {
        EventAttribute a = of(attribute);
        if (a == null) return null;
        return a.isMDC() ? "mdc" + (MdcMap.getKey(String.valueOf(attribute)) + 1) : a.name();
    }
}
