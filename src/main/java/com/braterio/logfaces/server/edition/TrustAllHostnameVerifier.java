package com.braterio.logfaces.server.edition;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/** Accepts any host name. */
class TrustAllHostnameVerifier implements HostnameVerifier
{

	/**
	 * Returns true for every host name, so the name check never rejects a connection.
	 */
	@Override
	public boolean verify(String hostname, SSLSession session) 
	{
		return true;
	}

}
