package com.braterio.logfaces.server.conf;

import com.google.common.collect.Lists;

import com.braterio.logfaces.server.core.Lifecycle;

import java.io.File;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * @brief Main logFaces configuration watcher.
 *
 * Watches .properties files in the configuration directory.
 */
public class ConfigWatcher implements Lifecycle {

    /** logger */
    Logger logger = LogManager.getLogger(getClass());

    /** singleton */
    private static ConfigWatcher instance;
    /** file observer */
    private FileAlterationObserver observer;
    /** file monitor */
    private FileAlterationMonitor monitor;
    /** ignored files */
    List ignoredFiles;
    /** running flag */
    private boolean running;

    {
        ignoredFiles = Lists.newArrayList();
    }

    /**
     * ctor. private singleton
     */
    private ConfigWatcher() {
    }

    /**
     * @return singleton instance
     */
    public synchronized static ConfigWatcher getInstance() {
        // Each call also starts the watcher if it is not running. A failed start is logged and not
        // rethrown, so the returned instance may be stopped, and the next call tries again.
        if (instance == null) {
            instance = new ConfigWatcher();
        }
        try {
            if (!instance.running) {
                instance.start();
            }
        }
        catch (Exception e) {
            instance.logger.error(e.getMessage(), e);
        }
        return instance;
    }

    /** {@inheritDoc} */
    @Override
    @SneakyThrows
    public void start() {
        if (running) return;

        // Only regular files whose names end in ".properties" are reported; the suffix match is
        // case-sensitive.
        IOFileFilter fileFilter = FileFilterUtils.and(FileFilterUtils.fileFileFilter(), FileFilterUtils.suffixFileFilter(".properties"));

        observer = FileAlterationObserver.builder()
            .setFile(new File(EnvironmentPaths.getConfDir()))
            .setFileFilter(fileFilter)
            .get();
        observer.addListener(new ConfigFileListener(this));
        // Polls every 60 * 1000 = 60000 ms, so an edit can take up to a minute to be noticed.
        monitor = new FileAlterationMonitor(60 * 1000, observer);
        monitor.start();
        running = true;
    }

    /** {@inheritDoc} */
    @Override
    public void stop() {
        if (!running) return;

        // Cleared before stopping, so even if stopping throws, a later start() still builds a new
        // observer and monitor.
        running = false;
        try {
            // Waits at most 100 ms for the polling thread to end.
            monitor.stop(100);
            observer.destroy();
            logger.info("file monitoring stopped");
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void restart() {
        stop();
        start();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * Add ignored file.
     *
     * @param fileName file name
     */
    public void addIgnoredFile(String fileName) {
        // Each entry makes the listener skip one change notice for a file with this exact name.
        ignoredFiles.add(fileName);
    }
}
