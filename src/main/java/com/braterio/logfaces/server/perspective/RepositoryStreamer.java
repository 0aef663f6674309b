/*
 * Runs on its own thread for RepositoryStore.openStream, reading repository documents and writing
 * each as one line of UTF-8 text through gzip into a pipe the caller reads. It releases the ready
 * semaphore after the first written line and again when it finishes, so openStream returns once
 * data is flowing or once the stream has ended. The access filter and the host-aware deduplication
 * decide which documents are written.
 */
package com.braterio.logfaces.server.perspective;

import com.google.common.collect.Sets;
import com.mongodb.DBObject;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCursor;
import com.braterio.logfaces.server.access.AccessFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Writer;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.zip.GZIPOutputStream;

/**
 * Streams repository entries, gzipped, to the given pipe.
 */
class RepositoryStreamer implements Runnable {

    final int limit;
    final PipedInputStream pipe;
    final AccessFilter filter;
    final Semaphore ready;
    final RepositoryStore owner;

    RepositoryStreamer(RepositoryStore owner, int limit, PipedInputStream pipe, AccessFilter filter, Semaphore ready) {
        this.owner = owner;
        this.limit = limit;
        this.pipe = pipe;
        this.filter = filter;
        this.ready = ready;
    }

    @Override
    public void run() {

        int size = 0;
        Writer writer = null;
        MongoCursor cursor = null;
        Set hashes = Sets.newHashSet();

        try {
            FindIterable iterable = owner.collection.find();
            if (limit > 0) iterable.limit(limit);

            cursor = iterable.iterator();
            PipedOutputStream os = new PipedOutputStream(pipe);
            writer = new OutputStreamWriter(new GZIPOutputStream(os), "UTF-8");

            while (cursor.hasNext()) {

                DBObject dbObject = (DBObject) cursor.next();

                if (dbObject == null) continue;

                // An unrestricted filter skips the conversion entirely; otherwise each document is
                // converted and checked.
                if (filter != null && !filter.isUnrestricted()) {
                    RepositoryEntryVO vo = owner.converter.dbObjectToRepositoryEntry(dbObject);
                    if (!filter.accepts(vo))
                        continue;
                }

                // With host names enabled, documents differing only by host share a domain@logger
                // key and only the first is written, e.g. app@db seen from two hosts yields one
                // line.
                if (owner.hostNameEnabled) {
                    String key = String.format("%s@%s", dbObject.get(EventAttribute.domainName.toMongoColumn()), dbObject.get(EventAttribute.loggerName.toMongoColumn()));
                    if (hashes.contains(key)) continue;
                    hashes.add(key);
                }

                writer.write(dbObject.toString() + "\n");
                if (++size == 1)
                    ready.release();
            }
        } catch (Exception ex) {
            owner.logger.error(ex.getMessage(), ex);
            owner.signalRecovery();
        } finally {
            // This final release covers a stream with no written entries or one that failed, so
            // openStream is not left waiting; extra permits do no harm on this single-use
            // semaphore.
            ready.release();
            if (cursor != null) {
                owner.logger.info(String.format("streamed %d repo entries", size));
                cursor.close();
            }
            try {
                if (writer != null) {
                    // Closing the writer writes the gzip trailer and closes the pipe, which the
                    // reader sees as end of stream.
                    writer.flush();
                    writer.close();
                }
            } catch (Exception ex) {
                owner.logger.error(ex.getMessage(), ex);
            }
        }
    }
}
