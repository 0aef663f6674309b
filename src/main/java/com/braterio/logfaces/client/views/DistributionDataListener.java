package com.braterio.logfaces.client.views;

import com.braterio.logfaces.server.vo.StatVO;

import java.util.List;

/**
 * Receives the distribution computed by a job, one statistic per time slot; null when there is
 * none.
 */
public interface DistributionDataListener {

	void handleDistributionData(List<StatVO> stats);
}
