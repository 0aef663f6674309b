/*
 * Runs the export query of a BigQueryDataSource on its own thread and writes each result row as
 * one line of JSON into the pipe whose other end export returned. It reads the owner's query
 * params, table, client, row filter and converter, so these must be set before the thread starts.
 * Output is gzip-compressed when the params ask for compression. The finally block closes the
 * writer and the pipe so the reader sees the end of the stream, then stops and logs the owner's
 * timer.
 */
package com.braterio.logfaces.server.database;

import com.google.cloud.bigquery.FieldValueList;
import com.google.cloud.bigquery.Job;
import com.google.cloud.bigquery.JobId;
import com.google.cloud.bigquery.JobInfo;
import com.google.cloud.bigquery.QueryJobConfiguration;

import java.io.OutputStreamWriter;
import java.io.PipedOutputStream;
import java.io.Writer;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

class BigQueryStreamTask implements Runnable {

	final PipedOutputStream pipe;
	final BigQueryDataSource owner;

	BigQueryStreamTask(BigQueryDataSource owner, PipedOutputStream pipe) {
		this.owner = owner;
		this.pipe = pipe;
	}

	@Override
	public void run() {

		Writer writer = null;
		try {

			// With compression, the GZIPOutputStream writes its header into the pipe as soon as it
			// is built.
			writer = owner.queryParams.isCompress() ? new OutputStreamWriter(new GZIPOutputStream(pipe), "UTF-8") : new OutputStreamWriter(pipe, "UTF-8");

			String sql = new EventQuery(owner.tableId, this.owner.queryParams).toSql();

			BigQueryDataSource.logger.info(sql);

			QueryJobConfiguration job = QueryJobConfiguration.newBuilder(sql).setUseLegacySql(false).build();
			JobId jobId = JobId.of(UUID.randomUUID().toString());
			// waitFor blocks this thread until the job finishes; a null result means the job no
			// longer exists.
			Job queryJob = owner.bigQuery.create(JobInfo.newBuilder(job).setJobId(jobId).build()).waitFor();

			if (queryJob == null) {
				throw new Exception("bigquery job no longer exists");
			} else if (queryJob.getStatus().getError() != null) {
				throw new Exception(queryJob.getStatus().getError().toString());
			} else {
				for (FieldValueList row : queryJob.getQueryResults().iterateAll()) {
					// With no filter, every row is written; otherwise only the rows the filter
					// accepts.
					if (owner.filter == null) {
						writer.write(String.format("%s%n", owner.rowConverter.fieldValuesToJson(row)));
					} else if (owner.filter.acceptsRow(row)) {
						writer.write(String.format("%s%n", owner.rowConverter.fieldValuesToJson(row)));
					}
				}
				writer.flush();
			}
		} catch (Exception e) {
			BigQueryDataSource.logger.error(e.getMessage(), e);
		} finally {
			// closeQuietly ignores null and close errors; closing the writer first finishes the
			// gzip trailer before the pipe closes.
			IOUtils.closeQuietly(writer);
			IOUtils.closeQuietly(pipe);
			owner.timer.stop();
			BigQueryDataSource.logger.info(String.format("%s query ends%n%s", owner.sourceName, owner.timer.prettyPrint()));
		}
	}
}
