/*
 * Fixes the layout of log table columns: 13 built-in columns at indexes 0 to 12, followed by one
 * column per MdcMap name. The total count and every MDC index therefore depend on MdcMap's current
 * size. Static helpers convert between column indexes, header names, display labels, category
 * labels and icons. They also build header descriptors whose visibility comes from a
 * comma-separated preference list, and they format timestamps. Index arithmetic throughout relies
 * on the MDC column for key k being COL_MESSAGE + k + 1.
 */
package com.braterio.logfaces.client;

import com.google.common.collect.Lists;
import com.braterio.logfaces.client.model.LogHeaderInfoVO;
import com.braterio.logfaces.server.conf.MdcMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.resource.ImageDescriptor;

public class Columns {

    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
    public static final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * Preference key holding the comma-separated names of visible header columns.
     */
    public static final String QUERY_HEADERS = "lfs_headers";

    public static final int COL_SEVERITY = 0;
    public static final int COL_TAG = 1;
    public static final int COL_DATE = 2;
    public static final int COL_TIME = 3;
    public static final int COL_HOST = 4;
    public static final int COL_DOMAIN = 5;
    public static final int COL_COMPONENT = 6;
    public static final int COL_LOGGER = 7;
    public static final int COL_THREAD = 8;
    public static final int COL_LOCATION = 9;
    public static final int COL_THROWN = 10;
    public static final int COL_NDC = 11;
    public static final int COL_MESSAGE = 12;

    public static final int DEFAULT_COLUMN_MASK = 160897;

    /**
     * Header names indexed by the COL_ constants; the severity column's name is the empty string.
     */
    public static String[] COL_NAME = new String[] { "", "Tags", "Date", "Time", "Host", "Domain", "Component",
            "Logger", "Thread", "Location", "(!)", "NDC", "Message", };

    // --------------------------------------------
    public static LogHeaderInfoVO[] makeDefaultHeaders() {
        List<String> visible = getDefaultHeaders();
        // The array holds the 13 built-in headers plus one per MDC name; widths are fixed per
        // column, with Message the widest at 400.
        LogHeaderInfoVO[] headerInfo = new LogHeaderInfoVO[Columns.getNofColumns()];

        headerInfo[Columns.COL_SEVERITY] = new LogHeaderInfoVO(COL_NAME[COL_SEVERITY], 30, visible.contains(COL_NAME[COL_SEVERITY]));
        headerInfo[Columns.COL_TAG] = new LogHeaderInfoVO(COL_NAME[COL_TAG], 100, visible.contains(COL_NAME[COL_TAG]));
        headerInfo[Columns.COL_DATE] = new LogHeaderInfoVO(COL_NAME[COL_DATE], 100, visible.contains(COL_NAME[COL_DATE]));
        headerInfo[Columns.COL_TIME] = new LogHeaderInfoVO(COL_NAME[COL_TIME], 100, visible.contains(COL_NAME[COL_TIME]));
        headerInfo[Columns.COL_HOST] = new LogHeaderInfoVO(COL_NAME[COL_HOST], 100, visible.contains(COL_NAME[COL_HOST]));
        headerInfo[Columns.COL_DOMAIN] = new LogHeaderInfoVO(COL_NAME[COL_DOMAIN], 100, visible.contains(COL_NAME[COL_DOMAIN]));
        headerInfo[Columns.COL_COMPONENT] = new LogHeaderInfoVO(COL_NAME[COL_COMPONENT], 150, visible.contains(COL_NAME[COL_COMPONENT]));
        headerInfo[Columns.COL_LOGGER] = new LogHeaderInfoVO(COL_NAME[COL_LOGGER], 150, visible.contains(COL_NAME[COL_LOGGER]));
        headerInfo[Columns.COL_THREAD] = new LogHeaderInfoVO(COL_NAME[COL_THREAD], 100, visible.contains(COL_NAME[COL_THREAD]));
        headerInfo[Columns.COL_LOCATION] = new LogHeaderInfoVO(COL_NAME[COL_LOCATION], 100, visible.contains(COL_NAME[COL_LOCATION]));
        headerInfo[Columns.COL_THROWN] = new LogHeaderInfoVO(COL_NAME[COL_THROWN], 50, visible.contains(COL_NAME[COL_THROWN]));
        headerInfo[Columns.COL_NDC] = new LogHeaderInfoVO(COL_NAME[COL_NDC], 100, visible.contains(COL_NAME[COL_NDC]));
        headerInfo[Columns.COL_MESSAGE] = new LogHeaderInfoVO(COL_NAME[COL_MESSAGE], 400, visible.contains(COL_NAME[COL_MESSAGE]));

        // MDC headers start right after Message; an MDC header is visible only if its name is
        // non-empty and listed in the preference.
        for (int i = 0; i < MdcMap.getSize(); i++) {
            String name = MdcMap.getName(i);
            headerInfo[Columns.COL_MESSAGE + i + 1] = new LogHeaderInfoVO(name, 100,
                  !StringUtils.isEmpty(name) && visible.contains(name));
        }
        return headerInfo;
    }

    // --------------------------------------------
    public static LogHeaderInfoVO[] makeHeaders(List<String> names) {
        // Widths come from the defaults, but each header's visibility is replaced by whether its
        // name is in the given list.
        LogHeaderInfoVO[] headers = makeDefaultHeaders();
        for (LogHeaderInfoVO header : headers) {
            header.setVisible(names.contains(header.getName()));
        }
        return headers;
    }
    // --------------------------------------------
    public static void updateDefaultHeaders(LogHeaderInfoVO[] headers) {
        List<String> list = new ArrayList<String>();
        for (LogHeaderInfoVO header : headers) {
            if (header.isVisible()) {
                list.add(header.getName());
            }
        }
        // Stores the visible header names, joined with commas in array order, under QUERY_HEADERS;
        // getDefaultHeaders reads them back.
        Application.getPrefs().put(Columns.QUERY_HEADERS, StringUtils.join(list, ","));
    }

    // --------------------------------------------
    public static List<String> getDefaultHeaders() {
        // The leading comma yields an empty first token, which matches the unnamed severity
        // column, so that column is visible by default.
        String defaults = ",Time,Host,Domain,Logger,Thread,(!),Message";
        String string = Application.getPrefs().get(Columns.QUERY_HEADERS, defaults);
        // Preserving all tokens keeps empty entries, so an empty name in the list still marks a
        // header visible.
        return Lists.newArrayList(StringUtils.splitByWholeSeparatorPreserveAllTokens(string, ","));
    }
    // --------------------------------------------
    public static void setDefaultHeaders(String headers) {
        Application.getPrefs().put(Columns.QUERY_HEADERS, headers);
    }
    // --------------------------------------------
    public static int[] getColumnOrder() {
        int nof = getNofColumns();
        int[] order = new int[nof];
        // Built-ins before Message keep their positions; later slots are shifted by one and
        // Message is moved to the end. With 2 MDC names, nof is 15 and the order is 0..11, 13, 14,
        // 12.
        for (int i = 0; i < Columns.COL_MESSAGE; i++) {
            order[i] = i;
        }
        for (int i = Columns.COL_MESSAGE; i < nof; i++)
            order[i] = i + 1;
        order[nof - 1] = Columns.COL_MESSAGE;
        return order;
    }

    // --------------------------------------------
    public static int name2column(String name) {
        // Matches against COL_NAME, so "(!)" and "Tags" are accepted, but the display labels from
        // column2string, such as "Thrown", are not; returns -1 when nothing matches.
        for (int i = 0; i <= COL_MESSAGE; i++) {
            if (COL_NAME[i].equals(name))
                return i;
        }
        // check MDC. MDC columns are indexed after COL_MESSAGE
        int mdcIndex = MdcMap.getKey(name);
        if (mdcIndex >= 0) {
            return COL_MESSAGE + mdcIndex + 1;
        }
        return -1;
    }

    // ---------------------------------------------
    public static String column2string(int column) {
        // Returns the display label: MDC columns use their MdcMap name, built-ins use fixed labels
        // that differ from COL_NAME for some columns, and any other index gives an empty string.
        if (isMdcColumn(column)) {
            return String.format("%s", MdcMap.getName(column - COL_MESSAGE - 1));
        }
        switch (column) {
        case Columns.COL_SEVERITY:
            return "Level";
        case Columns.COL_TAG:
            return "Tag";
        case Columns.COL_DATE:
            return "Date";
        case Columns.COL_TIME:
            return "Time";
        case Columns.COL_HOST:
            return "Host";
        case Columns.COL_DOMAIN:
            return "Domain";
        case Columns.COL_COMPONENT:
            return "Component";
        case Columns.COL_LOGGER:
            return "Logger";
        case Columns.COL_THREAD:
            return "Thread";
        case Columns.COL_LOCATION:
            return "Location";
        case Columns.COL_THROWN:
            return "Thrown";
        case Columns.COL_NDC:
            return "NDC";
        case Columns.COL_MESSAGE:
            return "Message";
        default:
            return "";
        }
    }

    // --------------------------------------------
    public static String column2category(int column) {
        // Returns the plural category label only for columns that name a category; Date, Time,
        // Location, NDC and Message get an empty string.
        if (isMdcColumn(column)) {
            return String.format("%s", MdcMap.getName(column - COL_MESSAGE - 1));
        }
        switch (column) {
        case Columns.COL_SEVERITY:
            return "Levels";
        case Columns.COL_TAG:
            return "Tags";
        case Columns.COL_HOST:
            return "Hosts";
        case Columns.COL_DOMAIN:
            return "Applications";
        case Columns.COL_COMPONENT:
            return "Components";
        case Columns.COL_LOGGER:
            return "Loggers";
        case Columns.COL_THREAD:
            return "Threads";
        case Columns.COL_THROWN:
            return "Exceptions";
        default:
            return "";
        }
    }

    // --------------------------------------------
    public static ImageDescriptor column2image(int column) {
        // Columns without their own icon, including every MDC column, share the generic property
        // icon.
        switch (column) {
        case Columns.COL_SEVERITY:
            return MainPlugin.getImageDescriptor("icons/level_debug3.gif");
        case Columns.COL_TAG:
            return MainPlugin.getImageDescriptor("icons/tag.gif");
        case Columns.COL_HOST:
            return MainPlugin.getImageDescriptor("icons/host.gif");
        case Columns.COL_DOMAIN:
            return MainPlugin.getImageDescriptor("icons/domain.gif");
        case Columns.COL_COMPONENT:
            return MainPlugin.getImageDescriptor("icons/component.gif");
        case Columns.COL_LOGGER:
            return MainPlugin.getImageDescriptor("icons/class.gif");
        case Columns.COL_THREAD:
            return MainPlugin.getImageDescriptor("icons/trace_start.gif");
        case Columns.COL_THROWN:
            return MainPlugin.getImageDescriptor("icons/exclude.gif");
        default:
            return MainPlugin.getImageDescriptor("icons/prop_ps.gif");
        }
    }

    // --------------------------------------------
    public static boolean isMdcColumn(int column) {
        // Any index above COL_MESSAGE counts as MDC; callers must keep indexes below
        // getNofColumns() for the MdcMap lookups to make sense.
        if (column > COL_MESSAGE) {
            return true;
        }
        return false;
    }

    // --------------------------------------------
    public static int mdc2column(String name) {
        int key = MdcMap.getKey(name);
        // Passes MdcMap's negative key through unchanged for unknown names.
        if (key < 0) {
            return key;
        }
        return COL_MESSAGE + key + 1;
    }

    // --------------------------------------------
    public static String column2mdc(int column) {
        if (!isMdcColumn(column)) {
            // Non-MDC columns map to the empty string rather than null.
            return StringUtils.EMPTY;
        }
        return MdcMap.getName(column - COL_MESSAGE - 1);
    }

    // --------------------------------------------
    public static int getNofColumns() {
        // For example, 3 MDC names give 12 + 3 + 1 = 16 columns.
        return COL_MESSAGE + MdcMap.getSize() + 1;
    }

    public static String getDateStamp(long time) {
        // Formats milliseconds since the epoch with the shared day-month-year pattern.
        Date date = new Date(time);
        return dateFormat.format(date);
    }

    public static String getTimeStamp(long time) {
        // Formats milliseconds since the epoch as hours, minutes, seconds and milliseconds.
        return timeFormat.format(new Date(time));
    }
}
