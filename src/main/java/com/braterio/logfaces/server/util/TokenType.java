/*
 * Character classes that HumanDuration.parse switches between to split duration text into tokens.
 */
package com.braterio.logfaces.server.util;

enum TokenType
{
	NUMBER, IGNORED, UNIT;
}
