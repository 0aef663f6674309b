/*
 * Decides which entries are copied when plugins are exported: a directory passes if it is in the
 * allowed list, a file if its parent directory is. Any exception, such as from resolving the
 * canonical path for the log, rejects the entry.
 */
package com.braterio.logfaces.server.pivot;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

class PluginDirectoryFilter implements FileFilter {

    final List<File> allowed;
    final PluginManager manager;

    PluginDirectoryFilter(PluginManager manager, List<File> allowed) {
        this.manager = manager;
        this.allowed = allowed;
    }

    @Override
    public boolean accept(File target) {

        try {
            manager.log.info(target.getCanonicalPath());

            if (target.isDirectory()) {
                return allowed.contains(target);
            } else {
                return allowed.contains(target.getParentFile());
            }
        } catch (Exception e) {
            return false;
        }
    }
}
