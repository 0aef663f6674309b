package com.braterio.logfaces.server.util;

import com.google.common.collect.Lists;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Addresses of this machine's network interfaces, for choosing where to bind.
 */
public class AddressUtils {

	private static final Logger log = LogManager.getLogger(AddressUtils.class);

	private AddressUtils() {
	}

	/**
	 * Host addresses of the interfaces that are up, loopback included.
	 */
	public static List getAddresses() {
		List addresses = Lists.newArrayList();
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!nif.isUp()) {
					continue;
				}
				for (InetAddress address : Collections.list(nif.getInetAddresses())) {
					addresses.add(address.getHostAddress());
				}
			}
		} catch (Exception e) {
			log.error("unable to list network interfaces", e);
		}
		return addresses;
	}

	/**
	 * Choices for a receiver's binding: "any-address" (all interfaces) and each local address.
	 */
	public static List listLocalAddresses() {
		List choices = Lists.newArrayList("any-address");
		choices.addAll(getAddresses());
		return choices;
	}
}
