package com.braterio.logfaces.server;

/**
 * Facility for updating and returning internal benchmarks for various types.
 * 
 *
 */
public interface Benchmarked
{
  /**
   * Updates all statistics of this Benchmarked instance.
   */
  void updateBenchmark();
  
  /**
   * Reset all benchmark of this Benchmarked instance.
   */
  void resetBenchmark();
  
  /**
   * Returns a float benchmark value for given type.
   * 
   * @param type The type of sought after benchmark.
   * @return A float value representing the benchmark of given type.
   */
  float getBenchmark(BenchType type);
}
