/*
 * Names the transports a channel can use, with tests for the tcp, udp and ssl kinds.
 */
package com.braterio.logfaces.server.core;

import com.google.common.collect.Lists;

import java.util.List;

public enum TransportType {
    tcp,
    udp,
    ssl,
    file,
    http,
    grpc;

    final public boolean isTcp() {
        return this.equals(tcp);
    }

    final public boolean isUdp() {
        return this.equals(udp);
    }

    final public boolean isSsl() {
        return this.equals(ssl);
    }

    /**
     * Returns the constant names in declaration order: tcp, udp, ssl, file, http, grpc.
     */
    final public static List names() {
        List list = Lists.newArrayList();
        for (TransportType t : values()) {
            list.add(t.name());
        }
        return list;
    }
}
