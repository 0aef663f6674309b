package com.braterio.logfaces.server.backup;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Tool to back up logFaces database by exporting records into a file
 * 
 */
public class Backup {

	/**
	 * log4j logger
	 */
	private static Logger log;
	
	private com.braterio.logfaces.server.a.g exporter;
	
	
	/**
	 * Order matters: c.b gets the parent directory path before the logger is created through it,
	 * and the exporter is built last.
	 */
	final void prepare() throws IOException {
		com.braterio.logfaces.server.c.b.a(new File("..").getCanonicalPath());
		log = com.braterio.logfaces.server.c.b.a(this.getClass().getName(), "lfs_server.log");
		com.braterio.logfaces.server.c.c.d().a();
		com.braterio.logfaces.server.a.e.a().c();
		log.info("preparing the backup");
		Map params = new TreeMap();
		// we need all records
		params.put("fromTime", new Long(Long.MIN_VALUE));
		params.put("toTime", new Long(Long.MAX_VALUE));
		params.put("level", new Integer(Level.TRACE.toInt()));
		exporter = new com.braterio.logfaces.server.a.g(params);
	}


	/**
	 * Read records from database and save to file
	 * @param filePath - path of the file
	 */
	public void backup(String filePath) {
		try {
			exporter.b(filePath);
			log.info("backup is complete");
		}
		catch (Throwable t) {
			// Failures go to c.a and are not thrown, so main still exits with 0 once prepare has
			// succeeded.
			c.a(t);
		}
	}
	
	
	/**
	 * Set the criteria to filter the backup
	 * @param criteria - describes what to include in backup
	 */
	public void setFilter(com.braterio.logfaces.server.util.b criteria) {
		exporter.a(criteria);
	}
	
	
	/**
	 * @return number of records in database
	 */
	public int getRecordCount() {
		return (int)com.braterio.logfaces.server.a.e.a().n();
	}
	
	
	public static void main(String[] args) {
		// With a file path argument it runs without the window. It exits with 0 after backup, or
		// with 2 if creating or preparing throws.
		if (args.length > 0) {
			try {
				Backup couchLoader = new Backup();
				couchLoader.prepare();
				couchLoader.backup(args[0]);
				System.exit(0);
			}
			catch (Throwable t) {
				if (log != null)
					log.fatal("", t);
				else
					t.printStackTrace();
			}
			System.exit(2);
		}

		try {
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		}
		catch (Exception e) {}
		final Backup couchLoader = new Backup();
		i frame = new i(couchLoader);
		frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		frame.setVisible(true);
		// The work runs on its own thread, separate from the thread that shows the frame.
		new Thread(new e(couchLoader, frame)).start();
	}	
}
