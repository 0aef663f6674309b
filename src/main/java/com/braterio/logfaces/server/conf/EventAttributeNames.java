package com.braterio.logfaces.server.conf;

import com.braterio.logfaces.server.criteria.EventAttribute;

/**
 * Names of the MDC attributes: slot i of the MDC map is shown and matched as attribute mdc(i+1).
 */
public class EventAttributeNames {

	private EventAttributeNames() {
	}

	/**
	 * Name mapped to the slot, null when the slot is free.
	 */
	public static String customName(int slot) {
		return MdcMap.getName(slot);
	}

	/**
	 * A mapped name in the first five slots gives that slot's attribute; any other name is an MDC
	 * property without a slot.
	 */
	public static EventAttribute fromCustomName(String name) {
		int slot = MdcMap.getKey(name);
		if (slot >= 0 && slot <= EventAttribute.mdc5.ordinal() - EventAttribute.mdc1.ordinal()) {
			return EventAttribute.values()[EventAttribute.mdc1.ordinal() + slot];
		}
		return EventAttribute.mdc;
	}
}
