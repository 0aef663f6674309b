package com.braterio.logfaces.client.model.data;

import com.braterio.logfaces.server.vo.StatVO;

import java.util.List;

/**
 * Analyzes data involving time calculations such as find peaks, throughput, etc.
 * Implementations of projections can be of two kinds: immediate (based on Map numeric fields summarized per time period) 
 * and pattern (evaluating regex to identify significant highlights). 
 */
public interface LogDataProjection {
    /**
     * Each entry describes one time bucket; the numeric pattern kind leaves out empty buckets.
     */
    public List<StatVO> getProjection();
}
