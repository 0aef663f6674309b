/*
 * Four format constants with no behaviour: pattern, xml, csv and binary.
 */
package com.braterio.logfaces.client.types;

public enum FileFormat
{
	pattern, xml, csv, binary;
}
