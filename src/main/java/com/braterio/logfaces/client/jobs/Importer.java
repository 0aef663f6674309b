package com.braterio.logfaces.client.jobs;

import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Import step whose counters and last error ImportDataJob reads after run() returns.
 */
public interface Importer extends IRunnableWithProgress	
{
	/**
	 * Returns most recent error.
	 */
	public Throwable getLastError();

	/**
	 * @return number of imported records
	 */
	public long getImported();

	/**
	 * @return number of failed records
	 */
	public long getFailed();
}
