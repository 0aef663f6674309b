package com.braterio.logfaces.server.util;

/**
 * Told how many items a long running task has done so far.
 */
public interface ProgressListener {

	void onProgress(int done);
}
