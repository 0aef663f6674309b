package com.braterio.logfaces.server.util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 *  Creates a list of files contained in a given directory.
 *  Supports recursive scanning in sub-directories.
 */
public class FileLister {

    /**
     * Returns only the last name element of each match, so equal names from different
     * sub-directories become separate, indistinguishable entries.
     */
    public List listNames(String path) {
        List paths = walk(Paths.get(path), TrueFileFilter.INSTANCE);
        List names = new ArrayList();

        for (Path p : (List<Path>) paths) {
            names.add(p.getFileName().toString());
        }

        return names;
    }

    public List listFiles(String path) {
        return listFiles(path, TrueFileFilter.INSTANCE);
    }

    public List listFiles(String path, IOFileFilter filter) {
        List paths = walk(Paths.get(path), filter);
        List files = new ArrayList();

        for (Path p : (List<Path>) paths) {
            files.add(p.toFile());
        }

        return files;
    }

    private List walk(Path root, IOFileFilter visitor) {
        try {
            List matches = new ArrayList();
            // A missing root or a root that is a plain file gives an empty list, not an error.
            if (Files.exists(root) && Files.isDirectory(root)) {
                Files.walkFileTree(root, new FilteringFileVisitor(this, visitor, matches));
            }

            return matches;
        } catch (Throwable undeclared) {
            // sneakyThrow never returns; the throw only satisfies the compiler. Checked
            // IOExceptions from the walk reach callers unwrapped.
            throw sneakyThrow(undeclared);
        }
    }

    // rethrows the original exception without wrapping or declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
