/*
 * Serves the log4j.dtd bundled on the class path to a SAX parser. It reads the file once into a
 * static in-memory stream that every instance reuses, and returns null for any other entity so the
 * parser resolves it.
 */
package com.braterio.logfaces.server.log4j;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class Log4jDtdResolver implements EntityResolver {

  public Log4jDtdResolver() {
  }

  static ByteArrayInputStream dtdCache = null;

  public InputSource resolveEntity(String publicId, String systemId) {

    // systemId must not be null here, since endsWith is called on it.
    if (!systemId.endsWith("log4j.dtd")) {
      return null;
    }

    if (dtdCache != null) {
      // rewind the cached stream, a previous parse has consumed it
      dtdCache.reset();
      return new InputSource(dtdCache);
    }

    final String path = "/org/apache/log4j/xml/log4j.dtd";
    InputStream in = this.getClass().getResourceAsStream(path);
    if (in != null) {
      try {
        // The whole resource is copied into bytes so the cached stream can be rewound with reset,
        // which returns to position 0 because no mark is set.
        dtdCache = new ByteArrayInputStream(IOUtils.toByteArray(in));
        return new InputSource(dtdCache);
      } catch (Exception e) {
        LogManager.getLogger(Log4jDtdResolver.class).error("Could not read [log4j.dtd].", e);
        return null;
      } finally {
        IOUtils.closeQuietly(in);
      }
    }
    // Reached when the resource is missing. Returning null leaves resolution
    // to the parser.
    Logger logger = LogManager.getLogger(Log4jDtdResolver.class);
    logger.error("Could not find [log4j.dtd]. Used [{}] class loader in the search.",
            this.getClass().getClassLoader());

    return null;
  }
}
