package com.braterio.logfaces.server.ingest;

public class Log4jEventReader extends DelimitedStreamHandler {

    private static final String EVENT_START_TAG = "<log4j:event";

    private static final String EVENT_END_TAG = "</log4j:event>";

    public Log4jEventReader() {
        super(new XmlLogParser(), EVENT_END_TAG);
    }

    // returns the first event start and the last event end in the buffer, or -1s if no complete frame
    @Override
    protected int[] findFrame(String buf, int start) {
        int p = buf.indexOf(EVENT_START_TAG, start);
        int q = buf.lastIndexOf(EVENT_END_TAG);
        if (p < 0 || p > q) {
            return new int[] { -1, -1 };
        }
        return new int[] { p, q };
    }
}
