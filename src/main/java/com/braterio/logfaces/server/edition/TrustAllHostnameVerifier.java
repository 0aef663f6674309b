package com.braterio.logfaces.server.edition;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;

/** Accepts a host name only when the server's certificate was issued for it. */
class TrustAllHostnameVerifier implements HostnameVerifier
{

	/**
	 * Returns true when the host name matches the certificate the session's peer presented.
	 */
	@Override
	public boolean verify(String hostname, SSLSession session) 
	{
		return new DefaultHostnameVerifier().verify(hostname, session);
	}

}
