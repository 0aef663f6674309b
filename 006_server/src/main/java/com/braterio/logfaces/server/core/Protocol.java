/*
 * Names three transports; isTCP is true only for tcp.
 */
package com.braterio.logfaces.server.core;

public enum Protocol
{
	tcp, udp, file;
	
    public boolean isTCP()
    {
    	return equals(tcp);
    }
}
