/*
 * Reports every SAX problem the XML parser raises, whether a warning, a recoverable error or a
 * fatal error, as a warning on XmlLogParser's logger with its line and column. None of the methods
 * rethrows.
 */
package com.braterio.logfaces.server.ingest;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

public class XmlErrorHandler implements ErrorHandler {

    final XmlLogParser parser;

    public XmlErrorHandler(XmlLogParser xmlLogParser) {
        parser = xmlLogParser;
    }

    @Override
    public void error(SAXParseException spe) {
        logParseProblem("Continuable parsing error ", spe);
    }

    @Override
    public void fatalError(SAXParseException spe) {
        logParseProblem("Fatal parsing error ", spe);
    }

    @Override
    public void warning(SAXParseException spe) {
        logParseProblem("Parsing warning ", spe);
    }

    private void logParseProblem(String prefix, SAXParseException spe) {
        XmlLogParser.logger.warn(prefix + spe.getLineNumber() + " and column " + spe.getColumnNumber(), spe);
    }
}
