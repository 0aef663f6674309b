/*
 * Contract for the repository perspective: lifecycle calls, including pause() and finishRecovery()
 * around database recovery, queries returning entry lists, distinct names or a stream, and
 * single-event dispatch and clearing. RepositoryPerspective implements it.
 */
package com.braterio.logfaces.server.c;

import com.braterio.logfaces.server.access.Authorization;
import com.braterio.logfaces.server.core.LogEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface Perspective2 {

	public void start();
	public void stop();
	public void restart();
	public void pause();
	public void finishRecovery(boolean success);

	public List		getEntries();
	public InputStream	openStream(Authorization user)	throws IOException;
	public List		getDomainNames();
	public List		getHostNames();
	public List		getLoggerNames();
	public List		getExceptionLoggerNames();
	public void		dispatch(LogEvent event);
	public void		clear(boolean all);
}
