package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.types.FileFormat;

import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * A save task run by SaveDataJob. A non-null getError marks failure, and getNofFetched of zero
 * means no data.
 */
public interface Saver extends IRunnableWithProgress {

  long getNofFetched();

  Throwable getError();

  String getName();

  String getFileName();

  FileFormat getFormat();
}
