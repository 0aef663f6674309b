package com.braterio.logfaces.server.backup;

import com.braterio.logfaces.server.conf.CfgConstants;
import com.braterio.logfaces.server.conf.Configurator;
import com.braterio.logfaces.server.conf.Environment;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.database.DatabaseToFileAppender;
import com.braterio.logfaces.server.util.CountListener;

import java.io.File;
import java.util.TreeMap;

import javax.swing.JDialog;
import javax.swing.UIManager;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Performs backups of logging repository into external backup file.<br>
 * This utility can run in two modes: graphical and console.
 * 
 */
public class Backup {

	/**
	 * Assigned in init, so it is null until init has run.
	 */
	static private Logger   log;
	private DatabaseToFileAppender worker;

	
	//------------------------------------------------
	//
	// Initialization (used in both command-line and GUI modes)
	//
	//------------------------------------------------
	private void init() throws Exception {
		
		// initialize runtime environment 
		File lfsHome = new File("..");
		// Environment must be loaded first: the logger below and Configurator.initialize depend on
		// it, the latter for the configuration file name. The home directory is taken as the
		// parent of the working directory.
		Environment.load( lfsHome.getCanonicalPath() );
		log = Environment.makeLoger( this.getClass().getName(), CfgConstants.INTERNAL_LOG_FILE_NAME );

		// initialize configurator 
		Configurator cfg = Configurator.getInstance();
		cfg.initialize();

		// initialize DBManager for export
		DatabaseManager.getInstance().initializeForBackup();
		
		log.info( "preparing the backup" );

		// create export worker to perform actual backup
		TreeMap params = new TreeMap();
		// An open-ended time range and the lowest log4j level together select every record in the
		// repository.
		params.put( "fromTime", new Long( Long.MIN_VALUE ));
		params.put( "toTime",   new Long( Long.MAX_VALUE ));
		params.put( "level",    new Integer( Level.TRACE.toInt()) );

		worker = new DatabaseToFileAppender( params );
	}
	
	/**
	 * Errors are shown through ErrorDialog and then rethrown, so callers see when the export fails.
	 */
	public void backup( String fileName ) throws Exception {
		
		try {
			
			worker.performExport( fileName );
			log.info( "backup is complete" );

		} catch (Throwable t) {
			
			ErrorDialog.showErrorDialog( t );
			if ( t instanceof Exception ) throw (Exception) t;
			if ( t instanceof Error ) throw (Error) t;
			throw new Exception( t );
		}
	}
	
	public void setCountListener( CountListener cl ) {
		
		worker.setCountListener( cl );
	}
	
	public int getNofRecords() {
		// The long record counter is narrowed to int for the progress monitor.
		return (int) DatabaseManager.getInstance().getRecordCounter();
	}
	
	/**
	 * Launches the Backup utility.
	 */
	public static void main(final String[] args) throws Exception {
		
		//----------------------------------------------
		//
		// Perform command-line backup 
		//
		//----------------------------------------------
		if ( args.length > 0 ) {
			
			try {
				Backup backup = new Backup();
				backup.init();
				// args[0] is the backup file path. Exit code 2 marks any failure, including one
				// thrown by the backup call.
				backup.backup( args[0] );
				
				System.exit( 0 );
				
			} catch (Throwable t) {
				
				if ( log != null ) log.fatal( "", t );
				else t.printStackTrace();
				System.exit( 2 );
			}
		}
		
		//----------------------------------------------
		//
		// Perform GUI backup 
		//
		//----------------------------------------------
		try { UIManager.setLookAndFeel(
				  "com.sun.java.swing.plaf.windows.WindowsLookAndFeel"); } 
	        catch (Exception e) { }
		
		
		final Backup backup = new Backup();
		final BackupDialog  dlg = new BackupDialog( backup );
		
		dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dlg.setVisible( true );

		// Initialization runs on its own thread so the dialog can show while it works. The start
		// button is enabled only once initialization succeeds.
		new Thread(
				
			new Runnable() { 
				public void run() {
					try {
						backup.init();
						dlg.startBackup.setEnabled( true );
						dlg.startBackup.setText( "START BACKUP" );
						
					} catch (Exception ex ) {
						ErrorDialog.showErrorDialog( ex );
						System.exit( 2 );
					}
				}
			}
		
		).start();

	}
}
