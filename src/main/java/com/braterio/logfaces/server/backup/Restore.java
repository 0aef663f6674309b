package com.braterio.logfaces.server.backup;

import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.database.DataImporter;
import com.braterio.logfaces.server.database.DatabaseManager;

import org.apache.logging.log4j.Logger;

/**
 * Restores logFaces data from backup file.
 * 
 */
public class Restore {

	private static Logger log;

	/**
	 * Imports the given file into logFaces database.
	 * 
	 * @param configDir
	 *            logFaces config directory, at which the database connection
	 *            pool is configured
	 * @param fileName
	 *            backup file
	 */
	public void restoreData(String configDir, String fileName) {
		try {
			EnvironmentPaths.init(configDir);
			log = EnvironmentPaths.getLogger(getClass().getName(), "lfs_server.log");
			ConfigManager.getInstance().start();
			DatabaseManager.getInstance().start();

			log.info("importing data from: " + fileName);
			DataImporter importer = new DataImporter();
			importer.initialize();
			importer.importFile(fileName);
			DatabaseManager.getInstance().stop(true);
			log.info("operation completed, imported {} events out of {}", importer.getStoredCount(), importer.getReceivedCount());
		} catch (Exception e) {
			// let the caller report it
			throw new RuntimeException(e);
		}
	}

	public static void main(String[] args) {
		if (args.length != 2) {
			System.err.println("usage: Restore home_dir [backup_file_name]");
			throw new IllegalArgumentException();
		}

		try {
			new Restore().restoreData(args[0], args[1]);
			DatabaseManager.getInstance().stop(true);
			System.exit(0);
		} catch (Throwable e) {
			log.fatal(e.getMessage(), e);
			System.exit(2);
		}
	}

}
