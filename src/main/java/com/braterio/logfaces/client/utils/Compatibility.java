/*
 * Each feature check parses a fixed minimum revision, reads the connected server's revision from
 * the shared connection profile, and compares the two. Any exception turns into false, such as a
 * bad revision string or a null profile revision that fails at toString, so a failed check
 * disables the feature instead of propagating. isServerCompatible works the other way: it reads
 * the revision from a remote handle, lets exceptions through, and rejects an old server by
 * throwing.
 */
package com.braterio.logfaces.client.utils;

import com.braterio.logfaces.client.net.ConnectionProfile;
import com.braterio.logfaces.server.remoting.LfsRemote;
import com.braterio.logfaces.server.util.Revision;

/**
 * Checks whether the connected server revision supports a given feature. A revision of
 * 0.0.0.0 is treated as supporting everything.
 *
 */
public class Compatibility {

	public static boolean canUseTurboQuery() {
		try {
			Revision min = Revision.parse("3.2.0.2318");
			Revision srev = ConnectionProfile.getInstance().getRevision();
			if (srev.toString().equals("0.0.0.0")) {
				return true;
			}
			// A result of zero counts as supported, so a server at exactly the minimum qualifies;
			// for example, 3.2.0.2318 passes canUseTurboQuery.
			if (srev.compareTo(min) >= 0) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean canUseTurboRepo() {
		try {
			Revision min = Revision.parse("4.0.0.2582");
			Revision srev = ConnectionProfile.getInstance().getRevision();
			if (srev.toString().equals("0.0.0.0")) {
				return true;
			}
			if (srev.compareTo(min) >= 0) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean canUseDashboards() {
		try {
			Revision min = Revision.parse("4.2.0");
			Revision srev = ConnectionProfile.getInstance().getRevision();
			if (srev.toString().equals("0.0.0.0")) {
				return true;
			}
			if (srev.compareTo(min) >= 0) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Version 5 added plugins.
	 */
	public static boolean canUsePlugins() {
		try {
			// The same pattern as above, with a three-part minimum; only the parsed threshold
			// differs between these checks.
			Revision min = Revision.parse("5.0.0");
			Revision srev = ConnectionProfile.getInstance().getRevision();
			if (srev.toString().equals("0.0.0.0")) {
				return true;
			}
			if (srev.compareTo(min) >= 0) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Version 5.2 added alerts
	 */
	public static boolean canUseAlerts() {
		try {
			Revision min = Revision.parse("5.2.0");
			Revision srev = ConnectionProfile.getInstance().getRevision();
			if (srev.toString().equals("0.0.0.0")) {
				return true;
			}
			if (srev.compareTo(min) >= 0) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Version 5.3.1 added pins
	 */
	public static boolean canUsePins() {
		try {
			Revision min = Revision.parse("5.3.1");
			Revision srev = ConnectionProfile.getInstance().getRevision();
			if (srev.toString().equals("0.0.0.0")) {
				return true;
			}
			if (srev.compareTo(min) >= 0) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Version 5.4.1 added AI
	 */
	public static boolean canUseAI() {
		try {
			Revision min = Revision.parse("5.4.1");
			Revision srev = ConnectionProfile.getInstance().getRevision();
			if (srev.toString().equals("0.0.0.0")) {
				return true;
			}
			if (srev.compareTo(min) >= 0) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Verifies that the remote host is at least equal to or greater than the required
	 * compatibility.
	 */
	public static void isServerCompatible(LfsRemote remote) throws Exception {
		// Parse errors from either revision string reach the caller, who must handle a thrown
		// Exception as incompatibility or failure.
		Revision min = Revision.parse("4.0.0.0");
		Revision srev = Revision.parse(remote.getRevision());
		if (srev.toString().equals("0.0.0.0")) {
			return;
		}
		// Only a strictly lower revision throws; an equal revision returns normally.
		if (srev.compareTo(min) < 0) {
			throw new Exception(String.format("Server version %s is not compatible with this client. Please upgrade your server to at least v4.0.0", srev));
		}
	}

}
