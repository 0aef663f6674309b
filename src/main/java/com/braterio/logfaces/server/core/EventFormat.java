package com.braterio.logfaces.server.core;

import com.google.common.collect.Lists;

import java.util.List;

public enum EventFormat {
	xml, json, gelf;

	/**
	 * Null, unknown or misspelled names all fall back to xml; matching is case-insensitive.
	 */
	public static EventFormat parse(String s) {
		if (s == null) {
			return xml;
		} else {
			try {
				return valueOf(s.toLowerCase());
			} catch (Exception ex) {
				return xml;
			}
		}
	}

	/**
	 * Names come in declaration order: xml, json, gelf.
	 */
	public static List formatNames() {
		List l = Lists.newArrayList();
		EventFormat fmt[] = EventFormat.values();
		for (EventFormat f : fmt) {
			l.add(f.name());
		}
		return l;
	}
}
