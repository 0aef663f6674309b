/*
 * Copies all logFaces data from the configured SQL store into MongoDB after the user types "yes"
 * on the console. main checks for exactly one argument (the home directory), asks for
 * confirmation, then calls migrate. migrate loads the path, logger and server configuration, exits
 * with 1 unless the storage is SQL, then starts the source database manager and the Mongo batch
 * writer. Events are copied first, then repository entries. Both sides are stopped at the end, and
 * the writer is stopped with true before the database manager.
 */
package com.braterio.logfaces.server.backup;

import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.UpdateOptions;
import com.braterio.logfaces.server.conf.PathConfig;
import com.braterio.logfaces.server.conf.ServerConfig;
import com.braterio.logfaces.server.database.ConnectionSettings;
import com.braterio.logfaces.server.database.DatabaseManager2;
import com.braterio.logfaces.server.database.EventDataSource;
import com.braterio.logfaces.server.features.LicenseService;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.util.DocumentConverter;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.Logger;

/**
 * Program for migrating logFaces data from SQL database to MongoDB.
 */
public class MongoMigrate {

	/**
	 * Static and assigned only inside migrate(); main's catch handler also logs through it.
	 */
	static Logger log;
	/**
	 * Running total of events handed to the writer, used for progress logging and the final count.
	 */
	private long migratedCount;
	private MongoBatchWriter writer;
	DocumentConverter entryConverter;

	/**
	 * Initialize and load configuration.
	 * 
	 * @param home
	 *            LFS_HOME directory
	 */
	public void migrate(String home) {
		try {
			PathConfig.setHome(home);
			log = PathConfig.createLogger(getClass().getName(), "lfs_server.log");
			ServerConfig.getInstance().start3();
			// Rejects non-SQL storage with exit code 1 before any license, database or Mongo work
			// happens.
			if (!ServerConfig.getInstance().getStorageType().isSql()) {
				System.out.println("This utility migrates SQL database to MongoDB database.");
				System.out.println("Currently used database in this instance is " + ServerConfig.getInstance().getStorageType());
				System.out.println("Operation aborted.");
				System.exit(1);
			}
			LicenseService.getInstance().loadLicense();

			// load the source event database
			DatabaseManager2.getInstance().start();

			// load the target writer
			writer = new MongoBatchWriter(this);
			// The writer must be started and prepared before migrateEvents sends it its first
			// page.
			writer.start();
			writer.prepare();
			// The converter has to exist before migrateRepository runs, because that method turns
			// each entry into a Mongo document with it.
			entryConverter = new DocumentConverter();

			// migrate data and repository
			migrateEvents();
			migrateRepository();

			// done
			writer.stop(true);
			DatabaseManager2.getInstance().stop(true);

		} catch (Exception e) {
			// Exceptions end here with a fatal log entry, so main's exit-with-2 path only sees
			// throwables that are not Exceptions.
			log.fatal(e.getMessage(), e);
		}
	}

	/**
	 * Display a confirmation dialog.
	 */
	private static void confirmMigration(String homeDir) {
		try {
			System.out.println("****************************************************************************");
			System.out.println("This utility will copy logFaces data from SQL database into MongoDB database.");
			System.out.println("logFaces instance configuration will be taken from this directory: '" + homeDir + "'");
			System.out.println("Target MongoDB configuration will be taken from this file: '" + homeDir + "/mongodb.properties'");
			System.out.println("Make sure that MongoDB instance is prepared and reachable by the above configuration.");
			System.out.println("Important - all logFaces data in targetted MongoDB instance will be replaced");
			System.out.println("****************************************************************************");
			System.out.println("Please confirm if you wish to continue (yes/no):");
			BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
			String answer = r.readLine();
			// End of input (null) counts as refusal. Matching ignores case, so "YES" continues
			// while "y" exits with 0.
			if (answer == null || !answer.equalsIgnoreCase("yes")) {
				System.exit(0);
			}
		} catch (Exception e) {
			// A failure while reading the answer exits with 1 without migrating anything.
			System.exit(1);
		}
	}

	/**
	 * Performs preparing data in SQL database and copying it to MongoDB
	 */
	private void migrateEvents() {
		// set export filter (get all events)
		log.info("data migration begins");
		// The time range covers the whole long range and the level is TRACE, so the filter does
		// not exclude any event by time or level.
		Map filterValues = new TreeMap();
		filterValues.put("fromTime", Long.MIN_VALUE);
		filterValues.put("toTime", Long.MAX_VALUE);
		filterValues.put("level", LfsLevel.TRACE.intLevel());

		// loop through events and write them into target database
		EventDataSource source = DatabaseManager2.getInstance().createSession();
		// Pages hold 200 events; the loop runs until the source returns null.
		List list = source.queryPage(filterValues, 200, -1);
		while (list != null) {
			writer.write(list);
			migratedCount += list.size();
			// With full pages of 200, the total reaches a multiple of 10000 every 50 pages. A
			// shorter page moves the total off those multiples.
			if (migratedCount % 10000 == 0) {
				log.info("migrated {} events", migratedCount);
			}
			list = source.getFieldNames();
		}
		source.reset();
		log.info("data migration completed, migrated {} events", migratedCount);
	}

	/**
	 * Performs preparing data in repositories and copying it to MongoDB
	 */
	@SuppressWarnings("unchecked")
	private void migrateRepository() {
		log.info("repo migration begins");
		// When repository hosts are not kept, the host name is blanked before conversion, so
		// entries that differ only by host become the same document.
		boolean keepHosts = ServerConfig.getInstance().isRepoHosts();
		List entries = DatabaseManager2.getInstance().getEventStore().getAllEntries();
		MongoCollection collection = writer.getRepositoryCollection();
		UpdateOptions options = new UpdateOptions();
		options.upsert(true);
		for (RepositoryEntryVO entry : (List<RepositoryEntryVO>) entries) {
			if (!keepHosts) {
				entry.setHostName("");
			}
			// The same document is both the match filter and the $set body, with upsert on. An
			// identical stored entry is matched and left as it is, and any other entry is
			// inserted, so duplicates collapse into one document.
			BasicDBObject filter = entryConverter.toDocument(entry, false);
			BasicDBObject update = new BasicDBObject("$set", filter);
			collection.updateOne(filter, update, options);
		}
		log.info("repo migration ends, migrated {} entries", entries.size());
	}

	public static void main(String[] args) {
		// Exactly one argument, the home directory; anything else prints usage and throws.
		if (args.length != 1) {
			System.err.println("usage: MongoMigrate home_dir");
			throw new IllegalArgumentException();
		}

		// present confirmation dialog
		confirmMigration(args[0]);

		try {
			MongoMigrate migrate = new MongoMigrate();
			migrate.migrate(args[0]);
		} catch (Throwable e) {
			log.fatal(e.getMessage(), e);
			System.exit(2);
		}
	}

}
