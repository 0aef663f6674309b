/*
 * Lists the kinds of dashboard widget and their display labels; the ordinal is what saved widgets
 * store, so the order of the constants matters.
 */
package com.braterio.logfaces.client.dashboard;

public enum WidgetType {

	slice,
	distribution,
	list,
	counter,
	gis;
	
	@Override
	public String toString() {

		switch (this) {
		case slice:
			return "Pie chart";

		case distribution:
			return "Time line";

		case list:
			return "List";

		case counter:
			return "Counter";

		case gis:
			return "Geolocations";
			
		default:
			return "";
		}
	}
}
