package com.braterio.logfaces.server.pairing;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;

/**
 * Custom verifier, accepts a hostname only when the server's certificate was issued for it.
 */
class AcceptAllHostnameVerifier implements HostnameVerifier {

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return new DefaultHostnameVerifier().verify(hostname, session);
	}
}
