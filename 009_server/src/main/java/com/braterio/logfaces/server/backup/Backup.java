/*
 * Runs a full backup, either headless when a file name is passed on the command line or through a
 * Swing window otherwise. b() must run before the other instance methods, because it assigns the
 * static log and the task and store fields they all use. After that, a(String) writes the backup.
 */
package com.braterio.logfaces.server.backup;

import com.braterio.logfaces.server.a.t;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.UIManager;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Backup {

	/**
	 * Static so that main can still report a failure; it stays null if b() throws before the
	 * logger is assigned, which is why main falls back to printStackTrace.
	 */
	private static Logger log;

	private t task;
	private com.braterio.logfaces.server.a.b store;
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	final void b() {
        try {
        	// logging is set up relative to the parent directory
        	final String path = new File("..").getCanonicalPath();
        	com.braterio.logfaces.server.conf.b.a(path);
        	
        	log = com.braterio.logfaces.server.conf.b.a(getClass().getName(), "lfs_server.log");

        	com.braterio.logfaces.server.conf.c config = com.braterio.logfaces.server.conf.c.a();
            config.b();
            
            com.braterio.logfaces.server.a.c.a().b();
            store = com.braterio.logfaces.server.a.c.a().c();
           
            store.d();
            
            log.info("preparing the backup");
            
            // The task gets the widest time range a long allows and log4j's lowest standard level,
            // TRACE.
            Map cfg = new TreeMap();

            cfg.put("fromTime", Long.MIN_VALUE);
            cfg.put("toTime", Long.MAX_VALUE);
            cfg.put("level", new Integer(Level.TRACE.toInt()));
            
            task = new t(cfg);
		} catch (Throwable e) {
			// rethrow throws e itself; the throw keyword here only tells the compiler that this
			// path ends.
			throw rethrow(e);
		}
	}

	public void a(final String fileName) {
		try {
            log.info("performing backup into: " + fileName);
            
            task.b(fileName);

            log.info("backup is complete into: " + fileName);
		} catch (Throwable e) {
			o.a(e);
		}
	}

	public void a(final com.braterio.logfaces.server.util.j listener) {
		task.a(listener);
	}

	/**
	 * The long result of store.b(true) is cast to int, and 0 is returned when that call throws.
	 */
	public int a() {
		try {
			return (int)store.b(true);
		} catch(Exception e) {
			o.a(e);
		}
		
		return 0;
	}
	
	public static void main(String[] args) {
		// With an argument the run is headless, and both outcomes end in System.exit: 0 on
		// success, 2 on any throwable. So the window code below is reached only when there are no
		// arguments.
		if (args.length > 0) {
			try {
				Backup backup = new Backup();

				backup.b();

				backup.a(args[0]);
	            
	            com.braterio.logfaces.server.a.c.a().a(true);
				System.exit(0);
			} catch (Throwable e) {
				if (log != null) {
					log.fatal("", e);
				} else {
					e.printStackTrace();
				}
				
				System.exit(2);
			}
		}
		
		// A failure to set the Windows look and feel is ignored, which leaves the default one in
		// place.
		try {
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (Exception e) {
		}
		
		Backup backup = new Backup();
		a app = new a(backup);

		app.setDefaultCloseOperation(a.DISPOSE_ON_CLOSE);		
		app.setVisible(true);

		// The backup and the window are handed to a separate thread, so main returns while the
		// window stays open.
		Thread t = new Thread(new d(backup, app));
		
		t.start();
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
