/*
 * Holds a non-negative duration in milliseconds, reads it from free text and writes it back either
 * exactly or rounded to at most two units. parse runs a small state machine over the text, which
 * it walks with CharSequenceIterable. classify assigns each character a token type, and each
 * change of type closes a token: a finished number becomes the pending scale, and a finished unit
 * goes to addUnit with that scale. The constructor and every add method take absolute values, so
 * parsed input can only grow millis. appendFull and appendCompact both peel units off by division
 * and remainder, from years down to milliseconds.
 */
package com.braterio.logfaces.server.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A duration held in milliseconds that can be parsed from and formatted to
 * text such as "1 d 2 h 30 m".
 * The recognized units are
 * <ul>
 * <li><strong>y</strong> (year of 365 days)</li>
 * <li><strong>d</strong> (day)</li>
 * <li><strong>h</strong> (hour)</li>
 * <li><strong>m</strong> (minute)</li>
 * <li><strong>s</strong> (second)</li>
 * <li><strong>ms</strong> (millisecond)</li>
 * </ul>
 * Units are matched ignoring case; other characters separate the tokens.
 */
public class HumanDuration implements Externalizable, Cloneable, Comparable
{
	private static final long serialVersionUID = 5179328390732826722L;

	public static final long	MILLIS_PER_SECOND	= 1000L;
	public static final long	MILLIS_PER_MINUTE	= MILLIS_PER_SECOND * 60L;
	public static final long	MILLIS_PER_HOUR		= MILLIS_PER_MINUTE * 60L;
	public static final long	MILLIS_PER_DAY		= MILLIS_PER_HOUR * 24L;
	public static final long	MILLIS_PER_MONTH	= MILLIS_PER_DAY * 31L;
	public static final long	MILLIS_PER_YEAR		= MILLIS_PER_DAY * 365L;

	/**
	 * Slack used by appendCompact: a remainder at or above 100 minus this percent of a unit rounds
	 * that unit up, and one at or below this percent drops every smaller unit.
	 */
	private static final int	SLACK_PERCENT		= 15;

	/**
	 * Only the letters of the unit names and ASCII digits are significant; any other character,
	 * including spaces and punctuation, just ends the current token. "ms" is two UNIT characters
	 * in a row and so forms a single token.
	 */
	static TokenType classify (char ch)
	{
		switch (ch)
		{
			case 'D':
			case 'H':
			case 'M':
			case 'Y':
			case 'S':
			case 'd':
			case 'h':
			case 'm':
			case 'y':
			case 's':
				return TokenType.UNIT;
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
				return TokenType.NUMBER;
			default:
				return TokenType.IGNORED;
		}
	}

	public static HumanDuration parse (CharSequence text)
	{
		// Starting as IGNORED means the first digit or unit letter counts as a type change and
		// sets start.
		TokenType type = TokenType.IGNORED;
		int scale = 0, start = 0, position = 0;
		HumanDuration result = new HumanDuration();

		for (Character c : (Iterable<Character>)new CharSequenceIterable( text))
		{
			TokenType newType = classify( c);

			// Trace for "1 d 2h": '1' starts a number at 0. The space at 1 ends it, so scale is 1.
			// 'd' starts at 2, and the space at 3 sends "d" to addDays(1). '2' starts at 4, and
			// 'h' at 5 ends it, so scale is 2. The loop then ends on a UNIT, and the check after
			// it adds 2 hours.
			if (type != newType)
			{
				if ( (type == TokenType.NUMBER)
					&& ( (newType == TokenType.IGNORED) || (newType == TokenType.UNIT)))
				{
					// A run of digits too large for an int makes Integer.parseInt throw
					// NumberFormatException out of parse.
					scale = Integer.parseInt( text.subSequence( start, position).toString());
				}
				else if ( (type == TokenType.UNIT)
					&& ( (newType == TokenType.IGNORED) || (newType == TokenType.NUMBER)))
				{
					// Resetting scale means a unit with no number before it, as in the second unit
					// of "5 d h", adds zero instead of reusing the last number.
					result.addUnit( text.subSequence( start, position).toString(), scale);
					scale = 0;
				}
				// start moves only when the type changes, so it always marks the first character
				// of the token now being read.
				start = position;
			}
			++position;
			type = newType;
		}
		// A trailing unit has no later character to close it, so it is flushed here; a trailing
		// number with no unit is dropped.
		if (type == TokenType.UNIT)
		{
			result.addUnit( text.subSequence( start, position).toString(), scale);
		}
		return result;
	}

	public static String normalizeFull (CharSequence text)
	{
		HumanDuration duration = parse( text);
		return duration.toFullString();
	}

	public static String formatFull (long timeInMillis)
	{
		return new HumanDuration( timeInMillis).toFullString();
	}

	public static String normalizeCompact (CharSequence text)
	{
		HumanDuration duration = parse( text);
		return duration.toCompactString();
	}

	public static String formatCompact (long timeInMillis)
	{
		return new HumanDuration( timeInMillis).toCompactString();
	}

	private long millis;

	public HumanDuration ()
	{
		this( 0L);
	}

	/**
	 * The sign is discarded, so -5000 and 5000 build the same five-second duration.
	 */
	public HumanDuration (long encoded)
	{
		millis = Math.abs( encoded);
	}

	/**
	 * Unit tokens such as "dd" or "hs" match no branch and are ignored without error, so they add
	 * nothing.
	 */
	private void addUnit (String unit, int scale)
	{
		if ("ms".equalsIgnoreCase( unit))
		{
			addMilliseconds( scale);
		}
		else if ("s".equalsIgnoreCase( unit))
		{
			addSeconds( scale);
		}
		else if ("m".equalsIgnoreCase( unit))
		{
			addMinutes( scale);
		}
		else if ("h".equalsIgnoreCase( unit))
		{
			addHours( scale);
		}
		else if ("d".equalsIgnoreCase( unit))
		{
			addDays( scale);
		}
		else if ("y".equalsIgnoreCase( unit))
		{
			addYears( scale);
		}
	}

	/**
	 * Divides before multiplying. For a second this is 1000 / 100 * 85 = 850 ms; for a year it is
	 * 315,360,000 * 85 = 26,805,600,000 ms.
	 */
	private long eightyFivePercent (long unit)
	{
		return (unit / 100L) * (100L - SLACK_PERCENT);
	}

	private long fifteenPercent (long unit)
	{
		return (unit / 100L) * SLACK_PERCENT;
	}

	private String ceilCount (long amount, long unit)
	{
		return Integer.toString( (int)Math.ceil( (double)amount / (double)unit));
	}

	private String floorCount (long amount, long unit)
	{
		return Integer.toString( (int)Math.floor( (double)amount / (double)unit));
	}

	public HumanDuration addYear ()
	{
		return addYears( 1);
	}

	/**
	 * The absolute value of count is added, so a negative count adds time just as a positive one
	 * does.
	 */
	public HumanDuration addYears (int count)
	{
		millis += MILLIS_PER_YEAR * Math.abs( count);
		return this;
	}

	public HumanDuration addDay ()
	{
		return addDays( 1);
	}

	public HumanDuration addDays (int count)
	{
		millis += MILLIS_PER_DAY * Math.abs( count);
		return this;
	}

	public HumanDuration addHour ()
	{
		return addHours( 1);
	}

	public HumanDuration addHours (int count)
	{
		millis += MILLIS_PER_HOUR * Math.abs( count);
		return this;
	}

	public HumanDuration addMinute ()
	{
		return addMinutes( 1);
	}

	public HumanDuration addMinutes (int count)
	{
		millis += MILLIS_PER_MINUTE * Math.abs( count);
		return this;
	}

	public HumanDuration addSecond ()
	{
		return addSeconds( 1);
	}

	public HumanDuration addSeconds (int count)
	{
		millis += MILLIS_PER_SECOND * Math.abs( count);
		return this;
	}

	public HumanDuration addMillisecond ()
	{
		return addMilliseconds( 1);
	}

	public HumanDuration addMilliseconds (int count)
	{
		millis += Math.abs( count);
		return this;
	}

	public String toFullString ()
	{
		return appendFull( new StringBuilder()).toString();
	}

	/**
	 * Writes every nonzero unit as its floored count, separated by single spaces. For example,
	 * 90,061,001 ms gives "1 d 1 h 1 m 1 s 1 ms", and zero gives an empty string. An IOException
	 * from the target is swallowed, leaving whatever was already appended.
	 */
	public Appendable appendFull (Appendable builder)
	{
		try
		{
			// Set once any unit is written, so later units get a leading space and the first one
			// does not.
			boolean delimit = false;
			long count = millis;
			if (count >= MILLIS_PER_YEAR)
			{
				delimit = true;
				builder.append( floorCount( count, MILLIS_PER_YEAR));
				builder.append( ' ');
				builder.append( 'y');
			}
			// Applied even when no years were written, so each later step sees only the part below
			// the previous unit.
			count %= MILLIS_PER_YEAR;
			if (count >= MILLIS_PER_DAY)
			{
				if (delimit)
				{
					builder.append( ' ');
				}
				delimit = true;
				builder.append( floorCount( count, MILLIS_PER_DAY));
				builder.append( ' ');
				builder.append( 'd');
			}
			count %= MILLIS_PER_DAY;
			if (count >= MILLIS_PER_HOUR)
			{
				if (delimit)
				{
					builder.append( ' ');
				}
				delimit = true;
				builder.append( floorCount( count, MILLIS_PER_HOUR));
				builder.append( ' ');
				builder.append( 'h');
			}
			count %= MILLIS_PER_HOUR;
			if (count >= MILLIS_PER_MINUTE)
			{
				if (delimit)
				{
					builder.append( ' ');
				}
				delimit = true;
				builder.append( floorCount( count, MILLIS_PER_MINUTE));
				builder.append( ' ');
				builder.append( 'm');
			}
			count %= MILLIS_PER_MINUTE;
			if (count >= MILLIS_PER_SECOND)
			{
				if (delimit)
				{
					builder.append( ' ');
				}
				delimit = true;
				builder.append( floorCount( count, MILLIS_PER_SECOND));
				builder.append( ' ');
				builder.append( 's');
			}
			count %= MILLIS_PER_SECOND;
			if (count > 0)
			{
				if (delimit)
				{
					builder.append( ' ');
				}
				builder.append( Integer.toString( (int)count));
				builder.append( ' ');
				builder.append( 'm');
				builder.append( 's');
			}
		}
		catch (IOException ignore)
		{
		}
		return builder;
	}

	public String toCompactString ()
	{
		return appendCompact( new StringBuilder()).toString();
	}

	/**
	 * Appends at most two units. A unit is rounded up when its remainder reaches
	 * 85% of it, and smaller units are dropped when the remainder stays within 15%.
	 */
	public Appendable appendCompact (Appendable builder)
	{
		try
		{
			int numUnits = 0;
			boolean stop = false;
			boolean delimit = false;
			long count = millis;
			// Below one year the remainder is the whole count, so anything from 85% of a year
			// (about 310.25 days) upward prints as "1 y".
			long remainder = count % MILLIS_PER_YEAR;

			if (remainder >= this.eightyFivePercent( MILLIS_PER_YEAR))
			{
				builder.append( ceilCount( count, MILLIS_PER_YEAR));
				builder.append( ' ');
				builder.append( 'y');
				++numUnits;
				stop = true;
				delimit = true;
			}
			else if (count >= MILLIS_PER_YEAR)
			{
				builder.append( floorCount( count, MILLIS_PER_YEAR));
				builder.append( ' ');
				builder.append( 'y');
				++numUnits;
				// With a remainder within 15% of a year (54.75 days), nothing smaller is written,
				// so 1 year and 40 days prints as "1 y".
				stop = remainder <= this.fifteenPercent( MILLIS_PER_YEAR);
				delimit = true;
			}
			if ( !stop)
			{
				count %= MILLIS_PER_YEAR;
				remainder = count % MILLIS_PER_DAY;
				// Trace for 162,000,000 ms (1 day 21 hours): the remainder of 75,600,000 reaches
				// 73,440,000, so ceil(1.875) gives "2 d" and stop is set.
				if (remainder >= this.eightyFivePercent( MILLIS_PER_DAY))
				{
					if (delimit)
					{
						builder.append( ' ');
					}
					builder.append( ceilCount( count, MILLIS_PER_DAY));
					builder.append( ' ');
					builder.append( 'd');
					++numUnits;
					stop = true;
					delimit = true;
				}
				else if (count >= MILLIS_PER_DAY)
				{
					if (delimit)
					{
						builder.append( ' ');
					}
					builder.append( floorCount( count, MILLIS_PER_DAY));
					builder.append( ' ');
					builder.append( 'd');
					++numUnits;
					stop = remainder <= this.fifteenPercent( MILLIS_PER_DAY);
					delimit = true;
				}
				// Two units is the limit. Below this point a unit is written only while stop is
				// unset.
				if (numUnits < 2)
				{
					count %= MILLIS_PER_DAY;
					remainder = count % MILLIS_PER_HOUR;
					if ( (remainder >= this.eightyFivePercent( MILLIS_PER_HOUR)) && !stop)
					{
						if (delimit)
						{
							builder.append( ' ');
						}
						builder.append( ceilCount( count, MILLIS_PER_HOUR));
						builder.append( ' ');
						builder.append( 'h');
						++numUnits;
						stop = true;
						delimit = true;
					}
					else if ( (count >= MILLIS_PER_HOUR) && !stop)
					{
						if (delimit)
						{
							builder.append( ' ');
						}
						builder.append( floorCount( count, MILLIS_PER_HOUR));
						builder.append( ' ');
						builder.append( 'h');
						++numUnits;
						// Trace for 3,900,000 ms: "1 h" is written, and the 300,000 ms remainder
						// is at most 540,000, so the minutes are dropped.
						stop = remainder <= this.fifteenPercent( MILLIS_PER_HOUR);
						delimit = true;
					}
					if (numUnits < 2)
					{
						count %= MILLIS_PER_HOUR;
						remainder = count % MILLIS_PER_MINUTE;
						if ( (remainder >= this.eightyFivePercent( MILLIS_PER_MINUTE)) && !stop)
						{
							if (delimit)
							{
								builder.append( ' ');
							}
							builder.append( ceilCount( count, MILLIS_PER_MINUTE));
							builder.append( ' ');
							builder.append( 'm');
							++numUnits;
							stop = true;
							delimit = true;
						}
						else if ( (count >= MILLIS_PER_MINUTE) && !stop)
						{
							if (delimit)
							{
								builder.append( ' ');
							}
							builder.append( floorCount( count, MILLIS_PER_MINUTE));
							builder.append( ' ');
							builder.append( 'm');
							++numUnits;
							stop = remainder <= this.fifteenPercent( MILLIS_PER_MINUTE);
							delimit = true;
						}
						if (numUnits < 2)
						{
							count %= MILLIS_PER_MINUTE;
							remainder = count % MILLIS_PER_SECOND;
							if ( (remainder >= this.eightyFivePercent( MILLIS_PER_SECOND)) && !stop)
							{
								if (delimit)
								{
									builder.append( ' ');
								}
								builder.append( ceilCount( count, MILLIS_PER_SECOND));
								builder.append( ' ');
								builder.append( 's');
								++numUnits;
								stop = true;
								delimit = true;
							}
							else if ( (count >= MILLIS_PER_SECOND) && !stop)
							{
								if (delimit)
								{
									builder.append( ' ');
								}
								builder.append( floorCount( count, MILLIS_PER_SECOND));
								builder.append( ' ');
								builder.append( 's');
								++numUnits;
								stop = remainder <= this.fifteenPercent( MILLIS_PER_SECOND);
								delimit = true;
							}
							if (numUnits < 2)
							{
								count %= MILLIS_PER_SECOND;
								// Milliseconds have no 85% rounding and nothing follows them, so
								// numUnits and stop are not updated.
								if ( (count > 0) && !stop)
								{
									if (delimit)
									{
										builder.append( ' ');
									}
									builder.append( Integer.toString( (int)count));
									builder.append( ' ');
									builder.append( 'm');
									builder.append( 's');
								}
							}
						}
					}
				}
			}
		}
		catch (IOException ignore)
		{
		}

		return builder;
	}

	public long getMillis ()
	{
		return millis;
	}

	@Override
	public boolean equals (Object object)
	{
		if (this == object)
		{
			return true;
		}
		else if ( !(object instanceof HumanDuration))
		{
			return false;
		}
		else
		{
			return millis == ((HumanDuration)object).millis;
		}
	}

	@Override
	public int hashCode ()
	{
		// Folds the upper 32 bits into the lower 32, so durations that are equal under equals also
		// hash equally.
		return (int)millis ^ (int)(millis >> 32);
	}

	@Override
	public String toString ()
	{
		return this.toFullString();
	}

	public int compareTo (HumanDuration that)
	{
		// Compares explicitly rather than subtracting, so a large difference between two long
		// values cannot wrap the int result.
		return (millis == that.millis) ? 0 : ( (millis < that.millis) ? -1 : 1);
	}

	@Override
	public int compareTo (Object that)
	{
		// The cast means an argument that is not a HumanDuration throws ClassCastException.
		return compareTo( (HumanDuration)that);
	}

	@Override
	public Object clone ()
			throws CloneNotSupportedException
	{
		// A shallow copy is enough because the only instance state is the primitive millis.
		return super.clone();
	}

	@Override
	public void readExternal (ObjectInput in)
			throws IOException
	{
		// Deserialization builds the object with the public no-argument constructor, then replaces
		// millis with the single long that writeExternal wrote, so the two methods must stay in
		// step.
		millis = in.readLong();
	}

	@Override
	public void writeExternal (ObjectOutput out)
			throws IOException
	{
		out.writeLong( millis);
	}
}
