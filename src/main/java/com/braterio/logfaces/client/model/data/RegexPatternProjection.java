/*
 * Counts the terms a regex pulls out of messages, per time bucket. The regex named by the slice
 * extracts one term from each view event's message, and the inherited increment records it against
 * the event's timestamp. Construction runs create, so the projection is filled once it is built.
 */
package com.braterio.logfaces.client.model.data;

import com.braterio.logfaces.client.dashboard.SliceInfo;
import com.braterio.logfaces.client.model.RegexModel;
import com.braterio.logfaces.client.model.RegexVO;
import com.braterio.logfaces.client.types.TimeRange;
import com.braterio.logfaces.server.core.LogEvent;

import java.util.List;
import java.util.TreeMap;

/**
 * Extracts matches defined by regular expression into a single term to be counted.
 */
public class RegexPatternProjection extends BaseProjection {
    private RegexVO regex;

    public RegexPatternProjection(LogDataModel model, SliceInfo slice, TimeRange requestedRate ) {
        super(model, slice, requestedRate);
        regex = RegexModel.getInstance().get( slice.getName() );
        create();
    }

    protected void create() {
        List<LogEvent> data = model.getViewData();
        // Empty view data leaves results without buckets.
        if( data.isEmpty()) {
            return;
        }

        fromTime = data.get( 0 ).getLoggerTimeStamp();
        toTime = data.get( data.size() - 1 ).getLoggerTimeStamp();
        rate = requestedRate.getRangeAdjusted( toTime - fromTime, 100 );

        for( long time=fromTime; time<=toTime; time += rate) {
            // Each bucket is a TreeMap, so the terms stored in it are kept in key order.
            results.add( new TreeMap<>() );
        }

        for (LogEvent event: data) {
            String value = regex.extract( event.getMessage() );
            increment( event.getLoggerTimeStamp(), value );
        }
    }
}
