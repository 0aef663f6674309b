/*
 * Names the two receiver payload formats and parses them leniently.
 */
package com.braterio.logfaces.server.core;

import com.google.common.collect.Lists;

import java.util.List;

public enum ReceiverFormat {
	xml,
	json;
	
	/**
	 * Matching ignores case, so "JSON" gives json. Null, "yaml" or any other unknown text gives
	 * xml.
	 */
	public static ReceiverFormat fromString(String string) {
		 
			if(string == null) return ReceiverFormat.xml;
		
			try {
				return ReceiverFormat.valueOf(string.toLowerCase());
			}
			catch(Exception e) {
				return ReceiverFormat.xml;
			}
	}
	
	public static List<String> toList() {
		List<String> list = Lists.newArrayList();
		for(ReceiverFormat format : values()) {
			list.add(format.name());
		}
		return list;
	}
}
