/*
 * Implements the Database contract on MongoDB, where a PartitionManager owns the per-partition
 * databases and their "log" collections plus a repository collection. connect loads settings from
 * the mongo properties file, opens a client, builds the partitions, migrates a non-partitioned log
 * collection to the configured storage type and test-writes both collections. Only then is
 * initialized set, and most other methods either refuse to work or return zero until it is. stop,
 * restart, applySettings and dropData tear down and rebuild the client and partitions in a fixed
 * order. Imports, deletes and host rewrites fan out over every partition collection, and the
 * repository service is restarted or fed afterwards.
 */
package com.braterio.logfaces.server.database;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoTimeoutException;
import com.mongodb.WriteConcern;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.EstimatedDocumentCountOptions;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Projections;
import com.mongodb.client.result.DeleteResult;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.conf.HostMappings;
import com.braterio.logfaces.server.conf.LogfacesConfig;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.core.RetentionPolicy;
import com.braterio.logfaces.server.core.CollectionType;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.perspective.RepositoryService;
import com.braterio.logfaces.server.util.EventBus;
import com.braterio.logfaces.server.util.LogEventConverter;
import com.braterio.logfaces.server.util.MiscUtils;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.joda.time.Interval;
import org.joda.time.LocalDate;

public class MongoDatabaseHandler implements Database {

	private Logger logger = LogManager.getLogger(getClass());
	/**
	 * Cached description map that getProperties rebuilds whenever it is null or empty.
	 */
	private Map properties;
	/**
	 * Set only after verifyWritable succeeds, so a failed connect leaves it false while the client
	 * may still be open.
	 */
	private boolean initialized;
	private MongoClient client;
	private LogfacesConfig settings;
	private PartitionManager partitions;
	private String timestampColumn = EventAttribute.loggerTimeStamp.toMongoColumn();
	/**
	 * 1024 * 1024, used to convert between megabyte settings and the byte sizes that MongoDB
	 * reports.
	 */
	private long bytesPerMegabyte = 1048576L;
	private String statusMessage;
	/**
	 * Last summed estimate, refreshed only by countDocuments(true).
	 */
	private long documentCount;
	/**
	 * Last summed disk usage in bytes, refreshed only by getDiskSize(true).
	 */
	private long diskSize;

	@Override
	public void connect() {
		// Repeated calls are no-ops while connected, so restart and applySettings call stop first.
		if (initialized) return;

		// Clears any earlier status; migrateCollection may set a new one during verifyWritable
		// below.
		setStatusMessage(null);
		settings = new LogfacesConfig(EnvironmentPaths.getMongoPropsFile());
		logger.info("setting up mongo client to " + settings);
		MongoClientSettings clientSettings = settings.buildClientSettings();

		// a client left open by a failed connect is closed before a new one is made
		if (client != null) client.close();
		client = MongoClients.create(clientSettings);
		// force re-create properties
		properties = null;
		// Rebuilt now because getProperties returns an empty map while the client is null.
		getProperties();

		// The partition manager shares this client; every collection lookup below goes through it.
		partitions = PartitionManager.create(client, settings);
		try {
			// Can throw, for example when a capped collection would have to become non-capped,
			// which leaves the handler unconnected.
			verifyWritable();
		} catch (Throwable e) {
			// the client stays open for applySettings; connect or stop closes it
			partitions.stop();
			throw e;
		}
		initialized = true;
		logger.info(String.format("connected to the following database:%n%s%n", describeProperties()));
	}

	/**
	 * Checks the new database name, adjusts the retention policy for the storage type, then
	 * restarts on the new settings. On any failure it restores the previous settings and
	 * retention, reconnects and rethrows with only the message.
	 */
	@SneakyThrows
	public void applySettings(LogfacesConfig newSettings) {
		logger.info("applying new mongodb settings");
		ConfigManager configManager = ConfigManager.getInstance();
		RetentionPolicy savedRetention = configManager.getDbCapacity();
		// Copied before stop so the old settings can be written back if the switch fails.
		LogfacesConfig savedSettings = settings.copy();
		// The name check runs before anything is stopped, so a clash leaves the running connection
		// untouched.
		if (!settings.getDbName().equals(newSettings.getDbName())) {
			// refuse to switch to a database name that already exists in this instance
			for (String database : client.listDatabaseNames()) {
				if (database.equals(newSettings.getDbName())) {
					throw new Exception(String.format(
							"database '%s' already exists in this mongo instance%nplease verify and drop it manually before use",
							database));
				}
			}
		}
		
		// Leaving regular storage turns retention management off; entering it sets D5. Both
		// changes happen before the try, and the catch puts savedRetention back.
		if (!newSettings.isRegular() && savedSettings.isRegular()) {
			configManager.setDbCapacity(RetentionPolicy.NOT_MANAGED);
		}
		if (newSettings.isRegular() && !savedSettings.isRegular()) {
			configManager.setDbCapacity(RetentionPolicy.D5);
		}

		try {
			stop(false);
			// connect reloads settings from the mongo properties file rather than using
			// newSettings directly, so they are saved first.
			newSettings.save();
			connect();
			configManager.save2();
			// Switching from unpartitioned to partitioned storage discards existing data through
			// dropData, which rebuilds the partitions.
			if (!savedSettings.isPartitioned() && settings.isPartitioned()) {
				dropData();
			}
			EventBus.getInstance().post(LfsEvent.dbHandlerRestarted());
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
			//restore settings on failure
			savedSettings.save();
			configManager.setDbCapacity(savedRetention);
			connect();
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * migrates the log collection if needed and tests whether the database is
	 * writable
	 */
	private void verifyWritable() {
		// Partitioned storage skips migration and goes straight to the write tests.
		CollectionType collectionType = settings.getStorageType();
		if (!collectionType.isPartitioned()) {
			migrateCollection();
		}
		try {
			// ACKNOWLEDGED makes a failed test insert raise an error. The test document is not
			// deleted from a capped log collection, because MongoDB rejects deletes there; the
			// repository copy is always removed.
			testWrite(getLogCollection().withWriteConcern(WriteConcern.ACKNOWLEDGED), !collectionType.isCapped());
			testWrite(getRepositoryCollection().withWriteConcern(WriteConcern.ACKNOWLEDGED), true);
		} catch (Exception e) {
			logger.error(String.format("database is not writeable: %s", e.getMessage()));
			throw e;
		}
	}

	/**
	 * retrieves fields that are indexed in DB
	 * 
	 * @return list of indexed fields
	 */
	private Set getIndexedFields() {
		Set indexedFields = Sets.newHashSet();
		MongoCollection<Document> collection = getLogCollection();
		for (Document index : collection.listIndexes()) {
			Document indexFields = index.get("key", Document.class);
			if (!indexFields.containsKey("_id")) {
				indexedFields.addAll(indexFields.keySet());
			}
		}
		return indexedFields;
	}

	/**
	 * Inserts {dummy: 1} and, when asked, deletes one document matching that same object.
	 */
	private void testWrite(MongoCollection collection, boolean deleteAfter) {
		BasicDBObject dbObject = new BasicDBObject("dummy", 1);
		collection.insertOne(dbObject);
		if (deleteAfter) {
			collection.deleteOne(dbObject);
		}
	}

	/**
	 * migrates the log collection from its current type to the configured one
	 */
	@SneakyThrows
	private void migrateCollection() {
		MongoDatabase database = (MongoDatabase) partitions.getDatabases().get(0);
		MongoCollection<Document> collection = getLogCollection();
		CollectionType currentType = detectCollectionType();
		CollectionType requiredType = settings.getStorageType();
		logger.info(String.format("current is %s, required is %s", currentType, requiredType));

		if (!currentType.isCapped() && requiredType.isCapped()) {
			// migrating to capped collection
			if (currentType.isTtl()) {
				// drop the TTL index before converting
				collection.dropIndex(new BasicDBObject(timestampColumn, 1));
				logger.info(String.format("index dropped: %s", timestampColumn));
			}
			testWrite(collection, true);
			// convertToCapped takes bytes, so a 100 MB setting becomes 100 * 1048576 = 104857600.
			database.runCommand(new Document("convertToCapped", "log").append("size", settings.getCappedSize() * bytesPerMegabyte));
			logger.info(String.format("converted to capped collection of %d MB", settings.getCappedSize()));
		} else if (currentType.isCapped() && !requiredType.isCapped()) {
			// migrating from capped to regular collection => not supported
			String message = "converting capped to non-capped collections is not allowed";
			// Settings are forced back to capped with the current size in MB and saved, so the
			// next connect matches the real collection; the exception then fails connect.
			settings.setCapped(true, getCollectionSize() / bytesPerMegabyte);
			settings.save();
			setStatusMessage(message);
			throw new Exception(message);
		} else {
			// migrating between different types of regular collections
			if (currentType.isRegular() && requiredType.isTtl()) {
				// migrating from regular collection to TTL
				try {
					// the index may not exist
					collection.dropIndex(new Document(timestampColumn, 1));
				} catch (Exception e) {
					// ignoring exception intentionally
				}
				createTtlIndex();
			} else if (currentType.isTtl() && requiredType.isTtl()) {
				// staying as TTL, need to verify TTL timeout
				if (settings.getTtlDays() * 86400000L / 1000L != getTtlSeconds()) {
					collection.dropIndex(new Document(timestampColumn, 1));
					createTtlIndex();
				}
			} else if (currentType.isTtl() && requiredType.isRegular()) {
				// migrating from TTL to regular collection - drop index
				collection.dropIndex(new Document(timestampColumn, 1));
			}
		}
	}

	private void createTtlIndex() {
		MongoCollection<Document> collection = getLogCollection();
		// MongoDB stores the expiry in seconds on the index, which getTtlSeconds reads back.
		IndexOptions indexOptions = new IndexOptions().expireAfter(settings.getTtlDays(), TimeUnit.DAYS);
		collection.createIndex(new Document(timestampColumn, 1), indexOptions);
		logger.info(String.format("TTL index created for %d days", settings.getTtlDays()));
	}

	/**
	 * @return type of the current log collection
	 */
	private CollectionType detectCollectionType() {
		// Checks in order: partitioned settings, the collStats capped flag, then a timestamp index
		// carrying expireAfterSeconds. Anything else, or any failure other than a timeout, yields
		// REGULAR.
		try {
			if (settings.isPartitioned()) return CollectionType.PARTITIONED;

			MongoDatabase database = (MongoDatabase) partitions.getDatabases().get(0);
			MongoCollection<Document> collection = getLogCollection();
			Document result = database.runCommand(new Document("collStats", "log"));
			boolean isCapped = result.getBoolean("capped", false);
			if (isCapped) return CollectionType.CAPPED;

			for (Document index : collection.listIndexes()) {
				Document keys = index.get("key", Document.class);
				if (keys.containsKey(timestampColumn) && index.get("expireAfterSeconds") != null) {
					return CollectionType.TTL;
				}
			}
		} catch (MongoTimeoutException e) {
			// timeouts are propagated
			throw e;
		} catch (Exception e) {
			logger.warn(String.format("can't determine collection type: %s, using default", e.getMessage()));
		}
		return CollectionType.REGULAR;
	}

	/**
	 * The server may report expireAfterSeconds as Integer or Long; both are handled, and 0 is
	 * returned when no timestamp TTL index exists, which makes migrateCollection rebuild it
	 * whenever the configured days are non-zero.
	 */
	private long getTtlSeconds() {
		MongoCollection<Document> collection = getLogCollection();
		for (Document index : collection.listIndexes()) {
			Document keys = index.get("key", Document.class);
			Object expireAfterSeconds = index.get("expireAfterSeconds");
			if (keys.containsKey(timestampColumn) && expireAfterSeconds != null) {
				if (expireAfterSeconds instanceof Integer) {
					return (int) expireAfterSeconds;
				} else if (expireAfterSeconds instanceof Long) {
					return (long) expireAfterSeconds;
				}
			}
		}
		return 0L;
	}

	public void reconnect() {
		connect();
	}

	@Override
	public void stop(boolean terminateServer) {
		// When not connected there is nothing to save or stop, but a client from a failed connect
		// is still closed.
		if (!initialized) {
			// a failed connect leaves its client open
			if (client != null) client.close();
			return;
		}
		try {
			// Settings are saved before the client closes; a save failure is logged and shutdown
			// continues.
			settings.save();
		} catch (Exception e) {
			logger.error("failed saving properties", e);
		}
		partitions.stop();
		client.close();
		initialized = false;
	}

	@Override
	public void restart() {
		logger.info("restarting database handler");
		stop(false);
		connect();
		EventBus.getInstance().post(LfsEvent.dbHandlerRestarted());
	}

	/**
	 * Returns null when no partition covers the timestamp; importEvents skips such dates.
	 */
	public MongoCollection getCollectionAt(long timestamp) {
		Partition partition = partitions.partitionFor(timestamp);
		MongoCollection<Document> collection = null;
		if (partition != null) {
			collection = partition.getCollection("log");
		}
		return collection;
	}

	/**
	 * @return the 'log' collection of the last partition
	 */
	public MongoCollection getLogCollection() {
		MongoCollection<Document> collection = null;
		Partition partition = partitions.getLastPartition();
		if (partition != null) {
			collection = partition.getCollection("log");
		}
		return collection;
	}

	public List<MongoCollection<DBObject>> getCollections() {
		List<MongoCollection<DBObject>> collections = Lists.newArrayList();
		// One log collection per partition database, typed as DBObject for the delete, count and
		// host-update loops.
		List<MongoDatabase> databases = partitions.getDatabases();
		for (MongoDatabase database : databases){
			collections.add(database.getCollection("log", DBObject.class));
		}
		return collections;
	}

	/**
	 * retrieves partition collection that are overlapping with given interval
	 *
	 * @param interval
	 *            time interval
	 * @return list of collections
	 */
	public List<Partition> getPartitions(Interval interval) {
		return partitions.getPartitionsOverlapping(interval);
	}

	public MongoCollection getRepositoryCollection() {
		return partitions.getCollection();
	}

	public boolean isPartitioned() {
		return settings != null ? settings.isPartitioned() : false;
	}

	@Override
	public boolean isSupported() {
		return false;
	}

	@Override
	public boolean isConnected() {
		return this.initialized;
	}

	@Override
	@SneakyThrows
	public void importEvents(List events) {
		// Throws when not connected; a null or empty list is a no-op.
		if (!initialized) {
			throw new Exception("mongodb handler is not initialized");
		}
		if (events == null || events.size() == 0) return;

		RepositoryService usageService = DatabaseManager.getInstance().getRepositoryService();
		LogEventConverter converter = new LogEventConverter();
		// Events are grouped by calendar date of their logger timestamp, and each date's batch
		// goes to the partition covering that day's start, so events spanning two days make two
		// insertMany calls.
		DatedItems buffer = new DatedItems();
		for (LogEvent event : (List<LogEvent>) events) {
			buffer.add(event.getLoggerTimeStamp(), converter.toDbObject(event));
		}
		for (LocalDate key : buffer.getDates()) {
			MongoCollection<Document> collection = getCollectionAt(key.toDate().getTime());
			if (collection == null) {
				logger.warn(String.format("no partition to commit %s", key));
				// A date with no partition loses its batch with only a warning.
				buffer.clearDate(key);
				continue;
			}
			try {
				collection.insertMany(buffer.getItems(key));
			} catch (Exception e) {
				// A failed insert fails the import, so the repository service is not fed.
				logger.error(e.getMessage(), e);
				throw e;
			}
		}
		// Runs only after every batch succeeded; events dropped for lack of a partition are still
		// submitted.
		for (LogEvent event : (List<LogEvent>) events) {
			usageService.submitEvent(event);
		}
	}

	/**
	 * delete repository list and (optionally) log events
	 * 
	 * @param repositories
	 *            list of repositories to delete
	 * @param deleteLogs
	 *            TRUE to delete all log events belonging to repositories
	 * @return number of deleted log records
	 */
	@Override
	public int removeEntries(List repositories, boolean deleteLogs) {
		// Returns 0 without touching anything when not connected.
		if (!initialized) return 0;

		int deletedEvents = 0;
		MongoCollection collection = getRepositoryCollection();
		for (RepositoryEntryVO repository : (List<RepositoryEntryVO>) repositories) {
			// The filter ANDs only the non-blank fields of the entry: domain, host and logger
			// prefix.
			List<Bson> expresions = Lists.newArrayList();
			if (!StringUtils.isBlank(repository.getDomainName())) {
				expresions.add(Filters.eq(EventAttribute.domainName.toMongoColumn(), repository.getDomainName()));
			}
			if (!StringUtils.isBlank(repository.getHostName())) {
				expresions.add(Filters.eq(EventAttribute.hostName.toMongoColumn(), repository.getHostName()));
			}
			if (!StringUtils.isBlank(repository.getLoggerName())) {
				// The logger name matches itself and its child loggers, e.g. "a.b" also matches "a.b.c"
				// but not "a.bc".
				Pattern pattern = Pattern.compile("^" + Pattern.quote(repository.getLoggerName()) + "(\\..*)?$");
				expresions.add(Filters.regex(EventAttribute.loggerName.toMongoColumn(), pattern));
			}
			Bson filter = Filters.and(expresions);
			DeleteResult expressionDeleteResult;
			// Log deletes run in every partition, and only acknowledged results add to the
			// returned count.
			if (deleteLogs) {
				for (MongoCollection<DBObject> eventCollection : getCollections()) {
					expressionDeleteResult = eventCollection.deleteMany(filter);
					try {
						deletedEvents += expressionDeleteResult.wasAcknowledged() ? expressionDeleteResult.getDeletedCount() : 0;
					} catch (Exception ignore) {}
				}
			}

			// Repository records use the same filter; the log shows "?" when the delete is
			// unacknowledged.
			expressionDeleteResult = collection.deleteMany(filter);
			logger.info("deleted {} repository records, {} log events", 
					expressionDeleteResult.wasAcknowledged() ? expressionDeleteResult.getDeletedCount(): "?",
					deletedEvents);
		}

		DatabaseManager databaseManager = DatabaseManager.getInstance();
		RepositoryService usageService = databaseManager.getRepositoryService();
		// Restarted once, after all entries are processed.
		usageService.restart();
		return deletedEvents;
	}

	@Override
	public void applyHostNames(Collection<String> hosts) {
		// The repository collection is rewritten first, then each partition's log collection.
		if (hosts == null || hosts.isEmpty()) return;

		logger.info(String.format("applying hosts: %s", hosts));
		applyHostsTo(hosts, getRepositoryCollection());
		for (MongoCollection<DBObject> logCollection : this.getCollections()) {
			applyHostsTo(hosts, logCollection);
		}
		logger.info("done applying hosts");
	}

	/**
	 * Finds documents whose host is in the set, projects only _id and the host, and rewrites each
	 * host through HostMappings one document at a time by _id. A failed update is logged and the
	 * loop continues.
	 */
	protected void applyHostsTo(Collection<String> hosts, MongoCollection collection) {
		if (hosts.isEmpty()) return;
		HostMappings hostMappings = HostMappings.getInstance();
		String hostColumn = EventAttribute.hostName.toMongoColumn();
		Bson filter = Filters.in(EventAttribute.hostName.toMongoColumn(), hosts);
		Bson projection = Projections.include("_id", hostColumn);
		FindIterable<DBObject> cursor = collection.find(filter).projection(projection);
		MongoCursor<DBObject> iterator = cursor.iterator();
		while (iterator.hasNext()) {
			DBObject item = iterator.next();
			Document queryId = new Document("_id", item.get("_id"));
			String mappedHost = hostMappings.mapHost(item.get(hostColumn).toString());
			Document values = new Document("$set", new Document(hostColumn, mappedHost));
			try {
				collection.updateMany(queryId, values);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	@Override
	@SneakyThrows
	public void dropData() {
		if (!initialized) {
			throw new Exception("mongodb handler is not initialized");
		}
		logger.info("re-creating database");
		partitions.dropAll();
		partitions.stop();
		partitions = PartitionManager.create(client, settings);
		verifyWritable();

		DatabaseManager databaseManager = DatabaseManager.getInstance();
		RepositoryService usageService = databaseManager.getRepositoryService();
		usageService.restart();
		logger.info("database recreated");
	}

	@Override
	public void reinitialize() {
		this.dropData();
	}

	@Override
	public long countDocuments(boolean forceRefresh) {
		if (!initialized) {
			return 0L;
		}
		// Without a refresh the cached total is returned as is.
		if (!forceRefresh) {
			return documentCount;
		}
		documentCount = 0L;

		EstimatedDocumentCountOptions options = new EstimatedDocumentCountOptions();
		// Estimates come from collection metadata, with each call limited to one minute of server
		// time.
		options.maxTime(1, TimeUnit.MINUTES);
		for (MongoCollection<DBObject> collection : getCollections()) {
			documentCount += collection.estimatedDocumentCount(options);
		}
		logger.info("count() = {} records", documentCount);
		return documentCount;
	}

	@Override
	@SneakyThrows
	public void runMaintenance() {
		if (!initialized) {
			throw new Exception("mongodb handler is not initialized");
		}
		logger.info("repairing database, current storage size: " + MiscUtils.formatBytes(getDiskSize(true)));
		for (MongoDatabase database : (List<MongoDatabase>) partitions.getDatabases()) {
			// repairDatabase runs on each partition database in turn, logging the size after each.
			database.runCommand(new Document("repairDatabase", 1));
			logger.info("repairing done, current storage size: " + MiscUtils.formatBytes(getDiskSize(true)));
		}
	}

	public void flush() {
		//do nothing
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	/**
	 * False when not connected or when force-sorting is off; otherwise only the last partition's
	 * indexes are checked.
	 */
	public boolean isTimestampIndexed() {
		if (!initialized) {
			return false;
		}
		if (!settings.isForceSorting()) {
			return false;
		}
		return getIndexedFields().contains(timestampColumn);
	}

	@Override
	public boolean supportsRetention() {
		return settings != null ? settings.isRegular() : false;
	}

	@Override
	public boolean hasFixedCapacity() {
		if (settings == null) {
			return false;
		}
		return settings.isTtl();
	}

	@Override
	public boolean isRecoverable() {
		return true;
	}

	@Override
	public DatabaseType getDialect() {
		return DatabaseType.MONGO;
	}

	protected String describeProperties() {
		StringBuffer params = new StringBuffer();
		for (Object key : properties.keySet()) {
			// Keys come out sorted because properties is a TreeMap, each padded to 25 characters
			// on its own line.
			params.append(String.format("%n%1$-25s : %2$s", key, properties.get(key)));
		}
		params.append(System.getProperty("line.separator"));
		return params.toString();
	}

	@Override
	public Map getProperties() {
		// An empty map counts as not cached, so a call made before the client existed is rebuilt
		// later.
		if (properties != null && !properties.isEmpty()) {
			return this.properties;
		}
		this.properties = Maps.newTreeMap();
		if (client == null) {
			return this.properties;
		}
		List adresses = settings.getServerAddresses();
		// Server addresses are joined with ", ", or shown as "???" when none are configured.
		properties.put("Database product", "MongoDB (" + (adresses == null ? "???"
				: StringUtils.join(adresses, ", ")) + ")");
		properties.put("MongoDB driver", getDriverVersion());
		properties.put("MongoDB storage", getSettings().getStorageType().toString());

		try {
			BasicDBObject command = new BasicDBObject("buildinfo", 1);
			// buildinfo runs against the "test" database; any failure records "unknown version".
			Document result = client.getDatabase("test").runCommand(command);
			properties.put("Database version", result.getString("version"));
		} catch (Throwable e) {
			properties.put("Database version", "unknown version");
		}

		return properties;
	}

	@Override
	public long getDiskSize(boolean forceRefresh) {
		if (!initialized) {
			return 0L;
		}
		if (!forceRefresh) {
			return diskSize;
		}
		diskSize = 0L;
		List<MongoDatabase> databases = partitions.getDatabases();
		for (MongoDatabase database : databases) {
			try {
				Document query = new Document("dbStats", 1);
				Document response = database.runCommand(query);
				// Uses dbStats fileSize when present, otherwise storageSize plus indexSize, e.g.
				// 2048 + 512 adds 2560. Values go through their string form as floats so integer
				// and double replies both parse; a failing database is logged and skipped.
				if (response != null && response.containsKey("fileSize")) {
					Float fileSize = Float.parseFloat(response.get("fileSize").toString());
					diskSize += fileSize.longValue();
				} else if (response != null && response.containsKey("storageSize") && response.containsKey("indexSize")) {
					Float storageSize = Float.parseFloat(response.get("storageSize").toString());
					diskSize += storageSize.longValue();
					Float indexSize = Float.parseFloat(response.get("indexSize").toString());
					diskSize += indexSize.longValue();
				}
			} catch (Exception e) {
				logger.error(String.format("unable to determinate database disk size, error: %s", e.getMessage()));
			}
		}
		return diskSize;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String message) {
		// A non-null message is also logged as a warning; null clears the status.
		if (message != null) {
			logger.warn(message);
		}
		this.statusMessage = message;
	}

	public boolean isAuthorizationSupported() {
		return true;
	}

	public void setCompactMode(boolean enabled) {
		//not supported
	}

	@Override
	public void export(File file, boolean remove) {
		settings.exportTo(file, remove);
	}

	/**
	 * Reads collStats on the first partition database: maxSize for a capped collection,
	 * storageSize otherwise, both in bytes.
	 */
	public int getCollectionSize() {
		MongoDatabase database = (MongoDatabase) partitions.getDatabases().get(0);
		Document result = database.runCommand(new Document("collStats", "log"));
		boolean isCapped = result.getBoolean("capped", false);

		if (isCapped) {
			return result.getInteger("maxSize");
		} else {
			return result.getInteger("storageSize");
		}
	}

	public LogfacesConfig getSettings() {
		return settings;
	}

	public String getDriverVersion() {
		String version = "unknown version";
		try {
			// Takes the file name of the jar that loaded MongoClient and cuts it at the last dot,
			// so driver.jar gives driver. A name with no dot, or a dot only at its start, is kept
			// whole, and any failure leaves "unknown version".
			URL url = MongoClient.class.getProtectionDomain().getCodeSource().getLocation();
			version = new File(url.getFile()).getName();
			int ext = version.lastIndexOf(".");
			if (ext > 0) {
				version = version.substring(0, ext);
			}
		} catch (Exception e) {
			//version not detected
		}
		return version;
	}
}
