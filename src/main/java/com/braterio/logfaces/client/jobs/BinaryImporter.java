/*
 * Reads serialized log events one by one from a file and sends them to the server in batches of
 * 101, optionally stamping each with a chosen domain first. Progress and average speed go to the
 * monitor, and any failure is kept for getLastError rather than thrown.
 */
package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.remoting.LfsRemote;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class BinaryImporter implements Importer {
    private Throwable lastError;
    private long imported = 0L;
    private long failed = 0L;
    private File file;
    private String domain;

    public BinaryImporter(File file, String domain) {
	this.file = file;
	this.domain =domain;
    }

    public long getImported() {
	return imported;
    }

    public long getFailed() {
	return failed;
    }

    public Throwable getLastError() {
	return lastError;
    }

    public void run(IProgressMonitor monitor) throws InvocationTargetException {
	monitor.beginTask("Importing data..", IProgressMonitor.UNKNOWN);
	List<LogEvent> list = new ArrayList<>();
	ObjectInputStream is = null;
	LogEvent event = null;
	try {
	    LfsRemote lfs = LfsConnector.getInstance().getConnection();
	    String sid = LfsConnector.getInstance().getSid();
	    is = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
	    // Only classes in com.braterio.logfaces and its subpackages, and in java.lang, java.util,
	    // java.math and java.time, may be deserialized; the final !* rejects every other class.
	    is.setObjectInputFilter(ObjectInputFilter.Config.createFilter("com.braterio.logfaces.**;java.lang.*;java.util.*;java.math.*;java.time.*;!*"));
	    long start = System.currentTimeMillis();
	    // Reading ends at end of file, at a null object in the stream, or when the monitor is
	    // cancelled; events already gathered are still sent after the loop.
	    while (!monitor.isCanceled() ){
		try {
		    event = (LogEvent) is.readObject();
		    if (event==null)
			break;
		} catch(EOFException e) {
		    break;
		}
		if (domain!=null && event instanceof LoggingEventVO)
		    ((LoggingEventVO)event).setDomainName(domain);
		list.add(event);
		if (list.size()>100){
		    lfs.importData(sid, list);
		    imported+=list.size();
		    list.clear();
		    // Speed is records per elapsed second; for example, 202 records after 500 ms gives
		    // 202*1000/500 = 404 rec/sec, and the max keeps the divisor at least 1.
		    monitor.subTask("imported: " + imported + " records, avg. speed: " + imported*1000/Math.max(1L, System.currentTimeMillis()-start) + " rec/sec"); 
		    monitor.worked((int)imported);
		}
	    }
	    if (list.size()>0){
		lfs.importData(sid, list);
		imported+=list.size();
		list.clear();
		monitor.subTask("imported so far: "+imported+" records");
		monitor.worked((int)imported);
	    }
	}  catch (Throwable e) {
	    // When the error wraps a cause, the cause is kept instead.
	    lastError=e;
	    Throwable cause = e.getCause();
	    if (cause!=null)
		lastError = cause;
	}finally {
	    IOUtils.closeQuietly(is);
	}
    }
}
