/*
 * Holds one counted bucket of a statistics distribution: a category, a projection value and the
 * span t1 to t2, with a float count raised either by one or by a given amount. A new object starts
 * with null category and projection and zero for t1, t2 and count, so it counts from zero.
 */
package com.braterio.logfaces.server.vo;

import com.braterio.logfaces.server.stats.StatCategory;

import java.io.Serializable;

/**
 * One point of a distribution: how many events with the projection value fell between t1 and t2.
 */
public class StatVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private StatCategory category;
    private String projection;
    private long t1;
    private long t2;
    /**
     * A float so that increment(float) can add fractional amounts; increment() adds 1.0.
     */
    private float count;

    public StatCategory getCategory() {
        return category;
    }

    public void setCategory(StatCategory category) {
        this.category = category;
    }

    public String getProjection() {
        return projection;
    }

    public void setProjection(String projection) {
        this.projection = projection;
    }

    public long getT1() {
        return t1;
    }

    public void setT1(long t1) {
        this.t1 = t1;
    }

    public long getT2() {
        return t2;
    }

    public void setT2(long t2) {
        this.t2 = t2;
    }

    public float getCount() {
        return count;
    }

    public void setCount(float count) {
        this.count = count;
    }

    public void increment() {
        count++;
    }

    public void increment(float value) {
        count += value;
    }

    @Override
    public String toString() {
        // count goes through %s, so it prints as a float: projection "web", t1 10, t2 20 and count
        // 3 give "web [10-20] 3.0", and an unset projection prints as "null".
        return String.format("%s [%d-%d] %s", projection, t1, t2, count);
    }
}
