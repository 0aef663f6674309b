package com.braterio.logfaces.server.util;

import java.security.cert.X509Certificate;

import org.apache.http.ssl.TrustStrategy;

/**
 * Trusts every certificate chain; used for the trust-all SSL context of outgoing connections
 * that are set to skip certificate checks.
 */
public class TrustAllStrategy2 implements TrustStrategy {

	@Override
	public boolean isTrusted(X509Certificate[] chain, String authType) {
		return true;
	}
}
