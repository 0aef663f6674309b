/*
 * How many contributors to display, converted to and from a count (0 for ALL) and a label text.
 */
package com.braterio.logfaces.client.types;

public enum MaxContributors
{
	ALL, C5, C10, C20, C100;
	
	@Override
	public String toString()
	{
		switch (this)
		{
			case C5:   return "Display first 5 contributors";
			case C10:  return "Display first 10 contributors";
			case C20:  return "Display first 20 contributors";
			case C100: return "Display first 100 contributors";
			default:   return "Display all contributors";
		}
	}

	public static MaxContributors fromNumber(int max)
	{
		switch (max)
		{
			case 5:   return C5;
			case 10:  return C10;
			case 20:  return C20;
			case 100: return C100;
			default:  return ALL;
		}
	}
	
	public static MaxContributors fromString(String str)
	{
		// The checks run in order, so "100" is tested before "10", which it contains; "Display
		// first 100 contributors" gives C100, and text without a known number gives ALL.
		if (str == null)     return ALL;
		if (str.contains("5"))   return C5;
		if (str.contains("100")) return C100;
		if (str.contains("10"))  return C10;
		if (str.contains("20"))  return C20;
		                     return ALL;
	}

	public int toNumber()
	{
		switch (this)
		{
			case C5:   return 5;
			case C10:  return 10;
			case C20:  return 20;
			case C100: return 100;
			default:   return 0;
		}
	}
}
