/*
 * Wraps one received datagram as a GELF chunk. parse reads the whole stream; if it opens with the
 * two marker bytes, the message id, sequence and count are read from the header and the rest
 * becomes the payload. Otherwise the entire datagram is the payload, and id, sequence and count
 * stay 0.
 */
package com.braterio.logfaces.server.ingest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;

/**
 * A single GELF datagram chunk
 */
public class GelfChunk {

    /**
     * Marker bytes that open a chunked datagram.
     */
    private final static byte[] magic = { 0x1e, 0x0f };

    private long messageId;
    private byte sequence;
    private byte count;
    private byte[] payload;

    @SneakyThrows
    public static GelfChunk parse(InputStream in) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int copied = IOUtils.copy(in, baos);
        if (copied <= 0) {
            // An empty datagram throws; @SneakyThrows lets this checked Exception escape.
            throw new Exception("empty stream");
        }
        GelfChunk chunk = new GelfChunk();
        ByteBuffer bb = ByteBuffer.wrap(baos.toByteArray());
        bb.mark();
        // Header is 12 bytes, read big-endian as ByteBuffer does by default: 2 marker bytes, an
        // 8-byte id, then 1 byte each for sequence and count.
        if (bb.get() == magic[0] && (bb.get() == magic[1])) {
            chunk.messageId = bb.getLong();
            chunk.sequence = bb.get();
            chunk.count = bb.get();
        } else {
            // single chunk message without header
            bb.reset();
        }
        // Copies from the current position to the limit: from byte 12 after a header, from byte 0
        // after reset.
        chunk.payload = Arrays.copyOfRange(bb.array(), bb.position(), bb.limit());
        return chunk;
    }

    public long getMessageId() {
        return messageId;
    }

    public byte getSequence() {
        return sequence;
    }

    public byte getCount() {
        return count;
    }

    public byte[] getPayload() {
        return payload;
    }

    public InputStream payloadStream() {
        return new ByteArrayInputStream(payload);
    }
}
