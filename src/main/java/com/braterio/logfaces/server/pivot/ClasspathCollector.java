/*
 * Walks a plugin's directory tree for PluginLoader, adding every regular file to loader.files and
 * the URL of each .jar or .zip file to loader.classpath. A file whose URL cannot be formed is
 * logged and the walk continues.
 */
package com.braterio.logfaces.server.pivot;

import java.io.File;
import java.net.MalformedURLException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

class ClasspathCollector extends SimpleFileVisitor<Path> {

    final PluginLoader loader;

    ClasspathCollector(PluginLoader loader) {
        this.loader = loader;
    }

    @Override
    public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) {

        try {
            File f = path.toFile();
            loader.files.add(f);

            if (f.getName().endsWith(".jar") || f.getName().endsWith(".zip")) {
                loader.classpath.add(f.toURI().toURL());
            }
        } catch (MalformedURLException e) {
            loader.owner.log.error(e.getMessage(), e);
        }
        return FileVisitResult.CONTINUE;
    }
}
