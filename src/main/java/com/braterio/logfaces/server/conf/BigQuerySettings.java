/*
 * Holds the BigQuery connection settings in a properties configuration that is read from a file
 * once, at construction, and written back by save. Loading replaces any value of the form ${...}
 * with its resolved form in memory and remembers the raw text, and save writes that raw text back
 * so the file keeps its placeholders. When the file does not exist, a fixed set of defaults is put
 * in memory instead, and nothing reaches disk until save is called. The getters and setters read
 * and write keys under one common prefix, and several of them supply a fallback default.
 */
package com.braterio.logfaces.server.conf;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.braterio.logfaces.server.core.Protocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * BigQuery settings.
 */
public class BigQuerySettings implements Cloneable {

    private Logger log = LogManager.getLogger(getClass());
    private PropertiesConfiguration config;
    private String path;
    /**
     * Raw placeholder text by key, filled only during loading; a non-empty map makes save write a
     * clone with these values put back.
     */
    private Map placeholders = Maps.newHashMap();

    /**
     * Uses the settings path supplied by EnvironmentPaths.
     */
    public BigQuerySettings() {
        this(EnvironmentPaths.getBqPropertiesFile());
    }

    public BigQuerySettings(String path) {
        this.path = path;
        // A failed load is logged rather than thrown, so construction always completes; config
        // then holds whatever was set before the failure, or stays null if the failure came before
        // it was created.
        try {
            loadSettings();
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    private void loadSettings() {
        try {
            File file = new File(path);
            config = new PropertiesConfiguration();

            if (file.exists()) {
                try (FileReader reader = new FileReader(file)) {
                    config.read(reader);
                }

                // remember placeholders and resolve their values
                for (String key: Lists.newArrayList(config.getKeys())) {
                    // The keys were copied into a list first because setProperty below changes
                    // this same configuration while the loop runs.
                    String value = config.getString(key);
                    // Only a value that begins with ${ and contains } counts: "${X}/bq.json" is
                    // kept in placeholders and replaced in config by its resolved form, while
                    // "a${X}" is left as it is.
                    if (value != null && value.startsWith("${") && value.contains("}")) {
                        placeholders.put(key, value);
                        config.setProperty(key, EnvironmentPaths.resolveValue(value));
                    }
                }
                log.info(String.format("BQ settings initialized from %s", path));
            } else {
                // defaults
                config.setProperty("com.braterio.logfaces.config.bq.project", "");
                // These defaults live only in memory, and the file is first created when save
                // runs; the project stays empty, so isConfigured reports false until one is set.
                config.setProperty("com.braterio.logfaces.config.bq.dataset", "lfsdb");
                config.setProperty("com.braterio.logfaces.config.bq.location", "US");
                config.setProperty("com.braterio.logfaces.config.bq.credentials", EnvironmentPaths.getBqCredentialsFile());
                config.setProperty("com.braterio.logfaces.config.bq.writer", Protocol.grpc);
                config.setProperty("com.braterio.logfaces.config.bq.threadPool", 3);
                config.setProperty("com.braterio.logfaces.config.bq.maxRequestSize", 10485760);
                log.info("initialized with blank defaults");
            }
        } catch (Throwable e) {
            // Any failure, checked or not, is rethrown unchanged through sneakyThrow, so
            // loadSettings declares no checked exception.
            throw sneakyThrow(e);
        }
    }

    @Override
    public String toString() {
        return String.format("project: %s, dataset: %s", getProject(), getDataset());
    }

    public void save() {
        try {
            // In read-only mode save writes nothing, and any changes stay in memory only.
            if (ConfigManager.isReadOnly()) {
                return;
            }

            // Without placeholders the live configuration is written directly, and the FileWriter
            // replaces the whole file each time.
            if (placeholders.isEmpty()) {
                // all properties, as is
                try (FileWriter writer = new FileWriter(path)) {
                    config.write(writer);
                }
            } else {
                // clone and replace placeholders
                PropertiesConfiguration copy = (PropertiesConfiguration) config.clone();
                for (String key : (Set<String>) placeholders.keySet()) {
                    copy.setProperty(key, placeholders.get(key));
                }
                try (FileWriter writer = new FileWriter(path)) {
                    copy.write(writer);
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public String getProject() {
        return config.getString("com.braterio.logfaces.config.bq.project");
    }

    public void setProject(String project) {
        config.setProperty("com.braterio.logfaces.config.bq.project", project);
    }

    public String getDataset() {
        // The fallback lfsdb applies only when the key is absent, for example when the file does
        // not contain it.
        return config.getString("com.braterio.logfaces.config.bq.dataset", "lfsdb");
    }

    public void setDataset(String dataset) {
        config.setProperty("com.braterio.logfaces.config.bq.dataset", dataset);
    }

    public String getLocation() {
        return config.getString("com.braterio.logfaces.config.bq.location", "US");
    }

    public void setLocation(String location) {
        config.setProperty("com.braterio.logfaces.config.bq.location", location);
    }

    /**
     * Opens a new stream on the credentials file on each call; the caller must close it, and a
     * missing file raises FileNotFoundException.
     */
    public InputStream openCredentials() throws FileNotFoundException {
        return new FileInputStream(getCredentialsFile());
    }

    /**
     * Overwrites the credentials file with the whole stream; only the output stream is closed
     * here, and the input stays the caller's.
     */
    public void saveCredentials(InputStream stream) {
        try {
            try (FileOutputStream out = new FileOutputStream(getCredentialsFile())) {
                IOUtils.copy(stream, out);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public File getCredentialsFile() {
        return new File(config.getString("com.braterio.logfaces.config.bq.credentials",
                EnvironmentPaths.getBqCredentialsFile()));
    }

    /**
     * Any writer value other than grpc, compared ignoring case, means HTTP; when the key is
     * missing the default is grpc, so this returns true.
     */
    public boolean isGrpcWriter() {
        String protocol = config.getString("com.braterio.logfaces.config.bq.writer", Protocol.grpc.name());
        return Protocol.grpc.name().equalsIgnoreCase(protocol);
    }

    public void setGrpcWriter(boolean grpcWriter) {
        config.setProperty("com.braterio.logfaces.config.bq.writer",
                grpcWriter ? Protocol.grpc.name() : Protocol.http.name());
    }

    /**
     * Falls back to 5 when the key is missing, while the file-less defaults and setThreadPool use
     * 3.
     */
    public int getThreadPool() {
        return config.getInt("com.braterio.logfaces.config.bq.threadPool", 5);
    }

    public void setThreadPool(int threadPool) {
        // A zero or negative count is stored as 3, so setThreadPool(0) makes getThreadPool return
        // 3.
        config.setProperty("com.braterio.logfaces.config.bq.threadPool", threadPool > 0 ? threadPool : 3);
    }

    public int getMaxRequestSize() {
        return config.getInt("com.braterio.logfaces.config.bq.maxRequestSize", 10485760);
    }

    public void setMaxRequestSize(int maxRequestSize) {
        // Non-positive sizes become 10485760, which is 10 × 1024 × 1024 and the same as the
        // getter's fallback.
        config.setProperty("com.braterio.logfaces.config.bq.maxRequestSize",
                maxRequestSize > 0 ? maxRequestSize : 10485760);
    }

    /**
     * Root URL of the BigQuery REST service; blank means the service's own.
     */
    public String getHost() {
        return config.getString("com.braterio.logfaces.config.bq.host", "");
    }

    /**
     * host:port of the Storage Write API; blank means the service's own.
     */
    public String getWriteEndpoint() {
        return config.getString("com.braterio.logfaces.config.bq.writeEndpoint", "");
    }

    public boolean isConfigured() {
        // With the dataset key absent, getDataset still yields lfsdb, so in that case only a blank
        // project makes this false.
        return !StringUtils.isBlank(getProject()) && !StringUtils.isBlank(getDataset());
    }

    /**
     * Casting to the inferred type parameter lets any Throwable be thrown without a
     * checked-exception declaration; the RuntimeException return type only lets callers write
     * throw sneakyThrow(e), so the compiler sees the branch end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
