/*
 * Collects the chunks of one GELF message, keeps them sorted by sequence, reports when the set is
 * whole, and joins their payloads, unzipping gzip data under a size cap. The first chunk's count
 * sets how many chunks are expected, and count 0 marks a message sent in one datagram.
 */
package com.braterio.logfaces.server.ingest;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.util.MiscUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;

public class GelfMessageBuffer {

    private long firstSeen;
    private long messageId;
    /**
     * Taken from the first chunk only; counts in later chunks are not compared with it.
     */
    private long expectedCount;
    private List chunks = Lists.newArrayList();

    public GelfMessageBuffer(GelfChunk chunk) {
        firstSeen = System.currentTimeMillis();
        messageId = chunk.getMessageId();
        expectedCount = chunk.getCount();
        chunks.add(chunk);
    }

    public boolean addChunk(GelfChunk chunk) {
        // A message can hold at most 128 chunks.
        if (chunks.size() == 128) {
            return false;
        }
        if (chunks.isEmpty()) {
            // reset delay
            firstSeen = System.currentTimeMillis();
        } else {
            // discard late arrivals
            if (firstSeen < System.currentTimeMillis() - 10000) {
                // A chunk that arrives more than 10000 ms after firstSeen is refused.
                return false;
            }
        }
        chunks.add(chunk);
        if (chunks.size() > 1) {
            // Sorted on each add, so isComplete and assemble see sequence order.
            chunks.sort(new ChunkOrderComparator(this));
        }
        return true;
    }

    /**
     * @return true if all chunks received
     */
    public boolean isComplete() {
        if (chunks.isEmpty()) {
            return false;
        }
        if (expectedCount == 0) {
            // single chunk message
            return true;
        }
        // Count 3 with sequences 0,1,2 is complete; 0,1,1 has the right size but fails at index 2.
        if (expectedCount != chunks.size()) {
            return false;
        }
        for (int i = 0; i < chunks.size(); i++) {
            GelfChunk chunk = (GelfChunk) chunks.get(i);
            if (chunk.getSequence() != i) {
                return false;
            }
        }
        return true;
    }

    @SneakyThrows
    public InputStream assemble() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (Iterator iter = chunks.iterator(); iter.hasNext(); ) {
            GelfChunk chunk = (GelfChunk) iter.next();
            baos.write(chunk.getPayload());
        }
        byte[] payload = baos.toByteArray();
        // Gzip is detected on the joined bytes, so the whole message is checked, not each chunk.
        if (MiscUtils.isGzip(payload)) {
            // decompress
            try (GZIPInputStream gzipIn = new GZIPInputStream(new ByteArrayInputStream(payload))) {
                ByteArrayOutputStream gzipOut = new ByteArrayOutputStream();
                long maxBytes = maxDecompressedBytes();
                // Copies at most maxBytes + 1 bytes; getting more than maxBytes proves the limit
                // is exceeded without inflating the rest.
                if (IOUtils.copyLarge(gzipIn, gzipOut, 0, maxBytes + 1) > maxBytes) {
                    throw new Exception("decompressed GELF message exceeds maximum size");
                }
                // the gzip stream is closed once the copy() is done
                return new ByteArrayInputStream(gzipOut.toByteArray());
            }
        }
        return new ByteArrayInputStream(payload);
    }

    private static long maxDecompressedBytes() {
        // Cap is maxSize characters times the charset's worst-case bytes per char: 262144 with
        // UTF-8 (3.0) gives 786432.
        float bytesPerChar = Charset.defaultCharset().newEncoder().maxBytesPerChar();
        return (long) Math.ceil((double) DelimitedStreamHandler.maxSize * bytesPerChar);
    }

    public long getMessageId() {
        return messageId;
    }

    public int getChunkCount() {
        return chunks.size();
    }

    public long getFirstSeen() {
        return firstSeen;
    }
}
