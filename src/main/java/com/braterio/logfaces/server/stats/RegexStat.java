/*
 * Pulls values out of event text with a regular expression and records each captured value as a
 * sample at the event timestamp. The constructor compiles the pattern once through PatternLibrary
 * and reads the capture-group name and the column list from the query parameters. Each record
 * method gathers the text of every column other than the timestamp and calls extract on it.
 * extract adds one sample per match, taken from the named group or, when no name is given, from
 * group 1. columns() decides which fields are scanned, with the message as the default.
 */
package com.braterio.logfaces.server.stats;

import com.google.cloud.bigquery.FieldValueList;
import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;
import com.google.common.collect.Lists;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.database.QueryParams;
import com.braterio.logfaces.server.util.MiscUtils;
import com.braterio.logfaces.server.util.PatternLibrary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Extracts stats using a regex
 */
public class RegexStat extends BaseStat {
    protected Pattern pattern;
    /**
     * Name of the capture group to record; when blank, group 1 is used.
     */
    protected String group;
    /**
     * Comma-separated column names taken from the projection; when blank, only the message column
     * is scanned.
     */
    protected String columns;

    public RegexStat(QueryParams queryParams) {
        super(queryParams);
        group = queryParams.getRegexGroup();
        columns = queryParams.getProjection();
        pattern = PatternLibrary.getInstance().compile(queryParams.getRegex());
    }

    @Override
    public void recordArray(Object[] values) {
        if (values == null || values.length < 2 || values[0] == null || values[1] == null) {
            return;
        }
        final long ts = MiscUtils.toMillis(values[0]);
        // Every non-null value after the timestamp is scanned, so one event can add samples from
        // several columns.
        for (int loop = 1; loop < values.length; loop++) {
            if (values[loop] != null) {
                extract(ts, values[loop].toString());
            }
        }
    }

    @Override
    public void recordDbObject(DBObject dbObject) {
        final long ts = MiscUtils.toMillis(dbObject.get(EventAttribute.loggerTimeStamp.toMongoColumn()));
        // Every field of the document except the timestamp is scanned, including any field that
        // columns() did not list.
        Set<String> keys = dbObject.keySet();
        for (String key : keys) {
            if (key.equals(EventAttribute.loggerTimeStamp.toMongoColumn())) {
                continue;
            }
            Object value = dbObject.get(key);
            if (value != null) {
                extract(ts, value.toString());
            }
        }
    }

    @Override
    public void recordRow(FieldValueList row) {
        final long ts = row.get(EventAttribute.loggerTimeStamp.toMongoColumn()).getTimestampValue() / 1000;
        // Only the columns listed by columns() are read from the row. The timestamp was already
        // converted from microseconds to milliseconds above.
        for (Object column : columns()) {
            String key = (String) column;
            if (key.equals(EventAttribute.loggerTimeStamp.toMongoColumn())) {
                continue;
            }
            Object value = row.get(key).getValue();
            if (value != null) {
                extract(ts, value.toString());
            }
        }
    }

    /**
     * extracts stats using the regex
     * @param str the string to extract data from
     */
    protected void extract(long ts, String str) {
       // If any step throws, for example when a named group is missing from the pattern, the rest
       // of the string is skipped silently. Samples added before the failure are kept.
       try {
           Matcher matcher = pattern.matcher(str);
            // Each match adds one sample. For a pattern "took (\d+)ms" and the text "took 5ms,
            // took 7ms", the samples are "5" and "7".
            while (matcher.find()) {
                if (StringUtils.isBlank(group)) {
                    addSample(ts, matcher.group(1));
                } else {
                    addSample(ts, matcher.group(group));
                }
            }
       }catch (Exception e){
       }
    }

    @Override
    public Collection columns() {
        ArrayList cols = Lists.newArrayList(EventAttribute.loggerTimeStamp.name(), EventAttribute.message.name());
        if (StringUtils.isBlank(columns)) {
            return cols;
        } else {
            // StringUtils.split drops empty tokens and does not trim. For example, ",," gives no
            // parts and the default is used, while "message, host" gives "message" and " host"
            // with a leading space.
            String[] parts = StringUtils.split(columns, ",");
            if (parts.length == 0) {
                return cols;
            }
            // The timestamp stays first, so recordArray can read it from values[0].
            List result = Lists.newArrayList(EventAttribute.loggerTimeStamp.name());
            result.addAll(Arrays.asList(parts));
            return result;

        }

    }
}
