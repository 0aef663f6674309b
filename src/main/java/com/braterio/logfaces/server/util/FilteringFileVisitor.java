/*
 * A file-tree visitor that tests each visited file against an IOFileFilter and appends each
 * accepted path to the list the caller passed in.
 */
package com.braterio.logfaces.server.util;

import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

import org.apache.commons.io.filefilter.IOFileFilter;

class FilteringFileVisitor extends SimpleFileVisitor {

    final FileLister scanner;
    final List matches;
    final IOFileFilter fileFilter;

    FilteringFileVisitor(FileLister dirScanner, IOFileFilter filter, List foundFiles) {
        scanner = dirScanner;
        fileFilter = filter;
        matches = foundFiles;
    }

    public FileVisitResult visitPath(Path typedFile, BasicFileAttributes attrs) {
        if (fileFilter.accept(typedFile.toFile())) {
            matches.add(typedFile);
        }

        return FileVisitResult.CONTINUE;
    }

    /**
     * The raw SimpleFileVisitor hands files over as Object, so the path is cast back before
     * filtering; each file returns CONTINUE, whether accepted or not.
     */
    @Override
    public FileVisitResult visitFile(Object file, BasicFileAttributes attrs) {
        return visitPath((Path) file, attrs);
    }
}
