/*
 * Supplies log4j.dtd from the classpath whenever a system identifier ends with that name, instead
 * of fetching it. Other entities get null, so the parser resolves them its own way. A missing
 * resource is logged with the class loader searched.
 */
package com.braterio.logfaces.server.log4j;

import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class Log4jEntityResolver implements EntityResolver {

	public InputSource resolveEntity (String publicId, String systemId) {
      
		if (systemId.endsWith("log4j.dtd")) {
			InputStream in = getClass().getResourceAsStream("/org/apache/log4j/xml/log4j.dtd");
			if (in != null){
				return new InputSource(in);
			}else {
				Logger logger = LogManager.getLogger(Log4jEntityResolver.class);
				logger.error("Could not find [log4j.dtd]. Used [{}] class loader in the search.", getClass().getClassLoader());
			}
		}
		return null;
	}
}
