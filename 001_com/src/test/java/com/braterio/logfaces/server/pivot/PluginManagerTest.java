package com.braterio.logfaces.server.pivot;

import static org.junit.jupiter.api.Assertions.*;

import com.braterio.logfaces.server.conf.DestinationPlugin;
import com.braterio.logfaces.server.ingest2.PivotChain;
import com.braterio.logfaces.server.ingest2.PivotPlugin;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A Groovy plugin in plugins/&lt;id&gt; is loaded, listed, masks or drops events in the pivot
 * chain, receives a trigger's events as a destination, and is removed with its directory.
 */
class PluginManagerTest {

	static final String PLUGIN = """
		import com.braterio.logfaces.server.core.LogFacesPlugin
		class MaskPlugin implements LogFacesPlugin {
			String getName() { 'mask' }
			List getArgs() { ['word', 'mode', 'out'] }
			Object validate(Map ctx) { true }
			Object handleEvents(List events, Map ctx) {
				String word = ctx?.word ?: 'secret'
				boolean keep = true
				events.each { e ->
					if (ctx?.out) new File(ctx.out) << e.message + '\\n'
					else if (e.message.contains(word)) {
						if (ctx?.mode == 'drop') keep = false
						else e.message = e.message.replace(word, '***')
					}
				}
				keep
			}
		}
		""";

	@TempDir
	Path dir;

	static LoggingEventVO event(String message) {
		LoggingEventVO e = new LoggingEventVO();
		e.setMessage(message);
		e.setHostName("h1");
		return e;
	}

	@Test
	void groovyPluginFiltersEventsServesAsDestinationAndIsRemoved() throws Exception {
		Path plugins = dir.resolve("plugins");
		Files.createDirectories(plugins.resolve("1"));
		Files.writeString(plugins.resolve("1/MaskPlugin.groovy"), PLUGIN);
		Files.createDirectories(plugins.resolve("misc"));	// not a plugin id: skipped

		PluginManager pm = PluginManager.getInstance();
		pm.initialize(plugins.toString());
		assertEquals(1, pm.getPlugins().size());
		assertEquals("mask", pm.findById(1).getName());
		assertEquals(List.of("word", "mode", "out"), pm.findById(1).getArgs());

		// pivot chain: masks, then drops
		PivotPlugin mask = new PivotPlugin(PivotChain.getInstance(), 1, Map.of("word", "secret"));
		mask.setEnabled(true);
		LoggingEventVO e = event("password secret here");
		assertTrue(mask.handle(e));
		assertEquals("password *** here", e.getMessage());
		PivotPlugin drop = new PivotPlugin(PivotChain.getInstance(), 1, Map.of("word", "noise", "mode", "drop"));
		drop.setEnabled(true);
		assertFalse(drop.handle(event("some noise")));
		assertTrue(drop.handle(event("a real problem")));

		// trigger destination
		File out = dir.resolve("out.txt").toFile();
		DestinationPlugin dst = new DestinationPlugin();
		dst.setPid(1);
		dst.setArgs(Map.of("out", out.getPath()));
		assertTrue(dst.isValid());
		dst.send("body", "subject", List.of(event("disk full"), event("disk still full")), null);
		assertEquals("disk full\ndisk still full\n", Files.readString(out.toPath()));

		// a script that is no plugin is refused and leaves nothing behind
		Path bad = dir.resolve("Bad.groovy");
		Files.writeString(bad, "class Bad { }");
		assertThrows(IllegalStateException.class, () -> pm.installFiles(List.of(bad.toFile())));
		assertEquals(1, pm.getPlugins().size());
		assertFalse(plugins.resolve("2").toFile().exists());

		// removed: gone from the list, its directory deleted, the destination no longer valid
		assertNotNull(pm.remove(1));
		assertTrue(pm.getPlugins().isEmpty());
		assertFalse(plugins.resolve("1").toFile().exists());
		assertFalse(dst.isValid());
		pm.terminate();
	}
}
