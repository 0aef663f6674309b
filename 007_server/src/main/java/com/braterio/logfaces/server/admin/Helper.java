package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.conf.ServerConfig;
import com.braterio.logfaces.server.pairing.PairingManager;
import com.braterio.logfaces.server.util.RecentErrors;

/**
 * Static helpers for views, reading state from shared singletons.
 */
public class Helper {
	
	/**
	 * Retrieves the label for the pairing side.
	 * @return label for pairing or empty string.
	 */
	public static String getPairingLabel() {
		final PairingManager m = PairingManager.getInstance();
		if (m.isFrontEnd()) {
			return "front end";
		}
		if (m.isBackEnd()) {
			return "back end";
		}
		return "";
	}
	
	public static String getInstanceLabel() {
		// Returns "immutable instance" when the server config is read-only, otherwise an empty
		// string.
		return ServerConfig.isReadOnly() ? "immutable instance" : "";
	}
	
	/**
	 * Returns true if there are errors recorded.
	 * @return true if errors present
	 */
	public static boolean hasErrors() {		
		return RecentErrors.getInstance().hasErrors();
	}
	
	/**
	 * Returns true if MongoDB storage is active.
	 * @return true if Mongo is storage
	 */
	public static boolean isMongo() {
		return ServerConfig.getInstance().getStorageType().isMongodb();
	}

}
