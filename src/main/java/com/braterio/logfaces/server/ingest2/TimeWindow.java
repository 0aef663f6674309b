/*
 * A serializable holder for start, end and elapsed values with plain accessors. Nothing ties the
 * three together, so elapsed is whatever the caller sets; hasSameStart compares start alone.
 */
package com.braterio.logfaces.server.ingest2;

import java.io.Serializable;

public class TimeWindow implements Serializable {

  private long start;
  private long end;
  private long elapsed;

  public TimeWindow() {}

  public TimeWindow(long start, long end, long elapsed) {
    this.start = start;
    this.end = end;
    this.elapsed = elapsed;
  }

  public long getStart() {
    return this.start;
  }

  public void setStart(long start) {
    this.start = start;
  }

  public long getEnd() {
    return this.end;
  }

  public void setEnd(long end) {
    this.end = end;
  }

  public long getElapsed() {
    return this.elapsed;
  }

  public void setElapsed(long elapsed) {
    this.elapsed = elapsed;
  }

  /**
   * Returns false for null and ignores end and elapsed, so the windows 100–200 and 100–500 match.
   */
  public boolean hasSameStart(TimeWindow w) {
    return (w != null) && (w.start == this.start);
  }
}
