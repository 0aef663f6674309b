/*
 * Walks a directory and hands each regular file whose parent is exactly that directory to
 * FileProcessor.processFile. Files in nested folders, such as the unprocessed folder, are skipped.
 */
package com.braterio.logfaces.server.ingest2;

import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

class FileScanner extends SimpleFileVisitor {
    final Path directory;
    final FileProcessor poller;

    FileScanner(FileProcessor poller, Path directory) {
        this.poller = poller;
        this.directory = directory;
    }

    // only regular files directly inside the scanned directory
    public FileVisitResult visitRegularFile(Path path, BasicFileAttributes attributes) {
        if (attributes.isRegularFile() && directory.equals(path.getParent())) {
            poller.processFile(path.toFile());
        }
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Object file, BasicFileAttributes attributes) {
        return visitRegularFile((Path) file, attributes);
    }
}
