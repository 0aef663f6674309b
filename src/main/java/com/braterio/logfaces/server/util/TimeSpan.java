/*
 * Holds a duration as a millisecond count, built from text such as "1h 30m", from a raw count, or
 * by chained add calls, and formats it back as text. parse walks the characters through
 * CharSequenceIterable, uses classifyChar to cut them into runs of digits and unit letters, and
 * feeds each number and unit pair to addUnit, which dispatches to the add methods. The two
 * formatters share one ladder of years, days, hours, minutes, seconds and milliseconds:
 * appendVerbose writes every non-zero part, while appendRounded writes at most two parts with
 * rounding. Equality, hashing, ordering and externalization use only the millis field.
 */
package com.braterio.logfaces.server.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 *  Represents a time span.
 */
public class TimeSpan implements Externalizable, Cloneable, Comparable {

    private static final long serialVersionUID = 5179328390732826722L;

    final public static long ONE_SECOND_MILLIS = 1000L;
    final public static long ONE_MINUTE_MILLIS = 60000L;
    final public static long ONE_HOUR_MILLIS   = 3600000L;
    /**
     * Units have fixed lengths: a month is 31 days and a year 365 days with no leap days, so spans
     * do not follow calendar months or years.
     */
    final public static long ONE_DAY_MILLIS    = 24 * 3600000L;
    final public static long ONE_MONTH_MILLIS  = 31 * 24 * 3600000L;
    final public static long ONE_YEAR_MILLIS   = 365 * 24 * 3600000L;

    private final static int DEFAULT_PRECISION = 15;

    /**
     * Digits form numbers and the letters s, m, h, d and y in either case form units, so "ms" is
     * one two-letter unit run; every other char only separates runs.
     */
    static CharType classifyChar(char c) {
        switch (c) {

            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                return CharType.NUMBER;

            case 's':
            case 'm':
            case 'h':
            case 'd':
            case 'y':
            case 'S':
            case 'M':
            case 'H':
            case 'D':
            case 'Y':
                return CharType.UNIT;

            default:
                return CharType.IGNORED;
        }
    }

    /**
     * Cuts the text into runs of one CharType: start marks where the current run began and end is
     * the index of the current char. When a run ends, the text between them is read, digits as the
     * pending amount and letters as the unit to add it in. Example "1h 30m": "1" sets amount 1,
     * "h" adds one hour, "30" sets 30, and the trailing "m" is added after the loop, giving
     * 5,400,000 ms.
     */
    public static TimeSpan parse(CharSequence src) {
        TimeSpan ret = new TimeSpan();
        int amount = 0;

        int start = 0;
        int end = 0;

        CharType prevType = CharType.IGNORED;

        for (Character ch : (Iterable<Character>) new CharSequenceIterable(src)) {
            CharType type = classifyChar(ch.charValue());

            // Only a change of type ends a run, so chars of the same kind extend it, and a run of
            // ignored chars is dropped because start simply moves past it.
            if (prevType != type) {
                if ((shift(prevType, type, CharType.NUMBER))) {
                    // reading number
                    String sub = src.subSequence(start, end).toString();
                    // Digits are parsed as an int, so a number beyond the int range makes parseInt
                    // throw NumberFormatException out of parse.
                    amount = Integer.parseInt(sub);
                }
                else if ((shift(prevType, type, CharType.UNIT))) {
                   // reading timeunit
                   String sub = src.subSequence(start, end).toString();
                   // amount resets after use, so a unit with no number before it adds zero, and an
                   // unknown unit run such as "hm" still consumes the pending number.
                   ret.addUnit(sub, amount);
                   amount = 0;
                }

                start = end;
            }

            ++end;
            prevType = type;
        }

        // A trailing unit run has no later char to end it, so it is flushed here; trailing digits
        // with no unit are dropped, and empty text gives a zero span.
        if (prevType == CharType.UNIT) {
            String sub = src.subSequence(start, end).toString();
            ret.addUnit(sub, amount);
        }

        return ret;
    }

    public static String toVerboseString(CharSequence src) {
        return parse(src).toVerboseString();
    }

    public static String toVerboseString(long millis) {
        return new TimeSpan(millis).toVerboseString();
    }

    /**
     * Parses the text first, so "1h 55m" comes back as "2 h" and "90m" as "1 h 30 m".
     */
    public static String toRoundedString(CharSequence src) {
        return parse(src).toRoundedString();
    }

    public static String toRoundedString(long millis) {
        return new TimeSpan(millis).toRoundedString();
    }

    private long millis;

    public TimeSpan() {
        this(0L);
    }

    public TimeSpan(long millis) {
        // The sign is dropped, so -1500 and 1500 give equal spans.
        this.millis = Math.abs(millis);
    }

    /**
     * parse calls this only when the type has changed, so it is true exactly when the run that
     * just ended was of kind cand1.
     */
    private static boolean shift(CharType src, CharType dest, CharType cand1) {
        return src == cand1 && (dest == CharType.IGNORED || dest != cand1);
    }
    
    /**
     * Unit text is matched ignoring case, so "M" means minutes, not months; "ms" means
     * milliseconds, and any other text adds nothing.
     */
    private void addUnit(String unit, int amount) {
        if ("ms".equalsIgnoreCase(unit)) {
            addMilliseconds(amount);
        }
        else if ("s".equalsIgnoreCase(unit)) {
            addSeconds(amount);
        }
        else if ("m".equalsIgnoreCase(unit)) {
            addMinutes(amount);
        }
        else if ("h".equalsIgnoreCase(unit)) {
            addHours(amount);
        }
        else if ("d".equalsIgnoreCase(unit)) {
            addDays(amount);
        }
        else if ("y".equalsIgnoreCase(unit)) {
            addYears(amount);
        }
    }

    /**
     * Divides first, so the result is a whole multiple of 85: for one second, 1000 / 100 * 85 =
     * 850 ms.
     */
    private long eightyFivePercentOf(long l) {
        return (l / 100) * 85;
    }

    private long fifteenPercentOf(long l) {
        return (l / 100) * 15;
    }

    /**
     * The quotient is computed in double and cast to int: 6,900,000 ms in hours is about 1.92,
     * giving "2".
     */
    private String ceilingUnits(long millis, long unit) {
        return Integer.toString((int)Math.ceil((double) millis / unit));
    }

    private String floorUnits(long millis, long unit) {
        return Integer.toString((int)Math.floor((double) millis / unit));
    }

    public TimeSpan addYear() {
        return addYears(1);
    }

    /**
     * The count's sign is dropped, so addYears(-2) adds two years; each add method changes this
     * span and returns it for chaining.
     */
    public TimeSpan addYears(int years) {
        millis += ONE_YEAR_MILLIS * Math.abs(years);
        return this;
    }

    public TimeSpan addDay() {
        return addDays(1);
    }

    public TimeSpan addDays(int days) {
        millis += ONE_DAY_MILLIS * Math.abs(days);
        return this;
    }

    public TimeSpan addHour() {
        return addHours(1);
    }

    public TimeSpan addHours(int hours) {
        millis += ONE_HOUR_MILLIS * Math.abs(hours);
        return this;
    }

    public TimeSpan addMinute() {
        return addMinutes(1);
    }

    public TimeSpan addMinutes(int minutes) {
        millis += ONE_MINUTE_MILLIS * Math.abs(minutes);
        return this;
    }

    public TimeSpan addSecond() {
        return addSeconds(1);
    }

    public TimeSpan addSeconds(int seconds) {
        millis += ONE_SECOND_MILLIS * Math.abs(seconds);
        return this;
    }

    public TimeSpan addMillisecond() {
        return addMilliseconds(1);
    }

    public TimeSpan addMilliseconds(int ms) {
        millis += Math.abs(ms);
        return this;
    }

    public String toVerboseString() {
        return appendVerbose(new StringBuilder()).toString();
    }

    /**
     * Peels off whole years, then days, hours, minutes and seconds, each from the remainder modulo
     * the larger unit, and writes each non-zero part with one space between parts. For example,
     * 90,061,001 ms gives "1 d 1 h 1 m 1 s 1 ms", and zero writes nothing. Days run up to 364,
     * since there is no month step.
     */
    public Appendable appendVerbose(Appendable toAppend) {
        // An IOException from the target Appendable is swallowed, leaving whatever was written
        // before it; a StringBuilder target never throws one.
        try {
            boolean needSpace = false;

            long yearRemain = millis;
            if (yearRemain >= ONE_YEAR_MILLIS) {
                toAppend.append(floorUnits(yearRemain, ONE_YEAR_MILLIS));
                toAppend.append(' ').append('y');

                needSpace = true;
            }

            yearRemain = yearRemain % ONE_YEAR_MILLIS;
            if (yearRemain >= ONE_DAY_MILLIS) {
                if (needSpace) {
                    toAppend.append(' ');
                }

                toAppend.append(floorUnits(yearRemain, ONE_DAY_MILLIS));
                toAppend.append(' ').append('d');
                needSpace = true;
            }

            yearRemain = yearRemain % ONE_DAY_MILLIS;
            if (yearRemain >= ONE_HOUR_MILLIS) {
                if (needSpace) {
                    toAppend.append(' ');
                }

                toAppend.append(floorUnits(yearRemain, ONE_HOUR_MILLIS));
                toAppend.append(' ').append('h');
                needSpace = true;
            }

            yearRemain = yearRemain % ONE_HOUR_MILLIS;
            if (yearRemain >= ONE_MINUTE_MILLIS) {
                if (needSpace) {
                    toAppend.append(' ');
                }

                toAppend.append(floorUnits(yearRemain, ONE_MINUTE_MILLIS));
                toAppend.append(' ').append('m');
                needSpace = true;
            }

            yearRemain = yearRemain % ONE_MINUTE_MILLIS;
            if (yearRemain >= ONE_SECOND_MILLIS) {
                if (needSpace) {
                    toAppend.append(' ');
                }

                toAppend.append(floorUnits(yearRemain, ONE_SECOND_MILLIS));
                toAppend.append(' ').append('s');
                needSpace = true;
            }

            yearRemain = yearRemain % ONE_SECOND_MILLIS;
            if (yearRemain > 0) {
                if (needSpace) {
                    toAppend.append(' ');
                }

                toAppend.append(Integer.toString((int)yearRemain));
                toAppend.append(' ').append('m').append('s');
            }
        }
        catch (IOException ex) {
            // Should not happen
        }

        return toAppend;
    }

    public String toRoundedString() {
        return appendRounded(new StringBuilder()).toString();
    }

    /**
     * Writes at most two units, largest first, and nothing for zero. At each unit, delta is the
     * part of the remainder below one whole unit. If delta is at least 85 % of the unit, the count
     * is rounded up and writing stops. Otherwise a whole count is written rounded down, and
     * writing stops if delta is at most 15 % of the unit. Example: 5,400,000 ms writes "1 h" with
     * a 50 % leftover, then "30 m" with none, giving "1 h 30 m".
     */
    public Appendable appendRounded(Appendable toAppend) {
        try {
            boolean terminated = false;
            boolean needSpace = false;
            int precision = 0;

            long yearRemain = millis;
            if (!terminated) {
                // The round-up test does not need a whole year: 320 days is over 85 % of 365 days
                // (310.25), so it prints "1 y".
                long yearDelta = yearRemain % ONE_YEAR_MILLIS;
                if (yearDelta >= eightyFivePercentOf(ONE_YEAR_MILLIS)) {
                    toAppend.append(ceilingUnits(yearRemain, ONE_YEAR_MILLIS));
                    toAppend.append(' ').append('y');
                    ++precision;
                    needSpace = true;
                    terminated = true; // cannot have more precision
                } else if (yearRemain >= ONE_YEAR_MILLIS) {
                    toAppend.append(floorUnits(yearRemain, ONE_YEAR_MILLIS));
                    toAppend.append(' ').append('y');
                    ++precision;
                    needSpace = true;
                    terminated = yearDelta <= fifteenPercentOf(ONE_YEAR_MILLIS);
                }
            }

            // terminated ends output after a rounded-up unit or a small leftover, and precision
            // caps output at two units; each lower level rechecks both.
            if (!terminated && precision < 2) {
                long dayRemain = yearRemain % ONE_YEAR_MILLIS;
                long dayDelta = dayRemain % ONE_DAY_MILLIS;

                if (dayDelta >= eightyFivePercentOf(ONE_DAY_MILLIS)) {
                    if (needSpace) {
                        toAppend.append(' ');
                    }

                    toAppend.append(ceilingUnits(dayRemain, ONE_DAY_MILLIS));
                    toAppend.append(' ').append('d');
                    ++precision;
                    needSpace = true;
                    terminated = true; // no more precision
                } else if (dayRemain >= ONE_DAY_MILLIS) {

                    if (needSpace) {
                        toAppend.append(' ');
                    }

                    toAppend.append(floorUnits(dayRemain, ONE_DAY_MILLIS));
                    toAppend.append(' ').append('d');
                    ++precision;
                    needSpace = true;
                    terminated = dayDelta <= fifteenPercentOf(ONE_DAY_MILLIS);
                }

                if (precision < 2) {
                    long hourRemain = dayRemain % ONE_DAY_MILLIS;
                    long hourDelta = hourRemain % ONE_HOUR_MILLIS;

                    // Example: 6,900,000 ms leaves 3,300,000 ms past the whole hour, at least the
                    // 3,060,000 threshold, so ceilingUnits prints "2 h" and nothing follows.
                    if (hourDelta >= eightyFivePercentOf(ONE_HOUR_MILLIS) && !terminated) {
                        if (needSpace) {
                            toAppend.append(' ');
                        }

                        toAppend.append(ceilingUnits(hourRemain, ONE_HOUR_MILLIS));
                        toAppend.append(' ').append('h');
                        ++precision;
                        needSpace = true;
                        terminated = true; // no more precision
                    } else if (hourRemain >= ONE_HOUR_MILLIS && !terminated) {
                        if (needSpace) {
                            toAppend.append(' ');
                        }

                        toAppend.append(floorUnits(hourRemain, ONE_HOUR_MILLIS));
                        toAppend.append(' ').append('h');
                        ++precision;
                        needSpace = true;
                        terminated = hourDelta <= fifteenPercentOf(ONE_HOUR_MILLIS);
                    }

                    if (precision < 2) {
                        long minuteRemain = hourRemain % ONE_HOUR_MILLIS;
                        long minuteDelta = minuteRemain % ONE_MINUTE_MILLIS;

                        if (minuteDelta >= eightyFivePercentOf(ONE_MINUTE_MILLIS) && !terminated) {
                            if (needSpace) {
                                toAppend.append(' ');
                            }
                            toAppend.append(ceilingUnits(minuteRemain, ONE_MINUTE_MILLIS));
                            toAppend.append(' ').append('m');

                            ++precision;
                            needSpace = true;
                            terminated = true; // no more precision
                        } else if (minuteRemain >= ONE_MINUTE_MILLIS && !terminated) {
                            if (needSpace) {
                                toAppend.append(' ');
                            }
                            toAppend.append(floorUnits(minuteRemain, ONE_MINUTE_MILLIS));
                            toAppend.append(' ').append('m');

                            ++precision;
                            needSpace = true;
                            terminated = minuteDelta <= fifteenPercentOf(ONE_MINUTE_MILLIS);
                        }

                        if (precision < 2) {
                            long secondRemain = minuteRemain % ONE_MINUTE_MILLIS;
                            long secondDelta = secondRemain % ONE_SECOND_MILLIS;

                            if (secondDelta >= eightyFivePercentOf(ONE_SECOND_MILLIS) && !terminated) {
                                if (needSpace) {
                                    toAppend.append(' ');
                                }

                                toAppend.append(ceilingUnits(secondRemain, ONE_SECOND_MILLIS));
                                toAppend.append(' ').append('s');
                                ++precision;
                                needSpace = true;
                                terminated = true; // no more precision
                            } else if (secondRemain >= ONE_SECOND_MILLIS && !terminated) {
                                if (needSpace) {
                                    toAppend.append(' ');
                                }

                                toAppend.append(floorUnits(secondRemain, ONE_SECOND_MILLIS));
                                toAppend.append(' ').append('s');
                                ++precision;
                                needSpace = true;
                                terminated = secondDelta <= fifteenPercentOf(ONE_SECOND_MILLIS);
                            }

                            if (precision < 2) {
                                long milliRemain = secondRemain % ONE_SECOND_MILLIS;
                                // Leftover milliseconds are written exactly, with no rounding:
                                // 1500 ms gives "1 s" with a 50 % leftover, then "500 ms".
                                if (milliRemain > 0 && !terminated) {
                                    if (needSpace) {
                                        toAppend.append(' ');
                                    }

                                    toAppend.append(Integer.toString((int) milliRemain));
                                    toAppend.append(' ').append('m').append('s');
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (IOException ex) {
            // Should not happen
        }

        return toAppend;
    }

    public long getMillis() {
        return millis;
    }

    /**
     * Equality, like hashCode and compare, depends only on the millisecond count.
     */
    public boolean equals(Object obj) {
        if (this == obj) return true;

        if (! (obj instanceof TimeSpan)) return false;

        TimeSpan other = (TimeSpan)obj;
        return this.millis == other.millis;
    }

    public int hashCode() {
        // Folds the high 32 bits into the low 32 so both halves affect the hash.
        return (int) (millis ^ (millis >> 32));
    }

    public String toString() {
        return toVerboseString();
    }

    /**
     * Returns exactly -1, 0 or 1 by comparing counts; a null argument throws NullPointerException.
     */
    public int compare(TimeSpan other) {
        return millis == other.millis ? 0 : (millis < other.millis ? -1 : 1);
    }

    /**
     * Object.clone gives a shallow copy, which stands on its own here because the only instance
     * field is a long.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }


    /**
     * Externalizable needs the public no-arg constructor above; reading replaces millis with the
     * single long that writeExternal wrote.
     */
    public void readExternal(ObjectInput in) throws IOException {
        this.millis = in.readLong();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeLong(millis);
    }

    /**
     * Casts its argument, so anything that is not a TimeSpan throws ClassCastException.
     */
    public int compareTo(Object o) {
        return compare((TimeSpan) o);
    }
}
