/*
 * Turns a string of log4j XML event elements into LogEvent objects. parse hands the fragment to
 * parseDocument, which wraps it in an eventSet header and footer so that several events form one
 * document. parse then walks the root's children, and parseEvent maps each element's attributes
 * and children onto a LoggingEventVO from EventFactory with the help of extractText and
 * addProperties. Each event is enriched before it is returned. When the whole document or a single
 * event fails to parse, the full fragment goes to the "MF" logger, a warning is logged and the
 * failure is reported to ErrorReporter. One DocumentBuilder is reused for every call.
 */
package com.braterio.logfaces.server.ingest;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.core.EventFactory;
import com.braterio.logfaces.server.core.FragmentParser;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.log4j.Log4jEntityResolver;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.util.ErrorCode;
import com.braterio.logfaces.server.util.ErrorReporter;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlLogParser implements FragmentParser {

    private DocumentBuilder builder;

    private EventFactory eventStore = EventFactory.getInstance();

    static Logger logger = LogManager.getLogger(XmlLogParser.class);

    private static Logger malformedLogger = LogManager.getLogger("MF");

    /**
     * The prefix declares the DOCTYPE and the log4j namespace prefix, so fragments that use
     * "log4j:" elements without their own declaration parse as children of one eventSet root.
     */
    private static final String EVENT_SET_START = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><!DOCTYPE log4j:eventSet SYSTEM \"log4j.dtd\"><log4j:eventSet version=\"1.2\" xmlns:log4j=\"http://jakarta.apache.org/log4j/\">";

    private static final String EVENT_SET_END = "</log4j:eventSet>";

    /**
     * If the builder cannot be created it stays null, every later parseDocument call then fails
     * inside its catch block, and parse returns an empty list.
     */
    public XmlLogParser() {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // The factory is left namespace-unaware, so elements keep qualified names such as
            // "log4j:message", which is what getElementsByTagName and the name checks in
            // parseEvent compare against.
            dbf.setValidating(false);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setXIncludeAware(false);
            builder = dbf.newDocumentBuilder();
            builder.setErrorHandler(new XmlErrorHandler(this));
            builder.setEntityResolver(new Log4jEntityResolver());
        } catch (ParserConfigurationException ex) {
            logger.error("Unable to get document builder", ex);
        }
    }

    @Override
    public List parse(String fragment) {
        List list = Lists.newArrayList();
        Document doc = parseDocument(fragment);
        // A null fragment, or one the builder rejects, yields an empty list instead of an
        // exception.
        if (doc == null) {
            return list;
        }
        NodeList root = doc.getElementsByTagName("log4j:eventSet");
        // The wrapper makes the eventSet the document root, so item(0) exists; its children
        // include whitespace text between events, which parseEvent turns into null and this loop
        // skips.
        NodeList nl = root.item(0).getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            // Each child gets its own try, so one malformed event is dropped and logged while the
            // other events in the fragment are still returned.
            try {
                LogEvent le = parseEvent(nl.item(i));
                if (le != null) {
                    eventStore.enrich(le);
                    list.add(le);
                }
            } catch (Exception e) {
                malformedLogger.error(String.format("malformed XML fragment (%s): %n%s", e.getMessage(), fragment));
                logger.warn("malformed XML fragment detected, check '/log/malformed.log' for details");
                ErrorReporter.getInstance().report(ErrorCode.NET_EVENT_PARSE_FAILED);
            }
        }
        return list;
    }

    // wraps the raw event fragments into a complete log4j eventSet document before parsing
    private Document parseDocument(String fragment) {
        if (fragment == null) {
            return null;
        }
        Document doc = null;
        try {
            StringBuffer sb = new StringBuffer(1024);
            sb.append(EVENT_SET_START);
            sb.append(fragment);
            sb.append(EVENT_SET_END);
            InputSource is = new InputSource(new StringReader(sb.toString()));
            // The system ID gives the document a base against which the DOCTYPE's relative
            // "log4j.dtd" reference is resolved before the entity resolver receives it.
            is.setSystemId("dummy://log4j.dtd");
            doc = builder.parse(is);
        } catch (Exception e) {
            malformedLogger.error(String.format("malformed XML fragment (%s): %n%s", e.getMessage(), fragment));
            logger.warn("malformed XML fragment detected, check '/log/malformed.log' for details");
            ErrorReporter.getInstance().report(ErrorCode.NET_EVENT_PARSE_FAILED);
        }
        return doc;
    }

    private LogEvent parseEvent(Node eventNode) {
        // Requires the logger, timestamp, level and thread attributes, and timestamp must parse as
        // a long. A missing or bad one throws, and parse drops the whole event.
        if (eventNode.getNodeType() != Node.ELEMENT_NODE) {
            return null;
        }
        LoggingEventVO evt = (LoggingEventVO) eventStore.createEvent();
        NamedNodeMap attrs = eventNode.getAttributes();
        evt.setLoggerName(attrs.getNamedItem("logger").getNodeValue());
        evt.setLoggerTimeStamp(Long.parseLong(attrs.getNamedItem("timestamp").getNodeValue()));
        evt.setLoggerLevel(LfsLevel.toLevel(attrs.getNamedItem("level").getNodeValue()).intLevel());
        evt.setThreadName(attrs.getNamedItem("thread").getNodeValue());
        NodeList children = eventNode.getChildNodes();
        int len = children.getLength();
        for (int i = 0; i < len; i++) {
            Node currentNode = children.item(i);
            String nodeName = currentNode.getNodeName();
            // Child names are matched ignoring case, and any child not listed here, including
            // whitespace text, is ignored.
            if (nodeName.equalsIgnoreCase("log4j:message")) {
                evt.setMessage(extractText(currentNode));
            } else if (nodeName.equalsIgnoreCase("log4j:NDC")) {
                evt.setNdc(extractText(currentNode));
            } else if (nodeName.equalsIgnoreCase("log4j:throwable")) {
                evt.setThrowableInfo(extractText(currentNode));
            } else if (nodeName.equalsIgnoreCase("log4j:properties") || nodeName.equalsIgnoreCase("log4j:MDC")) {
                addProperties(evt, currentNode);
            } else if (nodeName.equalsIgnoreCase("log4j:locationinfo")) {
                // Each location attribute is optional, and the line number is stored as the raw
                // attribute string rather than parsed to a number.
                NamedNodeMap locAttrs = currentNode.getAttributes();
                Node locNode = locAttrs.getNamedItem("class");
                if (locNode != null) {
                    evt.setLocClassName(locNode.getNodeValue());
                }
                locNode = locAttrs.getNamedItem("method");
                if (locNode != null) {
                    evt.setLocMethodName(locNode.getNodeValue());
                }
                locNode = locAttrs.getNamedItem("file");
                if (locNode != null) {
                    evt.setLocFileName(locNode.getNodeValue());
                }
                locNode = locAttrs.getNamedItem("line");
                if (locNode != null) {
                    evt.setLocLineNumber(locNode.getNodeValue());
                }
            }
        }
        return evt;
    }

    /**
     * Joins only the direct text and CDATA children, so a message written as "<![CDATA[a]]>b"
     * yields "ab", nested elements contribute nothing, and an empty element yields "".
     */
    private String extractText(Node parent) {
        StringBuffer buf = new StringBuffer();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                buf.append(node.getNodeValue());
            }
        }
        return buf.toString();
    }

    private void addProperties(LoggingEventVO evt, Node n) {
        NodeList children = n.getChildNodes();
        int len = children.getLength();
        for (int i = 0; i < len; i++) {
            // Only "log4j:data" children count; one without a name or value attribute throws,
            // which makes parse drop the whole event.
            if (children.item(i).getNodeName().equalsIgnoreCase("log4j:data")) {
                NamedNodeMap attrs = children.item(i).getAttributes();
                evt.setProperty(attrs.getNamedItem("name").getNodeValue(), attrs.getNamedItem("value").getNodeValue());
            }
        }
    }
}
