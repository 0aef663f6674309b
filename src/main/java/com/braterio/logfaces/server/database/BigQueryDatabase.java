/*
 * Connects the server to a BigQuery dataset, creates the dataset and its two tables, lfs_repo and
 * lfs_log, when they are absent, and keeps the log table's partition expiration in line with the
 * configured retention policy. connect must run first. It loads the settings and builds the client
 * from a service-account credentials stream, or falls back to Application Default Credentials.
 * Only then does it prepare the dataset, the tables and the retention, in that order. The client
 * and settings it builds are read by the writer that createWriter returns, and an approximate row
 * count is kept in user preferences across restarts. While registered on the event bus,
 * options-change events re-apply the retention.
 */
package com.braterio.logfaces.server.database;

import com.google.api.gax.core.CredentialsProvider;
import com.google.auth.Credentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.bigquery.Dataset;
import com.google.cloud.bigquery.DatasetInfo;
import com.google.cloud.bigquery.Field;
import com.google.cloud.bigquery.FieldList;
import com.google.cloud.bigquery.InsertAllRequest;
import com.google.cloud.bigquery.InsertAllResponse;
import com.google.cloud.bigquery.Job;
import com.google.cloud.bigquery.JobId;
import com.google.cloud.bigquery.JobInfo;
import com.google.cloud.bigquery.LegacySQLTypeName;
import com.google.cloud.bigquery.QueryJobConfiguration;
import com.google.cloud.bigquery.Schema;
import com.google.cloud.bigquery.StandardTableDefinition;
import com.google.cloud.bigquery.Table;
import com.google.cloud.bigquery.TableId;
import com.google.cloud.bigquery.TableInfo;
import com.google.cloud.bigquery.TimePartitioning;
import com.google.cloud.bigquery.testing.RemoteBigQueryHelper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.server.conf.BigQuerySettings;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.conf.MdcMapping;
import com.braterio.logfaces.server.core.DatabaseWriter;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LfsEventType;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.RetentionPolicy;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.util.ErrorCode;
import com.braterio.logfaces.server.util.ErrorReporter;
import com.braterio.logfaces.server.util.EventBus;
import com.braterio.logfaces.server.util.LogEventConverter;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.prefs.Preferences;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BigQueryDatabase implements CredentialsProvider, Database {
    private Logger logger = LogManager.getLogger(getClass());

    private BigQuerySettings config;
    private BigQuery bigQuery;
    /**
     * Set only at the end of a successful connect and cleared by stop; isConnected and
     * getProperties read it.
     */
    private boolean initialized;
    /**
     * Cached row count for non-exact countDocuments, stored under the preference key count so it
     * survives restarts.
     */
    private long rowCount;
    private String errorMessage;

    @Override
    public void connect() {
        if (initialized) {
            return;
        }
        setErrorMessage(null);
        // Subscribes onEvent to the event bus; stop unregisters it.
        EventBus.getInstance().register(this);
        config = new BigQuerySettings();
        if (!config.isConfigured()) {
            setErrorMessage("BigQuery client is not configured");
            throw new IllegalStateException(getErrorMessage());
        }

        // Any failure while opening or parsing the credentials stream lands in the catch and
        // switches to Application Default Credentials.
        try (InputStream credentialsStream = config.openCredentials()) {
            bigQuery = newOptions()
                .setCredentials(ServiceAccountCredentials.fromStream(credentialsStream))
                .build()
                .getService();

        } catch (Throwable t) {
            logger.info("falling back to Application Default Credentials (ADC)");
            bigQuery = newOptions()
                .build()
                .getService();

        }

        // The credentials are read from the built client, so this check covers both the
        // service-account path and the fallback path.
        if (getCredentials() == null) {
            setErrorMessage("No BigQuery credentials found, place your credentials in /conf/bq.credentials.json or use Application Default Credentials (ADC), see Google documentation for more details.");
            throw new IllegalStateException(getErrorMessage());

        }

        // Seeds the cached count from preferences, 0 on first run, so countDocuments(false)
        // answers without a query.
        rowCount = Preferences.userNodeForPackage(getClass()).getLong("count", 0);

        logger.info("initializing BigQuery client");
        // Order matters: the tables need the dataset, and updateRetention reads the partitioning
        // of lfs_log, so it must follow ensureLogTable. initialized is set last, so an exception
        // in any of these steps leaves isConnected false.
        ensureDataset();
        ensureRepoTable();
        ensureLogTable();
        updateRetention();
        initialized = true;

        logger.info(String.format("connected to the following database:%n%s%n", getConnectionInfoText()));

    }

    /**
     * A fresh builder per call, so the credential path and the fallback path each get the project
     * id and, when a non-blank host is configured, that endpoint.
     */
    private BigQueryOptions.Builder newOptions() {
        BigQueryOptions.Builder builder = BigQueryOptions.newBuilder().setProjectId(config.getProject());
        if (!StringUtils.isBlank(config.getHost())) {
            builder.setHost(config.getHost());
        }
        return builder;
    }

    public Credentials getCredentials() {
        // Null until connect has built a client.
        return bigQuery != null ? bigQuery.getOptions().getCredentials() : null;
    }

    @Subscribe
    public void onEvent(LfsEvent event) {
        if (event.is(LfsEventType.ADMIN_DB_GEN)) {
            logger.info("processing database options change event");
            if (!isConnected()) {
                connect();
                return;
            }

            try {
                updateRetention();

            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                ErrorReporter.getInstance().report(e);
                stop(false);
            }

        }

    }

    public BigQuery getBigQuery() {
        return bigQuery;
    }

    @SneakyThrows
    public void optimize() {
        throw new IllegalAccessException("not supported operation");
    }

    @Override
    public void stop(boolean force) {
        initialized = false;
        EventBus.getInstance().unregister(this);
        logger.info("biqquery client terminated");

    }

    @Override
    public void restart() {
        stop(false);
        connect();

    }

    @Override
    public boolean hasFixedCapacity() {
        return false;
    }

    @Override
    public boolean isConnected() {
        return initialized;
    }

    @Override
    public void dropData() {
        reinitialize();

    }

    @Override
    public void reinitialize() {
        logger.info("recreating schema...");
        // Deletes the whole dataset with both tables and their data. Nothing here recreates them;
        // that happens only through the manager reload. dropData delegates here, so it is
        // destructive too.
        RemoteBigQueryHelper.forceDelete(bigQuery, config.getDataset());
        logger.info("forceDelete of {} is done", config.getDataset());
        // Resets the persisted count so the next connect seeds rowCount with 0; the in-memory
        // rowCount is not changed here.
        Preferences.userNodeForPackage(getClass()).putLong("count", 0);

        DatabaseManager.getInstance().reload();

    }

    /**
     * Deletes and recreates lfs_repo only when it exists; when the table is missing, nothing is
     * created.
     */
    public void resetRepoTable() {
        TableId tableId = TableId.of(config.getDataset(), "lfs_repo");
        Table table = bigQuery.getTable(tableId);
        if (table != null) {
            boolean deleted = bigQuery.delete(tableId);
            logger.info(String.format("table %s is %s", tableId, deleted ? "deleted" : "not deleted"));
            ensureRepoTable();
        }

    }

    @Override
    public void importEvents(List events) {
        InsertAllRequest.Builder builder = InsertAllRequest.newBuilder(TableId.of(config.getDataset(), "lfs_log"));
        LogEventConverter converter = new LogEventConverter();
        for (Object event : events) {
            builder.addRow(converter.toMap2((LogEvent) event));
        }

        InsertAllRequest request = builder.build();
        InsertAllResponse response = bigQuery.insertAll(request);

        // Without skipInvalidRows a rejected row keeps the whole request out, so the import
        // fails and the caller keeps the rows as not stored.
        if (response.hasErrors()) {
            throw new IllegalStateException(String.format("insert failed, first error: %s",
                response.getInsertErrors().values().iterator().next().get(0)));

        } else {
            logger.info("done inserting");

        }

    }

    @Override
    public int removeEntries(List events, boolean retry) {
        return 0;
    }

    @Override
    public void applyHostNames(Collection<String> events) {

    }

    @Override
    @SneakyThrows
    public long countDocuments(boolean exact) {
        // Non-exact counts come from the cache, which after connect holds the last exact count
        // saved in preferences.
        if (!exact) {
            return rowCount;
        }

        // Standard SQL, not legacy; the single result row holds the count in its first column.
        String query = String.format("SELECT COUNT(*) FROM %s.%s", config.getDataset(), "lfs_log");
        QueryJobConfiguration queryConfig = QueryJobConfiguration.newBuilder(query)
            .setUseLegacySql(false)
            .build();

        rowCount = bigQuery.query(queryConfig).getValues().iterator().next().get(0).getLongValue();

        // Saving the exact count keeps it for the next connect and for later non-exact calls.
        Preferences.userNodeForPackage(getClass()).putLong("count", rowCount);
        logger.info("count = " + rowCount);

        return rowCount;
    }

    public void compact() {
    }

    @Override
    public void runMaintenance() {
        // Each line of the maintenance SQL file runs as its own query job; a failing line is
        // logged or reported, and the loop goes on with the next one.
        for (String statement : (List<String>) QueryUtils.readLines(new File(EnvironmentPaths.getMaintenanceSqlFile()))) {
            try {
                logger.info(String.format("executing maintenance statement: %s", statement));

                QueryJobConfiguration queryConfig = QueryJobConfiguration.newBuilder(statement)
                    .setUseLegacySql(false)
                    .build();

                // A random UUID gives each job a distinct id.
                JobId jobId = JobId.of(UUID.randomUUID().toString());
                Job queryJob = bigQuery.create(JobInfo.newBuilder(queryConfig)
                    .setJobId(jobId)
                    .build());

                // waitFor blocks until the job ends; a null result means the job can no longer be
                // found.
                queryJob = queryJob.waitFor();
                if (queryJob == null) {
                    logger.error("bigquery job no longer exists");
                    continue;

                }

                if (queryJob.getStatus().getError() != null) {
                    logger.error(String.format("query job failed: %s", queryJob.getStatus().getError().toString()));
                    continue;

                }

                logger.info("maintenance statement done");

            } catch (Throwable e) {
                // The exception itself is not logged; only the error code is reported.
                ErrorReporter.getInstance().report(ErrorCode.DB_MAINTENANCE_FAILED);
            }

        }

    }

    @Override
    public long getDiskSize(boolean exact) {
        return 0;
    }

    @Override
    public boolean supportsRetention() {
        return true;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    public boolean supportsMaintenance() {
        return true;
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    public void setValid(boolean valid) {

    }

    public boolean supportsStatistics() {
        return true;
    }

    public boolean supportsBackup() {
        return false;
    }

    @Override
    public boolean isRecoverable() {
        return true;
    }

    @Override
    public DatabaseType getDialect() {
        return DatabaseType.BQ;
    }

    @Override
    public Map getProperties() {
        // A TreeMap sorts the keys, so the connection text lists them alphabetically; the map
        // stays empty until connect completes.
        Map info = Maps.newTreeMap();
        if (initialized) {
            info.put("Database type", "Google Cloud BigQuery");
            info.put("Dataset", String.format("%s:%s", config.getProject(), config.getDataset()));
            info.put("Location", config.getLocation());
            info.put("Write API", config.isGrpcWriter() ? "gRPC" : "HTTP");

        }

        return info;
    }

    public String getConnectionInfoText() {
        StringBuffer buf = new StringBuffer();
        Map info = getProperties();
        for (Object key : getProperties().keySet()) {
            // Each entry goes on its own line with the key left-justified in 25 characters, for
            // example Dataset followed by 18 spaces, then a colon and the value.
            buf.append(String.format("%n%1$-25s : %2$s", key, info.get(key)));
        }

        buf.append(System.getProperty("line.separator"));
        return buf.toString();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        // A null message clears the error without logging.
        if (errorMessage != null) {
            logger.warn(errorMessage);
        }

        this.errorMessage = errorMessage;
    }

    @Override
    public void export(File file, boolean verbose) {

    }

    private void ensureDataset() {
        // An existing dataset keeps its own location, which then overrides the configured one, so
        // getProperties reports where the data really lives.
        Dataset dataset = bigQuery.getDataset(config.getDataset());
        if (dataset != null) {
            config.setLocation(dataset.getLocation());
            return;
        }

        DatasetInfo.Builder builder = DatasetInfo.newBuilder(config.getDataset());
        builder.setLocation(config.getLocation());

        DatasetInfo datasetInfo = builder.build();
        // Created in the configured location; the location the service returns is written back to
        // the settings.
        dataset = bigQuery.create(datasetInfo);

        config.setLocation(dataset.getLocation());

    }

    public void ensureRepoTable() {
        TableId tableId = TableId.of(config.getDataset(), "lfs_repo");
        Table table = bigQuery.getTable(tableId);
        if (table != null) {
            logger.info(String.format("using existing %s table", "lfs_repo"));
            return;
        }

        logger.info(String.format("creating %s table", "lfs_repo"));

        // Three string columns named by the EventAttribute mapping, with no partitioning or
        // expiration.
        Schema schema = Schema.of(
            Field.of(EventAttribute.domainName.toMongoColumn(), LegacySQLTypeName.STRING),
            Field.of(EventAttribute.hostName.toMongoColumn(), LegacySQLTypeName.STRING),
            Field.of(EventAttribute.loggerName.toMongoColumn(), LegacySQLTypeName.STRING)
        );

        StandardTableDefinition tableDef = StandardTableDefinition.of(schema);
        table = bigQuery.create(TableInfo.of(tableId, tableDef));
        logger.info(String.format("table %s is created", tableId));
    }

    public void ensureLogTable() {
        TableId tableId = TableId.of(config.getDataset(), "lfs_log");
        Table table = bigQuery.getTable(tableId);
        if (table != null) {
            logger.info(String.format("using existing %s table", "lfs_log"));
            return;
        }

        logger.info(String.format("creating %s table", "lfs_log"));

        // A disabled or unlimited policy falls back to RetentionPolicy.M1 for the initial
        // partition expiration. On connect, updateRetention runs next and replaces this expiration
        // whenever its day count differs.
        RetentionPolicy logDays = ConfigManager.getInstance().getDbCapacity();
        if (!logDays.isEnabled() || logDays.isUnlimited()) {
            logDays = RetentionPolicy.M1;
        }

        // Day partitions keyed on the logger timestamp column; each partition expires after days
        // times 86,400,000 ms, so 30 days gives 2,592,000,000 ms.
        TimePartitioning partitioning = TimePartitioning.newBuilder(TimePartitioning.Type.DAY)
            .setField(EventAttribute.loggerTimeStamp.toMongoColumn())
            .setExpirationMs(86400000L * logDays.getDays())
            .build();

        List<Field> fieldList = Lists.newArrayList();
        fieldList.add(Field.of("_id", LegacySQLTypeName.STRING));
        fieldList.add(Field.of(EventAttribute.loggerTimeStamp.toMongoColumn(), LegacySQLTypeName.TIMESTAMP));
        fieldList.add(Field.of(EventAttribute.sequenceNumber.toMongoColumn(), LegacySQLTypeName.NUMERIC));
        fieldList.add(Field.of(EventAttribute.domainName.toMongoColumn(), LegacySQLTypeName.STRING));
        fieldList.add(Field.of(EventAttribute.hostName.toMongoColumn(), LegacySQLTypeName.STRING));
        fieldList.add(Field.of(EventAttribute.loggerName.toMongoColumn(), LegacySQLTypeName.STRING));
        fieldList.add(Field.of(EventAttribute.loggerLevel.toMongoColumn(), LegacySQLTypeName.INTEGER));
        fieldList.add(Field.of(EventAttribute.threadName.toMongoColumn(), LegacySQLTypeName.STRING));
        fieldList.add(Field.of(EventAttribute.throwableInfo.toMongoColumn(), LegacySQLTypeName.STRING));
        fieldList.add(Field.of(EventAttribute.thrown.toMongoColumn(), LegacySQLTypeName.BOOLEAN));
        fieldList.add(Field.of(EventAttribute.locLineNumber.toMongoColumn(), LegacySQLTypeName.INTEGER));
        fieldList.add(Field.of(EventAttribute.locClassName.toMongoColumn(), LegacySQLTypeName.STRING));
        fieldList.add(Field.of(EventAttribute.locFileName.toMongoColumn(), LegacySQLTypeName.STRING));
        fieldList.add(Field.of(EventAttribute.locMethodName.toMongoColumn(), LegacySQLTypeName.STRING));
        fieldList.add(Field.of(EventAttribute.ndc.toMongoColumn(), LegacySQLTypeName.STRING));

        // At least ten MDC columns, named by the MDC column name plus a numeric suffix: with 3
        // mappings the suffixes run 1 to 10, with 12 mappings 1 to 12.
        int createdMdcFields = Math.max(10, MdcMapping.getMappings().size());
        String mdcColumn = EventAttribute.mdc.toMongoColumn();
        for (int i = 1; i <= createdMdcFields; i++) {
            fieldList.add(Field.of(mdcColumn + i, LegacySQLTypeName.STRING));
        }

        fieldList.add(Field.of(EventAttribute.message.toMongoColumn(), LegacySQLTypeName.STRING));

        Schema schema = Schema.of(fieldList);

        StandardTableDefinition tableDef = StandardTableDefinition.newBuilder()
            .setSchema(schema)
            .setTimePartitioning(partitioning)
            .build();

        table = bigQuery.create(TableInfo.of(tableId, tableDef));

        logger.info(String.format("partitioned table %s is created", tableId));

    }

    /**
     * Compares the current MDC mappings with the lfs_log schema and returns the absent column
     * names, or an empty list when the table does not exist. There is no minimum of ten here, so
     * 12 mappings on a table created with 10 MDC columns yield the names ending in 11 and 12.
     */
    public List missingMdcColumns() {
        List missing = Lists.newArrayList();
        Table table = bigQuery.getTable(TableId.of(config.getDataset(), "lfs_log"));
        if (table == null) {
            return missing;
        }

        int createdMdcFields = MdcMapping.getMappings().size();
        FieldList fieldList = table.getDefinition().getSchema().getFields();
        String mdcColumn = EventAttribute.mdc.toMongoColumn();
        for (int i = 1; i <= createdMdcFields; i++) {
            // A lookup that throws and one that returns null both count as missing.
            try {
                if (fieldList.get(mdcColumn + i) == null) {
                    missing.add(mdcColumn + i);
                }

            } catch (Exception ignore) {
                missing.add(mdcColumn + i);

            }

        }

        return missing;

    }

    private void updateRetention() {
        TableId tableId = TableId.of(config.getDataset(), "lfs_log");
        Table table = bigQuery.getTable(tableId);
        StandardTableDefinition tableDef = table.getDefinition();

        // Here a disabled policy falls back to RetentionPolicy.Y1, and an unlimited one keeps its
        // own day count.
        RetentionPolicy logRetention = ConfigManager.getInstance().getDbCapacity();
        if (!logRetention.isEnabled()) {
            logRetention = RetentionPolicy.Y1;
        }

        long newRetention = logRetention.getDays();
        // The stored expiration is turned back into whole days by integer division, so
        // 2,592,000,000 ms gives 30; the table is updated only when this differs from the policy's
        // days.
        long oldRetention = tableDef.getTimePartitioning().getExpirationMs() / 86400000L;
        if (newRetention != oldRetention) {
            logger.info(String.format("altering retention to %d days", newRetention));

            TimePartitioning timePartitioning = tableDef.getTimePartitioning()
                .toBuilder()
                .setExpirationMs(newRetention * 86400000L)
                .build();

            tableDef = tableDef.toBuilder()
                .setTimePartitioning(timePartitioning)
                .build();
            table = bigQuery.update(TableInfo.of(tableId, tableDef));

            logger.info(String.format("successfully altered retention to %d days", newRetention));
        }

    }

    public DatabaseWriter createWriter() {
        // Chooses the writer by the settings' gRPC flag; the legacy writer fetches its client from
        // the database held by DatabaseManager.
        return config.isGrpcWriter() ? new BigQueryStreamWriter() : new LegacyBigQueryWriter();
    }

    public BigQuerySettings getConfig() {
        return config;
    }

}
