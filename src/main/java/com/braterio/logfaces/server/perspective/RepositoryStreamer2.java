/*
 * Runs on its own thread to export the repository table. It reads entries through a forward-only
 * Hibernate scroll and writes each accepted entry as one line of text into a gzip stream. That
 * stream feeds a pipe whose reading end is the PipedInputStream given at construction. The
 * firstEntrySignal semaphore is released after the first entry is written, on setup failure, and
 * again in the finally block, so a thread waiting on it is released even when nothing is sent.
 */
package com.braterio.logfaces.server.perspective;

import com.google.common.collect.Sets;
import com.braterio.logfaces.server.access.AccessFilter;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.database.DatabaseHandler;
import com.braterio.logfaces.server.database.DatabaseManager;
import com.braterio.logfaces.server.database.QueryUtils;
import com.braterio.logfaces.server.util.LogEventConverter;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Writer;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.zip.GZIPOutputStream;

import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;

class RepositoryStreamer2 implements Runnable {

    final PipedInputStream input;
    final AccessFilter accessFilter;
    /**
     * Can receive more than one permit per run, from the first write and from the finally block; a
     * waiter needs only one.
     */
    final Semaphore firstEntrySignal;
    final RepositoryPerspective service;


    RepositoryStreamer2(RepositoryPerspective service, PipedInputStream input, AccessFilter accessFilter,
        Semaphore firstEntrySignal) {
        this.service = service;
        this.input = input;
        this.accessFilter = accessFilter;
        this.firstEntrySignal = firstEntrySignal;
        }

    @Override
    public void run() {
        int numSent = 0;
        // A positive cap limits the number of rows read; zero or a negative value reads every row.
        int cap = ConfigManager.getInstance().getDbRepoCap();
        Writer zip = null;
        Session session = ((DatabaseHandler) DatabaseManager.getInstance().getDatabase()).openSession();
        ScrollableResults scroll = null;
        // Holds domain@logger keys already sent, used only when host tracking is on.
        Set<String> hosts = Sets.newHashSet();
        try {
            String query = "SELECT r FROM RepositoryEntryVO r";
            // Connecting here ties this writer to the reader's end of the pipe.
            PipedOutputStream output = new PipedOutputStream(input);
            zip = new OutputStreamWriter(new GZIPOutputStream(output), "UTF-8");
            session.beginTransaction();
            if (cap > 0)
                scroll = session.createQuery(query, RepositoryEntryVO.class).setMaxResults(cap).scroll(ScrollMode.FORWARD_ONLY);
            else
                scroll = session.createQuery(query, RepositoryEntryVO.class).scroll(ScrollMode.FORWARD_ONLY);
            }
        catch (Exception e) {
            // On setup failure the signal is released so the waiting reader is not left blocked,
            // and whatever was opened is handed to closeResources; scroll and zip may still be
            // null here.
            service.logger.error("getRepositoryStream", e);
            firstEntrySignal.release();
            QueryUtils.closeResources(session, scroll, zip);
            return;
            }
        try {
            LogEventConverter converter = new LogEventConverter();
            while (scroll.next()) {
                RepositoryEntryVO entry = (RepositoryEntryVO) scroll.get();
                if (accessFilter != null && !accessFilter.accepts(entry))
                    continue;
                if (service.trackHosts) {
                    // With host tracking on, only the first entry for each domain@logger key is
                    // sent; entries that differ only by host are skipped.
                    String idx = entry.getDomainName() + "@" + entry.getLoggerName();
                    if (hosts.contains(idx))
                        continue;
                    hosts.add(idx);
                    }
                // Each entry is the converted object's string form followed by the platform line
                // separator, so the reader gets one entry per line.
                zip.write(String.format("%s%n", converter.repositoryEntryToDbObject(entry)));
                ++numSent;
                // The release comes once the first line has been handed to the writer; the gzip
                // layer may still hold it in its buffer.
                if (numSent == 1)
                    firstEntrySignal.release();
                }
            }
        catch (Throwable e) {
            service.logger.error(e.getMessage(), e);
            // Returning here still runs the finally block, so errors release the signal and close
            // resources as well.
            return;
            }
        finally {
            firstEntrySignal.release();
            QueryUtils.closeResources(session, scroll, zip);
            service.logger.info(String.format("served %d repo entries", numSent));
            }
        }
    }
