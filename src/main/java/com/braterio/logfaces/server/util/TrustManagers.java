package com.braterio.logfaces.server.util;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Trust managers over the server's trust store.
 */
public class TrustManagers {

	/**
	 * A null store gives the JVM's default trust (its cacerts).
	 */
	public static TrustManager[] createTrustManagers(KeyStore trustStore) throws Exception {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(trustStore);
		return factory.getTrustManagers();
	}
}
