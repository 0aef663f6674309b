/*
 * Collects the direct subdirectories of the plugin root whose names parse as integers, which are
 * the plugin ids.
 */
package com.braterio.logfaces.server.pivot;

import java.io.File;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

class PluginDirectoryVisitor extends SimpleFileVisitor<Path> {

    final Path root;
    final List<File> directories;
    final PluginManager manager;

    PluginDirectoryVisitor(PluginManager manager, Path root, List directories) {
        this.manager = manager;
        this.root = root;
        this.directories = directories;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) {

        // The root and deeper directories are skipped but still entered, as CONTINUE is returned.
        // Example: root/12 is collected, root/12/lib is ignored and root/docs logs a warning.
        if (path.equals(root) || !path.getParent().equals(root)) {
            return FileVisitResult.CONTINUE;
        }

        try {
            File f = path.toFile();
            Integer.parseInt(f.getName());
            directories.add(f);
        } catch (NumberFormatException e) {
            manager.log.warn(String.format("enexpected directory name: %s", path.getFileName()));
        } catch (Exception e) {
            manager.log.error(e.getMessage(), e);
        }

        return FileVisitResult.CONTINUE;
    }
}
