/*
 * Copies logFaces data from the configured SQL database into MongoDB as a one-shot command-line
 * tool. main checks for a single home-directory argument, asks the user to type yes, then calls
 * migrate. migrate starts configuration, license and the SQL DatabaseManager, opens the Mongo
 * writer and wipes its data, runs migrateEvents and then migrateRepository, and stops both sides.
 * The writer and converter fields are set only inside migrate, so the two migrate steps depend on
 * being called from it. A failed migration ends the process with exit status 2.
 */
package com.braterio.logfaces.server.backup;

import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.UpdateOptions;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.database.EventCursor;
import com.braterio.logfaces.server.database.MongoDatabaseHandler;
import com.braterio.logfaces.server.license.LicenseManager;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.util.LogEventConverter;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.Logger;

public class MongoMigrate {

    /**
     * Static so that main's catch block can log through it; it is still null if migrate fails
     * before the environment is initialised, which is why both catch blocks fall back to printing
     * the stack trace.
     */
    static Logger logger;

    private long migratedCount;

    MongoDatabaseHandler writer;

    LogEventConverter converter;

    public boolean migrate(String home) {
        try {
            EnvironmentPaths.init(home);
            logger = EnvironmentPaths.getLogger(this.getClass().getName(), "lfs_server.log");
            ConfigManager cm = ConfigManager.getInstance();
            cm.start();
            // A non-SQL storage type ends the process with status 1 right here, so migrate never
            // returns false for this case.
            if (!cm.getStorageType().isSql()) {
                System.out.println("This utility migrates SQL database to MongoDB database.");
                System.out.println("Currently used database in this instance is " + cm.getStorageType());
                System.out.println("Operation aborted.");
                System.exit(1);
            }
            LicenseManager.getInstance().loadLicense();
            DatabaseManager.getInstance().start();
            writer = new MongoBatchWriter(this);
            writer.connect();
            // Existing Mongo data is dropped before any copying starts, so a rerun replaces the
            // target's contents instead of adding to them.
            writer.dropData();
            converter = new LogEventConverter();
            migrateEvents();
            migrateRepository();
            writer.stop(true);
            DatabaseManager.getInstance().stop(true);
            return true;
        } catch (Exception e) {
            if (logger != null) {
                logger.fatal(e.getMessage(), e);
            } else {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Exits with status 0 unless the user types yes in any letter case; end of input counts as no,
     * and a read error exits with status 1.
     */
    private static void confirmMigration(String home) {
        try {
            System.out.println("****************************************************************************");
            System.out.println("This utility will copy logFaces data from SQL database into MongoDB database.");
            System.out.println("logFaces instance configuration will be taken from this directory: '" + home + "'");
            System.out.println("Target MongoDB configuration will be taken from this file: '" + home + "/mongodb.properties'");
            System.out.println("Make sure that MongoDB instance is prepared and reachable by the above configuration.");
            System.out.println("Important - all logFaces data in targetted MongoDB instance will be replaced");
            System.out.println("****************************************************************************");
            System.out.println("Please confirm if you wish to continue (yes/no):");
            String ok = new BufferedReader(new InputStreamReader(System.in)).readLine();
            if (ok == null || !ok.equalsIgnoreCase("yes")) {
                System.exit(0);
            }
        } catch (Exception e) {
            System.exit(1);
        }
    }

    void migrateEvents() {
        logger.info("data migration begins");
        // Time bounds from Long.MIN_VALUE to Long.MAX_VALUE with TRACE as the level ask the cursor
        // for every stored event.
        Map params = new TreeMap();
        params.put("fromTime", Long.MIN_VALUE);
        params.put("toTime", Long.MAX_VALUE);
        params.put("level", LfsLevel.TRACE.intLevel());
        EventCursor cursor = DatabaseManager.getInstance().openCursor();
        List evtList = cursor.queryPage(params, 200, -1);
        // A null batch from queryPage or nextBatch is the only way the loop ends.
        while (evtList != null) {
            writer.importEvents(evtList);
            migratedCount += evtList.size();
            // Logs only when the running total lands exactly on a multiple of 10000, for example
            // after 50 batches of 200 events; a batch of another size shifts the total off those
            // multiples.
            if (migratedCount % 10000 == 0) {
                logger.info("migrated {} events", migratedCount);
            }
            evtList = cursor.nextBatch();
        }
        cursor.close();
        logger.info("data migration completed, migrated {} events", migratedCount);
    }

    void migrateRepository() {
        logger.info("repo migration begins");
        boolean saveHosts = ConfigManager.getInstance().isDbRepoHosts();
        List<RepositoryEntryVO> rtes = DatabaseManager.getInstance().getRepositoryService().getRepositoryData();
        MongoCollection coll = writer.getRepositoryCollection();
        UpdateOptions options = new UpdateOptions();
        // Upsert with the converted entry as both the filter and the $set means an identical
        // document already present is left unchanged, and a missing one is inserted.
        options.upsert(true);
        for (RepositoryEntryVO rte : rtes) {
            // With host storage turned off, each entry's host name is blanked before conversion.
            if (!saveHosts) {
                rte.setHostName("");
            }
            BasicDBObject dbObject = converter.repositoryEntryToDbObject(rte, false);
            coll.updateOne(dbObject, new BasicDBObject("$set", dbObject), options);
        }
        // The count is the number of entries read from SQL, not the number of documents actually
        // inserted.
        logger.info("repo migration ends, migrated {} entries", rtes.size());
    }

    public static void main(String[] args) {

        if (args.length != 1) {
            System.err.println("usage: MongoMigrate home_dir");
            throw new IllegalArgumentException();
        }

        confirmMigration(args[0]);
        
        // migrate catches its own exceptions and returns false on failure. A failure, or a
        // throwable it lets through, exits with status 2.
        try {
            MongoMigrate migrator = new MongoMigrate();
            if (!migrator.migrate(args[0]))
                System.exit(2);
        } catch (Throwable ex) {
            if (logger != null) {
                logger.fatal(ex.getMessage(), ex);
            } else {
                ex.printStackTrace();
            }
            System.exit(2);
        }
    }

}
