package com.braterio.logfaces.server.ingest2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.File;
import java.nio.file.Path;

import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server's own log events: logging set up from the conf's log4j2.xml finds the LFS appender,
 * which hands what the server logs to the router as events of the application "lfs".
 */
class InternalLogTest {

	@TempDir
	Path home;

	@Test
	void serverLogEventsReachTheRouter() throws Exception {
		Inflow inflow = new Inflow(home);
		LoggerContext logging = new LoggerContext("server", null, new File("src/main/conf/log4j2.xml").toURI());
		try {
			logging.start();
			logging.getLogger("com.braterio.logfaces.server.Sample").warn("disk almost full");
			LoggingEventVO e = Inflow.find(inflow.await(1), "disk almost full");
			assertEquals("lfs", e.getDomainName());
			assertEquals("com.braterio.logfaces.server.Sample", e.getLoggerName());
		} finally {
			logging.stop();
			inflow.close();
		}
	}
}
