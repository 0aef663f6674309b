/*
 * Receiver that binds a directory under the drop zone root and ingests files dropped there on a
 * daemon worker thread. configure decides from the "enabled" option whether to start, stop or
 * restart. start creates the directory and prepares the shared CrcCache, a LogFileParser and a
 * DataImporter, then launches the worker, whose run delegates to FileProcessor.poll. The processor
 * works through this class's package-level state (currentFile, currentRecord, counters) and
 * helpers. readChecksums fingerprints a file by CRC32 of its head and tail. logError collects
 * rejected lines in unprocessed/<name>.failed, and moveToFailed or deleteFile dispose of the file.
 * Options must be set through configure before start or toString, since both read them.
 */
package com.braterio.logfaces.server.ingest2;

import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.conf.XmlProperties;
import com.braterio.logfaces.server.core.Protocol;
import com.braterio.logfaces.server.core.Receiver;
import com.braterio.logfaces.server.core.ReceiverType;
import com.braterio.logfaces.server.database.DataImporter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.util.UUID;
import java.util.zip.CRC32;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DropZoneReceiver implements Receiver {
    /**
     * Random per instance and returned by getId, so two receivers with identical options still
     * have distinct ids.
     */
    private Object uuid = UUID.randomUUID().toString();
    Logger logger = LogManager.getLogger(getClass());
    boolean running;
    XmlProperties options;
    DataImporter store;
    LogFileParser watcher;
    File directory;
    private Thread worker;
    /**
     * Replaced in start by the pollingRate system property when it parses.
     */
    long pollingRate = 10000L;
    /**
     * Every receiver shares the process-wide CrcCache singleton, so checksums recorded by one drop
     * zone are visible to all.
     */
    CrcCache cache = CrcCache.getInstance();
    File currentFile;
    TimeWindow currentRecord;
    private Writer errorWriter;
    /**
     * Once set, logError drops every further message; no method of this class resets it.
     */
    boolean errorStreamBroken;
    long processedCount;
    long skippedCount;
    private long failedCount;

    @Override
    public Object getId() {
        return uuid;
    }

    @Override
    public String toString() {
        return String.format("%s (%s) receiver", getType(), options.getString("description"));
    }

    public int getLimit() {
        return 0;
    }

    @Override
    public int getBacklog() {
        return 0;
    }

    @Override
    public Protocol getProtocol() {
        return Protocol.file;
    }

    @Override
    public ReceiverType getType() {
        return ReceiverType.dropzone;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void setLimit(int limit) {
    }

    public DataImporter getStore() {
        return store;
    }

    @Override
    public void configure(XmlProperties newConfig) {
        if (newConfig == null) {
            return;
        }
        // An equal configuration only refreshes the stored copy and neither starts nor stops the
        // worker.
        if (newConfig.equals(options)) {
            options = newConfig.copy();
            return;
        }
        options = newConfig.copy();
        // Disabled while running stops; enabled while stopped starts; still enabled while running
        // restarts so the new options take effect. Disabled while stopped does nothing.
        if (isRunning() && !options.getBoolean("enabled")) {
            stop(false);
            return;
        }
        if (!isRunning() && options.getBoolean("enabled")) {
            start();
            return;
        }
        if (isRunning()) {
            stop(false);
            start();
        }
    }

    @Override
    public XmlProperties getConfig() {
        return options;
    }

    @Override
    @SneakyThrows
    public void start() {
        if (running) {
            return;
        }
        // For example, a location option "app1" binds <dropzone root>/app1; without the option the
        // folder is "default".
        final String dirPath = String.format("%s%s%s", EnvironmentPaths.getDropzoneDir(), File.separator, options.getString("location", "default"));
        directory = new File(dirPath);
        directory.mkdirs();
        // The result of mkdirs is ignored, and this check covers both an existing directory and
        // failed creation. SneakyThrows lets the checked Exception escape undeclared, leaving
        // running false.
        if (!directory.exists()) {
            throw new Exception(String.format("unable to create directory %s, make sure to use relative paths", dirPath));
        }
        cache.initialize();
        watcher = new LogFileParser(new ReceiverHandler(this), EnvironmentPaths.getPatternsFile());
        store = new DataImporter();
        store.initialize();
        processedCount = 0;
        skippedCount = 0;
        try {
            // A value that does not parse keeps the previous polling rate.
            pollingRate = Integer.parseInt(System.getProperty("com.braterio.logfaces.dzone.pollingRate", "10000"));
        } catch (Exception ignored) {
        }
        worker = new Thread(this);
        worker.setDaemon(true);
        worker.start();
        running = true;
        logger.info(String.format("%s is bound to %s", this, directory));
    }

    @Override
    public void stop(boolean removeDirectory) {
        // The shared CrcCache is left open here; only the worker and the store are torn down.
        running = false;
        if (worker != null) worker.interrupt();
        worker = null;
        if (store != null) store.terminate();
        store = null;
        if (removeDirectory && directory != null) {
            try {
                // This also deletes the unprocessed folder and any failed files in it.
                FileUtils.deleteDirectory(directory);
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
        logger.info(String.format("drop zone terminated%s: %s", (removeDirectory ? " and removed" : ""), directory));
    }

    @Override
    public void run() {
        new FileProcessor(this).poll();
    }

    void logError(String message) {
        if (errorStreamBroken) return;
        // The writer opens lazily on the first message, named after currentFile, so currentFile
        // must be set first. For example, app.log yields unprocessed/app.log.failed, and
        // FileWriter truncates an existing file of that name. closeErrorStream nulls the writer so
        // the next file gets its own.
        if (errorWriter == null) {
            try {
                File file = new File(String.format("%s%sunprocessed", directory.getCanonicalPath(), File.separator));
                file.mkdirs();
                String failedPath = String.format("%s%s%s.failed", file.getCanonicalPath(), File.separator, currentFile.getName());
                errorWriter = new FileWriter(new File(failedPath));
            } catch (IOException e) {
                errorStreamBroken = true;
                logger.error("unable to create error stream", e);
                return;
            }
        }
        try {
            errorWriter.write(String.format("%s%n", message));
        } catch (Exception e) {
            errorStreamBroken = true;
            logger.error("can't write to error stream: " + e.getMessage());
        }
    }

    final void closeErrorStream() {
        // Nothing to flush when no message was logged for the current file.
        if (errorWriter == null) return;
        try {
            errorWriter.flush();
            errorWriter.close();
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        errorWriter = null;
    }

    // checksums of the first and the last crcLen bytes of the file
    @SneakyThrows
    TimeWindow readChecksums(File file) {
        TimeWindow checksums;
        RandomAccessFile fileRaf = null;
        try {
            // Each call replaces currentRecord, so it always holds the checksums of the last file
            // read.
            currentRecord = new TimeWindow();
            fileRaf = new RandomAccessFile(file, "r");
            int crcLen = options.getInt("crcLen", 512);
            // With the default crcLen of 512, a 512-byte file is rejected and a 513-byte file is
            // accepted. Files shorter than twice crcLen have overlapping head and tail windows.
            if (crcLen >= fileRaf.length()) {
                throw new Exception(String.format("%s size is %d, can't be less than %d as specified in drop zone options", file, fileRaf.length(), crcLen));
            }
            currentRecord.setStart(computeCrc(fileRaf, 0, crcLen));
            currentRecord.setEnd(computeCrc(fileRaf, fileRaf.length() - crcLen, crcLen));
            // The finally block closes the file again on every path; closing an already closed
            // RandomAccessFile has no effect.
            fileRaf.close();
            checksums = currentRecord;
        } catch (Exception e) {
            throw e;
        } finally {
            closeQuietly(fileRaf);
        }
        return checksums;
    }

    /**
     * Reads one byte at a time from offset until length bytes are read or the file ends. The tail
     * call, at offset length - crcLen, therefore covers exactly the last crcLen bytes.
     */
    private long computeCrc(RandomAccessFile file, long offset, int length) throws IOException {
        int count = 0;
        CRC32 crc = new CRC32();
        file.seek(offset);
        while (file.getFilePointer() < file.length()) {
            crc.update(file.read());
            if (++count >= length) break;
        }
        return crc.getValue();
    }

    final void moveToFailed() {
        try {
            File file = new File(String.format("%s%sunprocessed", directory.getCanonicalPath(), File.separator));
            file.mkdirs();
            // The counter makes repeated failures of the same name distinct, such as
            // app.log.1.failed then app.log.2.failed. It is never reset in start.
            String s = String.format("%s%s%s.%d.failed", file.getCanonicalPath(), File.separator, currentFile.getName(), ++failedCount);
            FileUtils.moveFile(currentFile, new File(s));
        } catch (Exception e) {
            logger.error("unable to move failed file", e);
        }
    }

    final void deleteFile() {
        try {
            FileUtils.forceDelete(currentFile);
        } catch (IOException e) {
            // A failed delete is only logged, without the stack trace.
            logger.error(e.getMessage());
        }
    }

    private void closeQuietly(RandomAccessFile file) {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    public File getDirectory() {
        return directory;
    }

    public long getProcessedCount() {
        return processedCount;
    }

    public void setProcessedCount(long processedCount) {
        this.processedCount = processedCount;
    }

    public long getSkippedCount() {
        return skippedCount;
    }

    public void setSkippedCount(long skippedCount) {
        this.skippedCount = skippedCount;
    }

    public long getPollingRate() {
        return pollingRate;
    }

    public void setPollingRate(long pollingRate) {
        this.pollingRate = pollingRate;
    }
}
