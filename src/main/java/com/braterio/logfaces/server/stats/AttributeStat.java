/*
 * Turns event records into timestamped samples of the one event attribute named by the query
 * parameters, and hands them to the inherited addSample. Records can arrive in three forms: object
 * arrays, MongoDB documents or BigQuery rows. Each record method reads a timestamp in milliseconds
 * and the attribute value, skips the record when the value is null, and passes the value through
 * normalize first. normalize turns raw stored values into the labels that samples are grouped by.
 */
package com.braterio.logfaces.server.stats;

import com.google.cloud.bigquery.FieldValue;
import com.google.cloud.bigquery.FieldValueList;
import com.google.common.collect.Lists;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.database.QueryParams;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.util.MiscUtils;

import java.util.Collection;

/**
 * Generic stat based in an attribute broken down by a category or grouping value
 */
public class AttributeStat extends BaseStat {
    private EventAttribute attribute;

    public AttributeStat(QueryParams pars) {
        super(pars);
        this.attribute = pars.getAttribute();
    }

    @Override
    public void recordArray(Object[] values) {
        // Both the timestamp and the value are needed, because columns() places the timestamp at
        // index 0 and the attribute at index 1.
        if (values == null || values.length < 2 || values[0] == null || values[1] == null) {
            return;
        }
        addSample(MiscUtils.toMillis(values[0]), normalize(values[1].toString()));
    }


    @Override
    public void recordDbObject(DBObject dbObject) {
        final long ts = MiscUtils.toMillis(dbObject.get(EventAttribute.loggerTimeStamp.toMongoColumn()));
        Object value = dbObject.get(attribute.toMongoColumn());
        if (value != null) {
            addSample(ts, normalize(value.toString()).toString());
        }
    }

    @Override
    public void recordRow(FieldValueList fieldValueList) {
        // BigQuery timestamps are microseconds since the epoch, so dividing by 1000 yields the
        // milliseconds used by the other record methods.
        final long ts = fieldValueList.get(EventAttribute.loggerTimeStamp.toMongoColumn()).getTimestampValue() / 1000;
        final FieldValue valF = fieldValueList.get(attribute.toMongoColumn());
        if (!valF.isNull()) {
            String val = valF.getStringValue();
            addSample(ts, normalize(val).toString());
        }
    }

    /**
     * Normalize a raw string value
     *
     * @param value The vale to normalize
     * @return the normalized string value
     */
    protected String normalize(String value) {
        try {
            switch (attribute) {
                case thrown:
                    // A "true" flag becomes the exception category name; any other text becomes an
                    // empty string.
                    return Boolean.parseBoolean(value) ? StatCategory.exception.name() : "";
                case loggerLevel:
                    // The stored level is an integer code. Non-numeric text throws
                    // NumberFormatException, which the catch below turns into the raw value.
                    LfsLevel level = LfsLevel.toLevel(Integer.parseInt(value));
                    return level.toString();
                case throwableInfo:
                    int cri = value.indexOf('\n');
                    // For "java.lang.NullPointerException\n\tat a.B(B.java:10)" the newline comes
                    // before the first colon, so the first line is returned. With no colon,
                    // indexOf gives -1 and the split path is used instead.
                    if (cri > 0 && cri < value.indexOf(':')) {
                        return value.substring(0, cri);
                    }
                    // For "java.io.IOException: disk full" this yields "java.io.IOException". Text
                    // without a colon comes back whole.
                    String[] parts = value.split(":");
                    return parts.length > 0 ? parts[0] : null;
                default:
                    return value;
            }
        } catch (Exception e) {
            // Any parse or lookup failure falls back to the unmodified value rather than dropping
            // the sample.
            return value;
        }
    }

    @Override
    public Collection columns() {
        return Lists.newArrayList(EventAttribute.loggerTimeStamp.name(), attribute.name());
    }
}
