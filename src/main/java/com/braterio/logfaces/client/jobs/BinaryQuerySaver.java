/*
 * Runs a named query on the server page by page and writes every returned event to a file with
 * Java serialization, replacing any earlier contents. The query is opened with queryBegin, read
 * with queryNext until it returns null or the monitor is cancelled, and always closed with
 * queryEnd.
 */
package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.model.QueryVO;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.types.FileFormat;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.remoting.LfsRemote;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class BinaryQuerySaver implements Saver{
    private Throwable error;
    private long fetchced=0;
    private QueryVO query;
    private String fileName;

    public BinaryQuerySaver(QueryVO query, String fileName) {
	this.query=query;
	this.fileName=fileName;
    }
    
    public void run(IProgressMonitor monitor) throws InvocationTargetException {
	LfsRemote lfs = LfsConnector.getInstance().getConnection();
	String sid = LfsConnector.getInstance().getSid();
	String queryName = query.getName();
	// Total work is the query limit, and each page adds its own size.
	monitor.beginTask("Retrieving data..", query.getLimit());
	ObjectOutputStream outputStream=null;
	try {
	    long start = System.currentTimeMillis();
	    outputStream = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(fileName, false)));
	    List<LogEvent> results = lfs.queryBegin(sid, queryName, query.toMap(), 500, -1);
	    // A null first page cancels the monitor; the finally block still ends the query.
	    if (results == null){
		monitor.setCanceled(true);
		return;
	    }
	    while (results!=null){
		for (LogEvent event : results) {
		    outputStream.writeObject(event);
		}
		outputStream.flush();
		// Reset after each page so the stream drops its table of written objects, which would
		// otherwise keep every event reachable until the file closes.
		outputStream.reset();
		fetchced+=results.size();
		monitor.subTask("fetched: " + fetchced + " records, avg. speed: " + fetchced*1000/Math.max(1L, System.currentTimeMillis()-start) + " rec/sec"); 
		monitor.worked(results.size());
		results = lfs.queryNext(sid, queryName);
		if (monitor.isCanceled())
		    break;
	    }
	} catch (Exception ex) {
	    error=ex;
	    monitor.setCanceled(true);
	    return;
	} finally {
	    IOUtils.closeQuietly(outputStream);
	    try {
		lfs.queryEnd(sid, queryName);
	    }catch(Exception e) {
		// An earlier failure stays the reported error; a queryEnd failure is kept only when
		// nothing failed before.
		if (error==null)
		    error=e;
		monitor.setCanceled(true);
	    }
	}
    }

    @Override
    public Throwable getError() {
	return error;
    }
    
    @Override
    public String getFileName() {
	return fileName;
    }
    
    @Override
    public FileFormat getFormat() {
	return FileFormat.binary;
    }
    
    @Override
    public String getName() {
	return query.getName();
    }
    
    @Override
    public long getNofFetched() {
	return fetchced;
    }
}
