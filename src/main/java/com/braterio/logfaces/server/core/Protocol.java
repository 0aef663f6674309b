package com.braterio.logfaces.server.core;

import com.google.common.collect.Lists;

import java.util.List;

public enum Protocol {
	tcp, 
	udp,
	ssl,
	file,
	http,
	grpc;
	
	
	public boolean isTCP() {
		return this.equals(Protocol.tcp);
	}
	
	public boolean isUDP() {
		return this.equals(Protocol.udp);
		
	}

	public boolean isSsl() {
		return this.equals(Protocol.ssl);
		
	}

	public boolean isTcp() {
		return isTCP();
	}

	/**
	 * ssl is TCP wrapped in TLS.
	 */
	public boolean isTls() {
		return isSsl();
	}

	public boolean isSecure() {
		return isSsl();
	}
	
	/**
	 * Constant names in declaration order: tcp, udp, ssl, file, http, grpc.
	 */
	public static List<String> toList() {
		List<String> list = Lists.newArrayList();
		for(Protocol type : values()) {
			list.add(type.name());
		}
		return list;
	}

}
