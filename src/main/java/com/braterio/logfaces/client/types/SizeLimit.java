/*
 * Record-count limits, each with a label, a numeric value (-1 for ALL), and conversions from a
 * label and from an integer.
 */
package com.braterio.logfaces.client.types;

public enum SizeLimit
{
	S1, S10, S100, S1K, S10K, S100K, SM, ALL;
	
	@Override
	public String toString()
	{
		switch (this)
		{
			case S1:   return "first available record";
			case S10:  return "no more than 10 records";
			case S100: return "no more than 100 records";
			case S1K:  return "no more than 1K records";
			case S10K: return "no more than 10K records";
			case S100K:return "no more than 100K records";
			case SM:   return "no more than 1000K records";
			case ALL:  return "everything available";
			default:   return "";
		}
	}
	
	/**
	 * Needs an exact label match; unknown or null text returns null.
	 */
	public static SizeLimit fromString(String str)
	{
		for (SizeLimit l: values())
		{
			if (l.toString().equals(str))
			{
				return l;
			}
		}
		
		return null;
	}
	
	public int getSizeLimit()
	{
		switch (this)
		{
			case S1:    return 1;
			case S10:   return 10;
			case S100:  return 100;
			case S1K:   return 1000;
			case S10K:  return 10000;
			case S100K: return 100000;
			case SM:    return 1000000;
			// Only ALL reaches here, so -1 stands for no limit.
			default:    return -1;
		}
	}

	/**
	 * Picks the smallest limit not below the value: 250 gives S1K and 0 gives S1, while negatives
	 * or values above 1000000 give ALL.
	 */
	public static SizeLimit fromInteger(int limit)
	{
		if (limit < 0)                    return ALL;
		if (limit <= S1.getSizeLimit())   return S1;
		if (limit <= S10.getSizeLimit())  return S10;
		if (limit <= S100.getSizeLimit()) return S100;
		if (limit <= S1K.getSizeLimit())  return S1K;
		if (limit <= S10K.getSizeLimit()) return S10K;
		if (limit <= S100K.getSizeLimit())return S100K;
		if (limit <= SM.getSizeLimit())   return SM;
		
		return ALL;
	}
}
