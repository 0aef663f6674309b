/*
 * Reloads server settings when a watched .properties file in the configuration directory changes,
 * and picks the action from the file name, compared case-insensitively. It shares the watcher's
 * ignoredFiles list and logger. A name placed in ignoredFiles suppresses one change notification
 * and is then taken off the list. A change to the hosts file pushes host mappings into the
 * database. Environment and pattern changes reload their data, post an EventBus event, and log any
 * failure.
 */
package com.braterio.logfaces.server.conf;

import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LfsEventType;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.util.EventBus;
import com.braterio.logfaces.server.util.PatternLibrary;

import java.io.File;
import java.util.Set;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;

/**
 * @brief Config file listener class
 *
 */
class ConfigFileListener extends FileAlterationListenerAdaptor {

    /** parent */
    final ConfigWatcher watcher;

    /**
     * ctor.
     *
     * @param watcher parent watcher
     */
    ConfigFileListener(ConfigWatcher watcher) {
        this.watcher = watcher;
    }

    /** {@inheritDoc} */
    @Override
    public void onFileChange(File file) {
        // changes already handled elsewhere are skipped once
        if (watcher.ignoredFiles.contains(file.getName())) {
            watcher.logger.info("file {} modification was already handled, ignoring", file.getName());
            // List.remove drops only the first matching entry, so a name added twice skips two
            // changes.
            watcher.ignoredFiles.remove(file.getName());
            return;
        }

        if (file.getName().equalsIgnoreCase(ConfigKeys.hostsPropsFile)) {
            watcher.logger.info("hosts file modified, reloading");
            // This branch has no try/catch, so a failure in loading or applying hosts escapes this
            // method.
            Set hosts = HostMappings.getInstance().loadDefaultHosts();
            DatabaseManager.getInstance().getDatabase().applyHostNames(hosts);
            return;
        }

        if (file.getName().equalsIgnoreCase(ConfigKeys.environmentFile)) {
            try {
                watcher.logger.info("environment file modified, reloading");
                EnvironmentPaths.reload();
                // The event is posted only after reload returns, so listeners never see a
                // half-applied environment.
                EventBus.getInstance().post(LfsEvent.environmentChanged());
            }
            catch (Exception e) {
                watcher.logger.error(e.getMessage(), e);
            }
        }

        if (file.getName().equalsIgnoreCase(ConfigKeys.patternsPropsFile)) {
            try {
                watcher.logger.info("regex patterns file modified, reloading");
                PatternLibrary.getInstance().reload();
                // This posts the bare event type, while the environment branch posts an LfsEvent
                // object.
                EventBus.getInstance().post(LfsEventType.PATTERNS_CHANGE);
            }
            catch (Exception e) {
                watcher.logger.error(e.getMessage(), e);
            }
        }
    }
}
