/*
 * Collects the plugin folders under a base directory while a file-tree walk runs over it. Each
 * immediate subdirectory whose name parses as an integer is added to the caller's list, and any
 * other immediate subdirectory is logged through the manager as a warning. Only directories are
 * examined, the root itself is skipped, and deeper levels are ignored by the parent check,
 * although the walk still descends into them.
 */
package com.braterio.logfaces.server.plugins;

import java.io.File;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

class PluginDirVisitor extends SimpleFileVisitor {

    final Path root;
    final List found;
    final PluginManager manager;

    PluginDirVisitor(PluginManager manager, Path root, List out) {
        super();
        this.manager = manager;
        this.root = root;
        this.found = out;
    }

    @Override
    public FileVisitResult preVisitDirectory(Object dir, BasicFileAttributes attrs) {
        return visitEntry((Path) dir, attrs);
    }

    public FileVisitResult visitEntry(Path entry, BasicFileAttributes attrs) {
        if (!entry.equals(root)) {
            if (entry.getParent()
                .equals(root)) {
                try {
                    File dir = entry.toFile();
                    // The parsed value is discarded, so this only tests the name: folder "12" is
                    // added, while folder "tmp" throws and is reported as a warning.
                    Integer.parseInt(dir.getName());
                    found.add(dir);
                } catch (NumberFormatException nfe) {
                    manager.log.warn(String.format("enexpected directory name: %s", entry.getFileName()));
                } catch (Exception e) {
                    manager.log.error(e.getMessage(), e);
                }
            }
        }
        return FileVisitResult.CONTINUE;
    }

}
