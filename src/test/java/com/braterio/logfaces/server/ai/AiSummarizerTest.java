/*
 * Lays out a temporary install and home, loads the config and starts access control. It then
 * starts a local HTTP server from AiProviderStandIn on port 18681. A prompt and a CUSTOM provider
 * are saved and checked on disk. Summaries are asked for before and after ai.start(), and once
 * more after that server is stopped, to show the cached answer.
 */
package com.braterio.logfaces.server.ai;

import static org.junit.jupiter.api.Assertions.*;

import com.braterio.logfaces.server.access.AccessControl;
import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.stubs.AiProviderStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A prompt and a provider are saved, and a summary of events comes back from the provider
 * stand-in, built from those events' text.
 */
class AiSummarizerTest {

	@TempDir
	static Path home;

	/**
	 * Builds an event with a fixed host, domain and logger, so only level and message vary between
	 * events.
	 */
	static LoggingEventVO event(int level, String message) {
		LoggingEventVO e = new LoggingEventVO();
		e.setLoggerLevel(level);
		e.setMessage(message);
		e.setHostName("web1");
		e.setDomainName("shop");
		e.setLoggerName("com.shop.Orders");
		e.setLoggerTimeStamp(System.currentTimeMillis());
		return e;
	}

	@Test
	void summaryOfEventsComesBackFromProvider() throws Exception {
		System.setProperty("lfs.inst", home.resolve("inst").toString());
		Files.createDirectories(home.resolve("inst/temp"));
		EnvironmentPaths.init(home.resolve("home").toString());
		ConfigManager.getInstance().load(EnvironmentPaths.getLfsXmlFile());
		AccessControl.getInstance().start();

		HttpServer provider = AiProviderStandIn.start(18681);
		AiSummarizer ai = AiSummarizer.getInstance();
		try {
			AiPrompt prompt = new AiPrompt();
			prompt.setName("triage");
			prompt.setBody("Triage of the events\nList what failed.");
			// Sets the prompt's payload limit used when summarizing.
			prompt.setMaxPayload(16);
			ai.savePrompt(prompt);
			assertTrue(new File(EnvironmentPaths.getAiPromptsDir(), prompt.getId() + ".xml").exists());

			AiProvider p = new AiProvider(AiProviderType.CUSTOM);
			p.getConfig().setProperty("url", "http://127.0.0.1:18681/v1/chat/completions");
			p.getConfig().setProperty("model", "stand-in");
			p.getConfig().setProperty("apiKey", "key-123");
			ai.setProvider(p);
			ConfigManager.getInstance().save2();
			String xml = Files.readString(Path.of(EnvironmentPaths.getLfsXmlFile()));
			assertTrue(xml.contains("<provider type=\"CUSTOM\">"), xml);
			// The API key must not appear as plain text in lfs.xml.
			assertFalse(xml.contains("key-123"), "apiKey is stored encrypted");

			// no provider running yet
			assertThrows(Exception.class, () -> ai.summarizeEvents("triage", List.of(event(40000, "x")), false));
			ai.start();

			// Two identical messages are expected back as one line counted "(2x)".
			List<LoggingEventVO> events = List.of(event(40000, "disk full on /var"), event(40000, "disk full on /var"),
				event(20000, "order 17 shipped"));
			// With true, a cached summary may answer; the calls below show that false needs the
			// provider.
			String summary = ai.summarizeEvents("triage", events, true);
			assertTrue(summary.startsWith("**Triage of the events**"), summary);
			assertTrue(summary.contains("3 lines"), summary);
			assertTrue(summary.contains("- disk full on /var (2x)"), summary);
			assertTrue(summary.contains("- order 17 shipped (1x)"), summary);

			// asked again: from the cache, the provider is not needed
			provider.stop(0);
			assertEquals(summary, ai.summarizeEvents("triage", events, true));
			assertThrows(Exception.class, () -> ai.summarizeEvents("triage", events, false));
			// An unknown prompt name fails even when the cache is allowed.
			assertThrows(Exception.class, () -> ai.summarizeEvents("no such prompt", events, true));
		} finally {
			// Stopped again in finally, so the server is closed even when an assertion fails;
			// stop(0) closes it without waiting.
			provider.stop(0);
			ai.stop();
		}
	}
}
