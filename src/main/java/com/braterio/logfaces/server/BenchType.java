package com.braterio.logfaces.server;

/**
 * Possible type of benchmarks. 
 * 
 * @see Benchmarked
 *
 */
public enum BenchType
{
  /**
   * Each constant selects one float value returned by Benchmarked.getBenchmark(BenchType).
   */
  COMMITS,

  // throughput
  DB_THROUGHPUT_ACT,
  DB_THROUGHPUT_AVG,
  
  // overflow
  OVERFLOW_COUNT,
  OVERFLOW_HIT,
  
  // overload
  OVERLOAD,
  
  // inflow
  INFLOW_TOTAL,
  INFLOW_LAST,
  
  INFLOW_RATE_AVG,
  INFLOW_RATE_MAX,
  INFLOW_RATE_ACT
  
}
