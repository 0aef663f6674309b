/*
 * Runs on the thread started by BigQueryRepository.openStream. It wraps the piped output in a gzip
 * UTF-8 writer and lets serveEntries fill and close it; failures are logged through the
 * repository's logger.
 */
package com.braterio.logfaces.server.perspective;

import com.braterio.logfaces.server.access.AccessFilter;

import java.io.OutputStreamWriter;
import java.io.PipedOutputStream;
import java.util.zip.GZIPOutputStream;

class RepositoryWriter implements Runnable {
	final PipedOutputStream stream;
	final AccessFilter filter;
	final BigQueryRepository repository;

	RepositoryWriter(BigQueryRepository repository, PipedOutputStream stream, AccessFilter filter) {
		this.repository = repository;
		this.stream = stream;
		this.filter = filter;
	}

	@Override
	public void run() {
		try {
			OutputStreamWriter writer = new OutputStreamWriter(new GZIPOutputStream(stream), "UTF-8");
			repository.serveEntries(writer, filter);
		} catch (Exception e) {
			repository.logger.error(e.getMessage(), e);
		}
	}

}
