/*
 * Static helpers that the admin UI uses to read the pairing role, the read-only state, the error
 * status and whether storage is MongoDB.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.edition.PairingManager;
import com.braterio.logfaces.server.util.ErrorReporter;

/**
 * UI helper class.
 */
public class Helper
    {
    public static String getPairingLabel()
        {
        PairingManager pairingManager = PairingManager.getInstance();
        // An active pairing takes precedence, so an instance that also has server pairs is
        // labelled "front end"; an empty string means no pairing role.
        if( pairingManager.isPairingActive() )
            return "front end";
        else if( pairingManager.hasServerPairs() )
            return "back end";
        else
            return "";
        }

    public static String getInstanceLabel()
        {
        return ConfigManager.isReadOnly() ? "immutable instance" : "";
        }

    public static boolean hasErrors()
        {
        return ErrorReporter.getInstance().hasErrors();
        }

    public static boolean isMongo()
        {
        return ConfigManager.getInstance().getStorageType().isMongo();
        }
    }
