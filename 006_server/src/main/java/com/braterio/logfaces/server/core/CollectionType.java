/*
 * Enumerates three collection kinds with display labels. The label, not the constant name, is what
 * toList returns and what fromString matches.
 */
package com.braterio.logfaces.server.core;

import com.google.common.collect.Lists;

import java.util.List;

public enum CollectionType 
{
	REGULAR, CAPPED, TTL;
	
	public boolean isCapped()
	{
		return equals(CAPPED);
	}
	
	public boolean isTTL()
	{
		return equals(TTL);
	}
	
	public boolean isRegular()
	{
		return equals(REGULAR);
	}
	
	public String toString()
	{
		switch(this)
		{
    		case REGULAR:
    			return "Regular collection";
    		case CAPPED:
    			return "Capped collection";
    		case TTL:
    			return "TTL collection";
    		default:
    			return "";
		}
	}
	
	public static List<String> toList()
	{
		List<String> list = Lists.newArrayList();
		
		for(CollectionType type: values())
		{
			list.add(type.toString());
		}
		
		return list;
	}

	/**
	 * Matches only the exact label, so "Capped collection" gives CAPPED while "CAPPED" or an
	 * unknown label gives null.
	 */
	public static CollectionType fromString(String string)
	{
		for(CollectionType type: values())
		{
			if(type.toString().equals(string))
			{
				return type;
			}
		}
		
		return null;
	}
}
