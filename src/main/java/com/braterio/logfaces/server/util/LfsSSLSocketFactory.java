/*
 * Wraps the socket factory of the SSL context that KeyStoreUtils provides, and forwards every
 * cipher-suite query and every socket creation to it unchanged.
 */
package com.braterio.logfaces.server.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Every socket comes from the context returned by KeyStoreUtils.getSslContext, fetched once
 * per instance.
 */
public class LfsSSLSocketFactory extends SSLSocketFactory {

	private final SSLSocketFactory delegate;

	/**
	 * Any failure to get the context is rethrown unchecked, so an instance is never left without a
	 * delegate.
	 */
	public LfsSSLSocketFactory() {
		try {
			SSLContext context = KeyStoreUtils.getSslContext();
			delegate = context.getSocketFactory();
		} catch (Exception ex) {
			throw new RuntimeException("getSslContext not available", ex);
		}
	}

	/**
	 * Builds a new instance on each call, so each caller gets its own delegate instead of a shared
	 * default.
	 */
	public static SocketFactory getDefault() {
		return new LfsSSLSocketFactory();
	}

	/**
	 * Layers TLS over a socket that is already connected; autoClose decides whether closing the
	 * TLS socket also closes the underlying one.
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException {
		return delegate.createSocket(socket, host, port, autoClose);
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return delegate.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return delegate.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost,
			int localPort) throws IOException {
		return delegate.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress address, int port,
			InetAddress localAddress, int localPort) throws IOException {
		return delegate.createSocket(address, port, localAddress, localPort);
	}

}
