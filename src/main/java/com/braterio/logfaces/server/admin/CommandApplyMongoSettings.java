/*
 * Applies new MongoDB settings to the current database handler as a background admin command. It
 * reports BUSY, then OK or FAILED with the error message.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.conf.LogfacesConfig;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.database.MongoDatabaseHandler;

public class CommandApplyMongoSettings extends Command {

    private LogfacesConfig settings;

    public CommandApplyMongoSettings(LogfacesConfig settings,  String next) {
        this.settings = settings;
        addLink(next, "Continue");
        setStatus(STATUS.BUSY, "Applying database settings, please stand by...");
    }

    @Override
    protected void process() {
        try {
            ((MongoDatabaseHandler) DatabaseManager.getInstance().getDatabase()).applySettings(settings);
            setStatus(STATUS.OK, "Database settings applied successfully");
        }
        catch (Throwable e) {
            setStatus(STATUS.FAILED, e.getMessage());
        }
    }

}
