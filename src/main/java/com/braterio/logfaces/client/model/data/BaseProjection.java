/*
 * Builds time-bucketed counts of the model's view events for a chart slice. A subclass calls
 * create, which reads the span from the first and last event, picks a bucket width, adds one empty
 * category map per bucket and passes each event to project, whose override calls increment.
 * getProjection then flattens the buckets into a list framed by two zero-count edge points.
 */
package com.braterio.logfaces.client.model.data;

import com.google.common.collect.Lists;
import com.braterio.logfaces.client.dashboard.SliceInfo;
import com.braterio.logfaces.client.types.TimeRange;
import org.springframework.util.StringUtils;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.vo.StatVO;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BaseProjection implements LogDataProjection {

    protected SliceInfo slice;
    
    protected long fromTime;
    protected long toTime;
    protected long rate;
    protected TimeRange requestedRate;

    protected LogDataModel model;
    
    protected List<Map<String,StatVO>> results = Lists.newArrayList(); 
    
    public BaseProjection(LogDataModel model, SliceInfo slice, TimeRange rate) {
        super();
        this.model = model;
        this.slice = slice;
        this.requestedRate = rate;
    }

    /**
     * Not called by the constructor; until it runs, results is empty and getProjection returns
     * only the two edges. With no events it returns before setting the times, which stay zero.
     */
    protected void create() {
        
        List<LogEvent> events = model.getViewData();
        
        if (events.isEmpty()) return;
        
        fromTime = events.get(0).getLoggerTimeStamp();
        toTime = events.get(events.size() - 1).getLoggerTimeStamp();
        rate = requestedRate.getRangeAdjusted(toTime - fromTime, 100); 
        
        adjustEdges();
        
        //---- initialize buckets
        
        for (long time = fromTime; time <= toTime; time += rate) {
            Map<String,StatVO> categories = new TreeMap<String,StatVO>();
            results.add(categories);
        }
        
        //---- project events
        
        for (LogEvent e : events) {
            project(e);
        }
        
    }
    
    @Override
    public List<StatVO> getProjection() {
        List<StatVO> plot = Lists.newArrayList();
        
        addEdge(plot, true);
        
        for (Map<String, StatVO> cats : results) {
            // Level slices come out in LfsLevel.toList order, skipping levels with no count; other
            // slices follow the TreeMap's sorted key order.
            if (slice.getAttribute() == EventAttribute.loggerLevel) {
                for (LfsLevel level : LfsLevel.toList()) {
                    StatVO stat =  cats.get(level.toString());
                    if (stat != null) plot.add(stat);
                }
            }
            else {
                for (String key : cats.keySet()) {
                    StatVO stat =  cats.get(key);
                    if (stat != null) plot.add(stat);
                }
            }
        }
        
        addEdge(plot, false);
        
        return plot;
    }
    
    protected void adjustEdges() {
        long min = 60 * 60 * 1000;
        long range = toTime - fromTime;
        // Spans under one hour are widened to one hour around their middle with one-minute
        // buckets; a 20-minute span gains 20 minutes on each side.
        if (range < min) {
            rate = 60 * 1000;
            long dif = (min - range) / 2;
            fromTime = fromTime - dif;
            toTime = toTime + dif;
        }
    }
    
    /**
     * Edge points are 1 ms wide with zero count and empty projection, pinning the plot to fromTime
     * and toTime.
     */
    protected void addEdge(List<StatVO> plot, boolean start) {
        StatVO edge = new StatVO();
        edge.setT1(start ? fromTime : toTime - 1);
        edge.setT2(start ? fromTime + 1 : toTime);
        edge.setCount(0.0F);
        edge.setProjection("");
        plot.add(edge);
    }

    protected void project(LogEvent e) {}
    
    protected void increment(long time, String category) {
        if (category == null) return;
        StatVO stat = getBucket(time, category);
        if (stat != null) stat.increment();
    }
    
    protected StatVO getBucket(long time, String category) {
        // Example: fromTime 0, rate 60000, time 150000 gives index 2 and a bucket from 120000 to
        // 180000, created on first use; blank categories get no bucket.
        long index = (time - fromTime) / rate;
        if (index < 0 || index >= results.size() || !StringUtils.hasText(category)) return null;
        
        Map<String,StatVO> buckets = results.get((int)index);
        StatVO stat = buckets.get(category);
        
        if (stat == null) {
            stat = new StatVO();
            stat.setT1(fromTime + (index * rate));
            stat.setT2(fromTime + (index * rate) + rate);
            stat.setProjection(category);
            buckets.put(category, stat);
        }
        
        return stat;
    }
    
}
