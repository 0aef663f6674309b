package com.braterio.logfaces.server.backup;

import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.database.DataImporter;
import com.braterio.logfaces.server.database.Database;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.database.QueryRunner;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.util.ProgressListener;

import java.util.Map;
import java.util.TreeMap;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.logging.log4j.Logger;

/**
 * Main program for backing up logFaces data.
 * 
 */
public class Backup {

	private static Logger log;
	private QueryRunner database;
	private Database counter;
	boolean backupFailed;

	/**
	 * Performs initialization of the server
	 * 
	 * @param home
	 *            LFS_HOME directory
	 */
	private void initialize(String home) {
		EnvironmentPaths.init(home);
		log = EnvironmentPaths.getLogger(getClass().getName(), "lfs_server.log");
		ConfigManager.getInstance().start();
		DatabaseManager.getInstance().start();
		counter = DatabaseManager.getInstance().getDatabase();

		// set export filter (get all events)
		log.info("preparing the backup");
		Map filterValues = new TreeMap();
		filterValues.put("fromTime", Long.MIN_VALUE);
		filterValues.put("toTime", Long.MAX_VALUE);
		filterValues.put("level", LfsLevel.TRACE.intLevel());
		database = new QueryRunner(filterValues);
	}

	/**
	 * Performs backup into file
	 * 
	 * @param fileName
	 *            target backup file
	 */
	public void performBackup(String fileName) {
		backupFailed = false;
		try {
			log.info("performing backup into: " + fileName);
			database.export(fileName);
			log.info("backup is complete into: " + fileName);
		} catch (Throwable e) {
			backupFailed = true;
			log.error("backup failed: " + e.getMessage(), e);
			ErrorDialogs.showFailureDialog(e);
		}
	}

	/**
	 * Restores logFaces storage with the content of the given backup
	 * 
	 * @param configDir
	 *            logFaces config directory, at which database connection pool
	 *            is configured
	 * @param fileName
	 *            backup file
	 */
	public void importData(String configDir, String fileName) {
		try {
			EnvironmentPaths.init(configDir);
			log = EnvironmentPaths.getLogger(getClass().getName(), "lfs_server.log");
			ConfigManager.getInstance().start();
			DatabaseManager.getInstance().start();
			counter = DatabaseManager.getInstance().getDatabase();

			log.info("importing data from: " + fileName);
			DataImporter importer = new DataImporter();
			importer.initialize();
			importer.importFile(fileName);
			DatabaseManager.getInstance().stop(true);
			log.info("importing operation completed");
		} catch (Exception e) {
			ErrorDialogs.showFailureDialog(e);
		}
	}

	public void applyFilter(ProgressListener filter) {
		database.setProgressListener(filter);
	}

	public int countEvents() {
		try {
			return (int) counter.countDocuments(true);
		} catch (Exception e) {
			ErrorDialogs.showFailureDialog(e);
			return 0;
		}
	}

	public static void main(String[] args) {

		// assume 2 arguments mean silent mode
		if (args.length == 0) {
			System.err.println("usage: Backup home_dir [backup_file_name]");
			throw new IllegalArgumentException();
		}
		if (args.length == 2) {
			try {
				Backup b = new Backup();
				b.initialize(args[0]);
				b.performBackup(args[1]);
				DatabaseManager.getInstance().stop(true);
				System.exit(b.backupFailed ? 2 : 0);
			} catch (Throwable e) {
				if (log != null)
					log.fatal("", e);
				else
					e.printStackTrace();
				System.exit(2);
			}
		}

		// switch to native look & feel
		try {
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (Exception e) {
			// ignore, continue with java
		}

		// perform interactive session
		Backup b = new Backup();
		b.initialize(args[0]);
		SwingUtilities.invokeLater(new BackupDialogLauncher(b));
	}

}
