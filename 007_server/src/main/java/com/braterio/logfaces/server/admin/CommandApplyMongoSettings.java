package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.conf.MongoSettings;
import com.braterio.logfaces.server.database.ConnectionSettings;
import com.braterio.logfaces.server.database.DatabaseManager2;

public class CommandApplyMongoSettings extends Command {

    private MongoSettings settings;

    public CommandApplyMongoSettings(MongoSettings settings,  String next) {
        this.settings = settings;
        addLink(next, "Continue");
        setStatus(STATUS.BUSY, "Applying database settings, please stand by...");
    }

    @Override
    protected void process() {
        try {
            ((ConnectionSettings) DatabaseManager2.getInstance().getStorage()).applySettings(settings);
            setStatus(STATUS.OK, "Database settings applied successfully");
        }
        catch (Throwable e) {
            setStatus(STATUS.FAILED, e.getMessage());
        }
    }

}
