/*
 * Defines named time windows and turns each into concrete millisecond bounds. getTime gives a
 * window's start (first is true) or its end, relative to a reference instant. getRange gives a
 * nominal length, which getRangeAdjusted turns into a step size, and toTimePeriod wraps both
 * bounds in a JFreeChart period. PARTICULAR_DAY and CUSTOM_RANGE read from/until values stored on
 * the constant by setCustomRange, while TODAY and YESTERDAY overwrite those same fields on every
 * getTime call. Display text, dashboard labels and lookups by text, ordinal or legacy code convert
 * between constants and shown or saved values.
 */
package com.braterio.logfaces.client.types;

import com.google.common.collect.Lists;

import java.util.List;

import org.jfree.data.time.SimpleTimePeriod;
import org.jfree.data.time.TimePeriod;
import org.joda.time.DateTime;

/**
 * Declaration order is part of the contract, because fromInteger maps an index straight onto
 * values(). With the order below, BEFORE_1_MIN is 0, AFTER_1_MIN is 13, RANGE_1_MIN is 22, ALL is
 * 33 and RANGE_15_SEC is 40, out of 41 constants in total.
 */
public enum TimeRange {

    /**
     * BEFORE_* windows end at the reference instant and start the named amount earlier.
     */
    BEFORE_1_MIN,
    BEFORE_5_MIN,
    BEFORE_15_MIN,
    BEFORE_30_MIN,
    BEFORE_1_HOUR,
    BEFORE_2_HOURS,
    BEFORE_4_HOURS,
    BEFORE_8_HOURS,
    BEFORE_1_DAY,
    BEFORE_2_DAY,
    BEFORE_1_WEEK,
    BEFORE_2_WEEKS,
    BEFORE_1_MONTH,

    /**
     * AFTER_* windows start at the reference instant and end the named amount later.
     */
    AFTER_1_MIN,
    AFTER_5_MIN,
    AFTER_15_MIN,
    AFTER_30_MIN,
    AFTER_1_HOUR,
    AFTER_2_HOURS,
    AFTER_4_HOURS,
    AFTER_8_HOURS,
    AFTER_1_DAY,

    /**
     * RANGE_* windows reach the named amount to each side of the reference instant, so the whole
     * window is twice that long. For example, RANGE_1_HOUR spans two hours.
     */
    RANGE_1_MIN,
    RANGE_5_MIN,
    RANGE_15_MIN,
    RANGE_30_MIN,
    RANGE_1_HOUR,
    RANGE_2_HOURS,
    RANGE_4_HOURS,
    RANGE_8_HOURS,
    RANGE_1_DAY,
    RANGE_1_WEEK,
    RANGE_1_MONTH,

    /**
     * ALL spans every long value. The other four take their bounds from the from/until fields
     * rather than from the reference instant.
     */
    ALL,
    PARTICULAR_DAY,
    CUSTOM_RANGE,
    TODAY,
    YESTERDAY,

    /**
     * These sit after the rest so that indices already given to earlier constants stay the same
     * for fromInteger.
     */
    BEFORE_15_SEC,
    AFTER_15_SEC,
    RANGE_15_SEC;

    /**
     * Bounds in epoch milliseconds. Both start at 0 until set. Each enum constant is a single
     * shared instance, so values written here are seen by every caller that uses that constant.
     */
    private long from;
    private long until;

    /**
     * Stores bounds for PARTICULAR_DAY and CUSTOM_RANGE to read later. No check is made that from
     * is at most until, and on TODAY or YESTERDAY the values last only until the next getTime call
     * replaces them.
     */
    public void setCustomRange(long from, long until) {
            this.from = from;
            this.until = until;
    }

    /**
     * All durations are in milliseconds. For example, HOUR is 3,600,000 and DAY is 86,400,000.
     */
    public static final long SECOND = 1000;
    public static final long MINUTE = 60 * SECOND;
    public static final long HOUR = 60 * MINUTE;
    public static final long DAY = 24 * HOUR;
    /**
     * Thirty-one days, which is 2,678,400,000 ms.
     */
    public static final long MONTH = 31 * DAY;

    /**
     * Uses the current system clock as the reference instant.
     */
    public long getTime(boolean first) {
        return getTime(first, System.currentTimeMillis());
    }

    /**
     * Returns the window start when first is true and the end otherwise, both counted from time.
     * For example, with time = 10,000,000, BEFORE_1_HOUR gives 6,400,000 and 10,000,000, while
     * RANGE_1_HOUR gives 6,400,000 and 13,600,000. Call it once per bound with the same time value
     * to get a consistent pair.
     */
    public long getTime(boolean first, long time) {
            switch (this) {
                    case BEFORE_15_SEC:
                            return first ? time - 15 * SECOND : time;
                    case BEFORE_1_MIN:
                            return first ? time - (MINUTE) : time;
                    case BEFORE_5_MIN:
                            return first ? time - (5 * MINUTE) : time;
                    case BEFORE_15_MIN:
                            return first ? time - (15 * MINUTE) : time;
                    case BEFORE_30_MIN:
                            return first ? time - (30 * MINUTE) : time;
                    case BEFORE_1_HOUR:
                            return first ? time - (HOUR) : time;
                    case BEFORE_2_HOURS:
                            return first ? time - (2 * HOUR) : time;
                    case BEFORE_4_HOURS:
                            return first ? time - (4 * HOUR) : time;
                    case BEFORE_8_HOURS:
                            return first ? time - (8 * HOUR) : time;
                    case BEFORE_1_DAY:
                            return first ? time - (24 * HOUR) : time;
                    case BEFORE_2_DAY:
                            return first ? time - (48 * HOUR) : time;
                    case BEFORE_1_WEEK:
                            return first ? time - (7 * 24 * HOUR) : time;
                    case BEFORE_2_WEEKS:
                            return first ? time - (14 * 24 * HOUR) : time;
                    // This window is 28 days long, while RANGE_1_MONTH below reaches 31 days to
                    // each side.
                    case BEFORE_1_MONTH:
                            return first ? time - (28 * 24 * HOUR) : time;
                    case AFTER_15_SEC:
                            return first ? time : time + 15 * SECOND;
                    case AFTER_1_MIN:
                            return first ? time : time + (MINUTE);
                    case AFTER_5_MIN:
                            return first ? time : time + (5 * MINUTE);
                    case AFTER_15_MIN:
                            return first ? time : time + (15 * MINUTE);
                    case AFTER_30_MIN:
                            return first ? time : time + (30 * MINUTE);
                    case AFTER_1_HOUR:
                            return first ? time : time + (HOUR);
                    case AFTER_2_HOURS:
                            return first ? time : time + (2 * HOUR);
                    case AFTER_4_HOURS:
                            return first ? time : time + (4 * HOUR);
                    case AFTER_8_HOURS:
                            return first ? time : time + (8 * HOUR);
                    case AFTER_1_DAY:
                            return first ? time : time + (24 * HOUR);
                    case RANGE_15_SEC:
                            return first ? time - 15 * SECOND : time + 15 * SECOND;
                    case RANGE_1_MIN:
                            return first ? time - MINUTE : time + MINUTE;
                    case RANGE_5_MIN:
                            return first ? time - 5 * MINUTE : time + 5 * MINUTE;
                    case RANGE_15_MIN:
                            return first ? time - 15 * MINUTE : time + 15 * MINUTE;
                    case RANGE_30_MIN:
                            return first ? time - 30 * MINUTE : time + 30 * MINUTE;
                    case RANGE_1_HOUR:
                            return first ? time - HOUR : time + HOUR;
                    case RANGE_2_HOURS:
                            return first ? time - 2 * HOUR : time + 2 * HOUR;
                    case RANGE_4_HOURS:
                            return first ? time - 4 * HOUR : time + 4 * HOUR;
                    case RANGE_8_HOURS:
                            return first ? time - 8 * HOUR : time + 8 * HOUR;
                    case RANGE_1_DAY:
                            return first ? time - 24 * HOUR : time + 24 * HOUR;
                    case RANGE_1_WEEK:
                            return first ? time - 7 * 24 * HOUR : time + 7 * 24 * HOUR;
                    case RANGE_1_MONTH:
                            return first ? time - 31 * 24 * HOUR : time + 31 * 24 * HOUR;
                    // The extreme long values stand for an unbounded window, so callers doing
                    // arithmetic on these bounds can overflow.
                    case ALL:
                            return first ? Long.MIN_VALUE : Long.MAX_VALUE;
                    // Returns whatever setCustomRange stored last, or 0 for both bounds if it was
                    // never called.
                    case PARTICULAR_DAY:
                    case CUSTOM_RANGE:
                            return first ? from : until;
                    // Ignores the time argument and uses the current clock in Joda's default time
                    // zone. Start is local midnight and end is the next local midnight. plusDays
                    // keeps the local time of day, so on a daylight-saving change day the window
                    // is 23 or 25 hours long. The bounds are written to from/until before being
                    // returned.
                    case TODAY: {
                            DateTime dt = DateTime.now().withTimeAtStartOfDay();
                            setCustomRange(dt.getMillis(), dt.plusDays(1).getMillis());
                            return first ? from : until;
                    }
                    // Same as TODAY but shifted back one local day, and it also overwrites the
                    // shared fields.
                    case YESTERDAY: {
                            DateTime dt = DateTime.now().withTimeAtStartOfDay().minusDays(1);
                            setCustomRange(dt.getMillis(), dt.plusDays(1).getMillis());
                            return first ? from : until;
                    }
            }

            // Every constant returns inside the switch, but Java still requires a return after a
            // switch on an enum that has no default branch.
            return 0;
    }

    /**
     * Gives the nominal window length in milliseconds. For RANGE_* this is one side only, so
     * RANGE_1_HOUR gives HOUR even though getTime spans two hours. PARTICULAR_DAY, TODAY and
     * YESTERDAY report a fixed 24 hours whatever their actual bounds are.
     */
    public long getRange() {
            switch (this) {
                    case BEFORE_15_SEC:
                            return 15 * SECOND;
                    case BEFORE_1_MIN:
                            return MINUTE;
                    case BEFORE_5_MIN:
                            return 5 * MINUTE;
                    case BEFORE_15_MIN:
                            return 15 * MINUTE;
                    case BEFORE_30_MIN:
                            return 30 * MINUTE;
                    case BEFORE_1_HOUR:
                            return HOUR;
                    case BEFORE_2_HOURS:
                            return 2 * HOUR;
                    case BEFORE_4_HOURS:
                            return 4 * HOUR;
                    case BEFORE_8_HOURS:
                            return 8 * HOUR;
                    case BEFORE_1_DAY:
                            return 24 * HOUR;
                    case BEFORE_2_DAY:
                            return 48 * HOUR;
                    case BEFORE_1_WEEK:
                            return 7 * 24 * HOUR;
                    case BEFORE_2_WEEKS:
                            return 14 * 24 * HOUR;
                    case BEFORE_1_MONTH:
                            return 28 * 24 * HOUR;
                    case AFTER_15_SEC:
                            return 15 * SECOND;
                    case AFTER_1_MIN:
                            return MINUTE;
                    case AFTER_5_MIN:
                            return 5 * MINUTE;
                    case AFTER_15_MIN:
                            return 15 * MINUTE;
                    case AFTER_30_MIN:
                            return 30 * MINUTE;
                    case AFTER_1_HOUR:
                            return HOUR;
                    case AFTER_2_HOURS:
                            return 2 * HOUR;
                    case AFTER_4_HOURS:
                            return 4 * HOUR;
                    case AFTER_8_HOURS:
                            return 8 * HOUR;
                    case AFTER_1_DAY:
                            return 24 * HOUR;
                    case RANGE_15_SEC:
                            return 15 * SECOND;
                    case RANGE_1_MIN:
                            return MINUTE;
                    case RANGE_5_MIN:
                            return 5 * MINUTE;
                    case RANGE_15_MIN:
                            return 15 * MINUTE;
                    case RANGE_30_MIN:
                            return 30 * MINUTE;
                    case RANGE_1_HOUR:
                            return HOUR;
                    case RANGE_2_HOURS:
                            return 2 * HOUR;
                    case RANGE_4_HOURS:
                            return 4 * HOUR;
                    case RANGE_8_HOURS:
                            return 8 * HOUR;
                    case RANGE_1_DAY:
                            return 24 * HOUR;
                    case RANGE_1_WEEK:
                            return 7 * 24 * HOUR;
                    case RANGE_1_MONTH:
                            return 31 * 24 * HOUR;
                    // Using the maximum long value means span / rate in getRangeAdjusted is 0 for
                    // any span smaller than it.
                    case ALL:
                            return Long.MAX_VALUE;
                    case PARTICULAR_DAY:
                    case TODAY:
                    case YESTERDAY:
                            return 24 * HOUR;
                    // Computed from the stored bounds, so it is 0 if setCustomRange was never
                    // called or was given equal values, and negative if until is before from.
                    case CUSTOM_RANGE:
                            return until - from;
            }

            return 0;
    }

    /**
     * Picks a step size so that span is cut into at most about max steps. It keeps the window's
     * own length unless that length is 0 or would give more than max steps, in which case it falls
     * back to span / max using integer division.
     */
    public long getRangeAdjusted(long span, int max) {

            long rate = getRange();

            // Example with span = 86,400,000 and max = 100: for BEFORE_1_HOUR, 86,400,000 /
            // 3,600,000 = 24, which is within 100, so HOUR is returned. For BEFORE_1_MIN,
            // 86,400,000 / 60,000 = 1440, which is above 100, so 864,000 is returned. A max of 0
            // makes span / max throw ArithmeticException whenever this branch runs.
            if (rate == 0 || span / rate > max) {
                    return span / max;
            } else {
                    return rate;
            }
    }

    /**
     * Reads the clock once so that both bounds share the same reference instant. TODAY and
     * YESTERDAY still use their own clock reading. SimpleTimePeriod rejects a start that is later
     * than its end.
     */
    public TimePeriod toTimePeriod() {
            long now = System.currentTimeMillis();
            return new SimpleTimePeriod(getTime(true, now), getTime(false, now));
    }

    /**
     * Gives the display text, which is the same for BEFORE_, AFTER_ and RANGE_ constants of equal
     * length. For example, all three hour constants give "1 hour".
     */
    @Override
    public String toString() {

            switch (this) {
                    case BEFORE_15_SEC:
                            return "15 seconds";
                    case BEFORE_1_MIN:
                            return "1 minute";
                    case BEFORE_5_MIN:
                            return "5 minutes";
                    case BEFORE_15_MIN:
                            return "15 minutes";
                    case BEFORE_30_MIN:
                            return "30 minutes";
                    case BEFORE_1_HOUR:
                            return "1 hour";
                    case BEFORE_2_HOURS:
                            return "2 hours";
                    case BEFORE_4_HOURS:
                            return "4 hours";
                    case BEFORE_8_HOURS:
                            return "8 hours";
                    case BEFORE_1_DAY:
                            return "1 day";
                    case BEFORE_2_DAY:
                            return "2 days";
                    case BEFORE_1_WEEK:
                            return "1 week";
                    case BEFORE_2_WEEKS:
                            return "2 weeks";
                    case BEFORE_1_MONTH:
                            return "1 month";
                    case AFTER_15_SEC:
                            return "15 seconds";
                    case AFTER_1_MIN:
                            return "1 minute";
                    case AFTER_5_MIN:
                            return "5 minutes";
                    case AFTER_15_MIN:
                            return "15 minutes";
                    case AFTER_30_MIN:
                            return "30 minutes";
                    case AFTER_1_HOUR:
                            return "1 hour";
                    case AFTER_2_HOURS:
                            return "2 hours";
                    case AFTER_4_HOURS:
                            return "4 hours";
                    case AFTER_8_HOURS:
                            return "8 hours";
                    case AFTER_1_DAY:
                            return "1 day";
                    case RANGE_15_SEC:
                            return "15 seconds";
                    case RANGE_1_MIN:
                            return "1 minute";
                    case RANGE_5_MIN:
                            return "5 minutes";
                    case RANGE_15_MIN:
                            return "15 minutes";
                    case RANGE_30_MIN:
                            return "30 minutes";
                    case RANGE_1_HOUR:
                            return "1 hour";
                    case RANGE_2_HOURS:
                            return "2 hours";
                    case RANGE_4_HOURS:
                            return "4 hours";
                    case RANGE_8_HOURS:
                            return "8 hours";
                    case RANGE_1_DAY:
                            return "1 day";
                    case RANGE_1_WEEK:
                            return "1 week";
                    case RANGE_1_MONTH:
                            return "1 month";
                    case ALL:
                            return "all times";
                    case PARTICULAR_DAY:
                            return "particular day";
                    case CUSTOM_RANGE:
                            return "custom range";
                    case TODAY:
                            return "today";
                    case YESTERDAY:
                            return "yesterday";

            }

            // Every constant returns a string inside the switch, so this line only satisfies the
            // compiler.
            return "?";
    }

    /**
     * Compares display text, so BEFORE_1_HOUR.is("1 hour") and RANGE_1_HOUR.is("1 hour") are both
     * true. A null title gives false.
     */
    public boolean is(String title) {
            return toString().equals(title);
    }

    /**
     * Returns the first constant in declaration order whose display text matches. Because the
     * texts are shared, "1 hour" always resolves to BEFORE_1_HOUR, and AFTER_ or RANGE_ constants
     * with shared text cannot be reached this way. Unknown text or null gives null.
     */
    public static TimeRange fromString(String string) {
            for (TimeRange range : values()) {
                    if (range.toString().equals(string)) {
                            return range;
                    }
            }

            return null;
    }

    /**
     * Maps an ordinal index back to its constant, as laid out in the declaration order above. A
     * negative index or one of 41 or more falls back to BEFORE_1_HOUR instead of throwing.
     */
    public static TimeRange fromInteger(int value) {
            if (value >= 0 && value < values().length) {
                    return values()[value];
            }

            return BEFORE_1_HOUR;
    }

    /**
     * Decodes a separate numbering from 0 to 10 that covers only the longer BEFORE_ windows, ALL
     * and PARTICULAR_DAY. This numbering does not match the ordinal numbering used by fromInteger.
     */
    public static TimeRange fromLegacy(int value) {
            switch (value) {
                    case 0:
                            return BEFORE_1_HOUR;
                    case 1:
                            return BEFORE_2_HOURS;
                    case 2:
                            return BEFORE_4_HOURS;
                    case 3:
                            return BEFORE_8_HOURS;
                    case 4:
                            return BEFORE_1_DAY;
                    case 5:
                            return BEFORE_2_DAY;
                    case 6:
                            return BEFORE_1_WEEK;
                    case 7:
                            return BEFORE_2_WEEKS;
                    case 8:
                            return BEFORE_1_MONTH;
                    case 9:
                            return ALL;
                    case 10:
                            return PARTICULAR_DAY;
                    // Every other code, negative ones included, becomes CUSTOM_RANGE. fromInteger
                    // instead falls back to BEFORE_1_HOUR.
                    default:
                            return CUSTOM_RANGE;
            }
    }

    /**
     * Builds a fixed list of ten choices in display order, with the short BEFORE_ windows first
     * and the day-based and custom choices last. A new array is returned on each call, so callers
     * may change it.
     */
    public static TimeRange[] getRangesForDashboards() {
        List<TimeRange> list = Lists.newArrayList();
        list.add(BEFORE_5_MIN);
        list.add(BEFORE_15_MIN);
        list.add(BEFORE_1_HOUR);
        list.add(BEFORE_2_HOURS);
        list.add(BEFORE_4_HOURS);
        list.add(BEFORE_8_HOURS);
        list.add(TODAY);
        list.add(YESTERDAY);
        list.add(PARTICULAR_DAY);
        list.add(CUSTOM_RANGE);
        return list.toArray(new TimeRange[list.size()]);
    }

    /**
     * Gives a sentence for dashboards that treats BEFORE_, AFTER_ and RANGE_ constants of equal
     * length alike, and always words them as looking back from now.
     */
    public String toDashboardLabel() {
        switch (this) {
            // The 15-second constants break out of the switch and so receive the empty label at
            // the end.
            case BEFORE_15_SEC:
            case AFTER_15_SEC:
            case RANGE_15_SEC:
                break;
            case BEFORE_1_MIN:
            case AFTER_1_MIN:
            case RANGE_1_MIN:
                return "display data for the past minute";
            case BEFORE_5_MIN:
            case AFTER_5_MIN:
            case RANGE_5_MIN:
                return "display data for the past 5 minutes";
            case BEFORE_15_MIN:
            case AFTER_15_MIN:
            case RANGE_15_MIN:
                return "display data for the past 15 minutes";
            case BEFORE_30_MIN:
            case AFTER_30_MIN:
            case RANGE_30_MIN:
                return "display data for the past 30 minutes";
            case BEFORE_1_HOUR:
            case AFTER_1_HOUR:
            case RANGE_1_HOUR:
                return "display data for the past hour";
            case BEFORE_2_HOURS:
            case AFTER_2_HOURS:
            case RANGE_2_HOURS:
                return "display data for the past 2 hours";
            case BEFORE_4_HOURS:
            case AFTER_4_HOURS:
            case RANGE_4_HOURS:
                return "display data for the past 4 hours";
            case BEFORE_8_HOURS:
            case AFTER_8_HOURS:
            case RANGE_8_HOURS:
                return "display data for the past 8 hours";
            case BEFORE_1_DAY:
            case AFTER_1_DAY:
            case RANGE_1_DAY:
                return "display data for the past 24 hours";
            case BEFORE_2_DAY:
                return "display data for the past 2 days";
            case BEFORE_1_WEEK:
            case RANGE_1_WEEK:
                return "display data for the past week";
            case BEFORE_2_WEEKS:
                return "display data for the past 2 weeks";
            case BEFORE_1_MONTH:
            case RANGE_1_MONTH:
                return "display data for the past 30 days";
            case ALL:
                return "display all data";
            case PARTICULAR_DAY:
                return "display data for specific day";
            case CUSTOM_RANGE:
                return "display data for custom range";
            case TODAY:
                return "display today's data";
            case YESTERDAY:
                return "display yesterday's data";
        }

        return "";
    }

}
