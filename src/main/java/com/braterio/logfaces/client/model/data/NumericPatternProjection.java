/*
 * Builds a numeric time series from the view list. Each event's message goes through the regex
 * named by the slice, the extracted text is parsed as a float, and the number is added to the
 * bucket that holds the event's timestamp. The constructor does all the work through create, and
 * getProjection then returns only the buckets that received a value.
 */
package com.braterio.logfaces.client.model.data;

import com.google.common.collect.Lists;
import com.braterio.logfaces.client.dashboard.SliceInfo;
import com.braterio.logfaces.client.model.RegexModel;
import com.braterio.logfaces.client.model.RegexVO;
import com.braterio.logfaces.client.types.TimeRange;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.vo.StatVO;

import java.util.List;

/**
 * Extracts a numeric values and assigns to the corresponding buckets.
 */
public class NumericPatternProjection extends BaseProjection {
    private RegexVO regex;
    /**
     * One StatVO per bucket, in ascending start order, so index i covers fromTime + i*rate up to
     * the next start.
     */
    private List<StatVO> results = Lists.newArrayList();

    public NumericPatternProjection(LogDataModel model, SliceInfo slice, TimeRange requestedRate ) {
        super(model, slice, requestedRate);
        regex = RegexModel.getInstance().get( slice.getName() );
        create();
    }

    protected void create() {
        List<LogEvent> data = model.getViewData();
        // With no view data no buckets are made, so getProjection returns an empty list.
        if( data.isEmpty()) {
            return;
        }

        fromTime = data.get( 0 ).getLoggerTimeStamp();
        toTime = data.get( data.size() - 1 ).getLoggerTimeStamp();
        rate = requestedRate.getRangeAdjusted( toTime - fromTime, 100 );

        // Bucket starts run up to and including toTime: from 0 to 1000 with rate 250 gives five
        // buckets, the last spanning 1000 to 1250.
        for( long time=fromTime; time<=toTime; time += rate) {
            StatVO stat = new StatVO();
            stat.setT1( time );
            stat.setT2( time+rate );
            stat.setProjection( regex.getName() );
            results.add( stat );
        }

        for (LogEvent event: data) {
            String value = regex.extract( event.getMessage() );
            increment( event.getLoggerTimeStamp(), value );
        }
    }

    public List<StatVO> getProjection() {
        List<StatVO> ret = Lists.newArrayList();

        for( StatVO vo: results ) {
            if( vo.getCount() > 0 ) {
                ret.add( vo );
            }
        }

        return ret;
    }

    protected void increment( long time, String value ) {
        // Integer division picks the bucket: time 600 with fromTime 0 and rate 250 gives index 2.
        // Indexes outside the list are dropped.
        long index = ( time - fromTime ) / rate;

        if( index < 0 || index >= results.size() ) {
            return;
        }

        StatVO bucket = results.get( (int)index );
        if( bucket == null ) {
            return;
        }

        // A null or non-numeric extraction makes parseFloat throw, and the event is then not
        // counted.
        try {
            bucket.increment( Float.parseFloat( value ) );
        } catch( Exception e ) {
            // skip
        }
    }
}
