/*
 * Records samples of a single custom attribute, whose name comes from QueryParams.getMdc. The raw
 * value is passed to the inherited addSample as text without any normalization, and records whose
 * value is null are skipped.
 */
package com.braterio.logfaces.server.stats;

import com.google.cloud.bigquery.FieldValueList;
import com.google.common.collect.Lists;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.database.QueryParams;
import com.braterio.logfaces.server.util.MiscUtils;

import java.util.Collection;

/**
 * Stats based on one of the attributes in the MDC map
 */
public class CustomAttributeStat extends BaseStat {
    private String attributeName;

    public CustomAttributeStat(QueryParams queryParams) {
        super(queryParams);
        this.attributeName = queryParams.getMdc();
    }

    @Override
    public void recordArray(Object[] values) {
        if (values == null || values.length < 2 || values[0] == null || values[1] == null) {
            return;
        }
        addSample(MiscUtils.toMillis(values[0]), values[1].toString());
    }

    @Override
    public void recordDbObject(DBObject dbObject) {
        final long ts = MiscUtils.toMillis(dbObject.get(EventAttribute.loggerTimeStamp.toMongoColumn()));
        // The stored attribute name is mapped to its MongoDB column name before the lookup.
        Object value = dbObject.get(EventAttribute.toMongoColumn(attributeName));
        if (value != null) {
            addSample(ts, value.toString());
        }
    }

    @Override
    public void recordRow(FieldValueList row) {
        final long ts = row.get(EventAttribute.loggerTimeStamp.toMongoColumn()).getTimestampValue() / 1000;
        // BigQuery uses its own column-name mapping (toBQColumnName), which can differ from the
        // MongoDB one above. The timestamp is divided by 1000 to turn microseconds into
        // milliseconds.
        Object value = row.get(EventAttribute.toBQColumnName(attributeName)).getValue();
        if (value != null) {
            addSample(ts, value.toString());
        }
    }

    @Override
    public Collection columns() {
        // The custom attribute is listed under its plain name, in second position, to match the
        // values[1] read by recordArray.
        return Lists.newArrayList(EventAttribute.loggerTimeStamp.name(),attributeName);
    }
}
