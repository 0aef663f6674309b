/*
 * Orders GELF chunks by ascending sequence number, so GelfMessageBuffer can check and join them in
 * order.
 */
package com.braterio.logfaces.server.ingest;

import java.util.Comparator;

class ChunkOrderComparator implements Comparator {

    final GelfMessageBuffer buffer;

    ChunkOrderComparator(GelfMessageBuffer gelfMessageBuffer) {
        buffer = gelfMessageBuffer;
    }

    public int compareChunks(GelfChunk o1, GelfChunk o2) {
        // Difference of two byte values: sequences 2 and 5 give -3, so chunk 2 sorts first.
        return o1.getSequence() - o2.getSequence();
    }

    @Override
    public int compare(Object x0, Object x1) {
        return compareChunks((GelfChunk) x0, (GelfChunk) x1);
    }
}
