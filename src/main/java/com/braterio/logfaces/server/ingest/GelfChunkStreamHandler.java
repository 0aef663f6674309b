/*
 * Takes one datagram per parse call, rebuilds chunked GELF messages keyed by message id in
 * pending, and hands each finished message to the JSON object framing with a lenient GELF parser.
 * The first chunk seen for an id creates its buffer. Later chunks are added, and a buffer that
 * rejects a chunk is dropped with all it holds. Buffers older than ten seconds are evicted at the
 * start of each call.
 */
package com.braterio.logfaces.server.ingest;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.braterio.logfaces.server.core.EventSink;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reassembles chunked GELF datagrams into JSON messages
 */
public class GelfChunkStreamHandler extends JsonObjectStreamHandler {

    private static final Logger log = LogManager.getLogger(GelfChunkStreamHandler.class);

    /**
     * Keyed by the boxed long message id; datagrams without a header all share id 0.
     */
    private Map pending = Maps.newHashMap();

    public GelfChunkStreamHandler() {
        super(new LenientJsonFragmentParser());
    }

    @Override
    public void parse(InputStream in, EventSink eventSink) {
        if (!pending.isEmpty()) {
            evictStale();
        }
        try {
            // encapsulate per-packet chunks
            GelfChunk chunk = GelfChunk.parse(in);
            
            // match message chunk or create buffer
            GelfMessageBuffer buffer = (GelfMessageBuffer) pending.get(chunk.getMessageId());
            if (buffer == null) {
                buffer = new GelfMessageBuffer(chunk);
            }
            // enrol chunk in the correct buffer
            else if (!buffer.addChunk(chunk)) {
                log.warn("discarded GELF datagram chunk as invalid");
                // One rejected chunk discards the whole partial message.
                pending.remove(buffer.getMessageId());
                return;
            }
            if (buffer.isComplete()) {
                pending.remove(buffer.getMessageId());
                // hand over assembled JSON message to superclass
                super.parse(buffer.assemble(), eventSink);
            } else {
                pending.put(buffer.getMessageId(), buffer);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    private void evictStale() {
        for (Iterator it = Lists.newArrayList(pending.keySet()).iterator(); it.hasNext();) {
            Long messageId = (Long) it.next();
            // Age is counted from firstSeen; 10000 ms matches the late-arrival cut-off in
            // addChunk.
            if (((GelfMessageBuffer) pending.get(messageId)).getFirstSeen() < System.currentTimeMillis() - 10000) {
                pending.remove(messageId);
            }
        }
    }

}
