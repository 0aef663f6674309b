package com.braterio.logfaces.server.pivot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.DestinationPlugin;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.core.LfsEvent;
import com.braterio.logfaces.server.ingest2.PivotChain;
import com.braterio.logfaces.server.ingest2.PivotPlugin;
import com.braterio.logfaces.server.util.EventBus;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Behind the licence check, as the engine starts them: a Groovy plugin in plugins/&lt;id&gt; is
 * loaded and listed, masks and drops events in the pivot chain configured to use it, receives a
 * trigger's events as a destination, and is removed with its directory and its chain entries.
 */
class PluginManagerTest {

	static final String PLUGIN = """
		import com.braterio.logfaces.server.core.LogFacesPlugin
		class MaskPlugin implements LogFacesPlugin {
			String getName() { 'mask' }
			List getArgs() { ['word', 'drop', 'out'] }
			Object validate(Map ctx) { true }
			Object handleEvents(List events, Map ctx) {
				String word = ctx?.word ?: 'secret'
				boolean keep = true
				events.each { e ->
					if (ctx?.out) new File(ctx.out) << e.message + '\\n'
					else if (ctx?.drop && e.message.contains(ctx.drop)) keep = false
					else e.message = e.message.replace(word, '***')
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

	static void addNode(Element pivot, String... args) {
		Element node = pivot.addElement("plugin").addAttribute("pid", "1").addAttribute("enabled", "true");
		for (int i = 0; i < args.length; i += 2) {
			node.addElement("arg").addAttribute("name", args[i]).addAttribute("value", args[i + 1]);
		}
	}

	@Test
	void groovyPluginFiltersEventsServesAsDestinationAndIsRemoved() throws Exception {
		System.setProperty("lfs.inst", dir.resolve("inst").toString());
		Files.createDirectories(dir.resolve("inst/temp"));
		EnvironmentPaths.init(dir.resolve("home").toString());
		ConfigManager.getInstance().load(EnvironmentPaths.getLfsXmlFile());

		Path plugins = Path.of(EnvironmentPaths.getPluginsDir());
		Files.createDirectories(plugins.resolve("1"));
		Files.writeString(plugins.resolve("1/MaskPlugin.groovy"), PLUGIN);
		Files.createDirectories(plugins.resolve("misc"));	// not a plugin id: skipped

		PluginManager pm = PluginManager.getInstance();
		pm.initialize(plugins.toString());
		assertEquals(1, pm.getPlugins().size());
		assertEquals("mask", pm.findById(1).getName());
		assertEquals(List.of("word", "drop", "out"), pm.findById(1).getArgs());

		// pivot chain: the plugin's node masks one word and drops events with another
		Element pivot = (Element) ConfigManager.getInstance().getDocument().getRootElement().selectSingleNode("pivot");
		addNode(pivot, "word", "secret", "drop", "noise");
		addNode(pivot, "drop", "junk");	// a second entry on the same plugin
		PivotChain chain = PivotChain.getInstance();
		chain.restart();
		LoggingEventVO e = event("password secret here");
		assertTrue(chain.handle(e));
		assertEquals("password *** here", e.getMessage());
		assertFalse(chain.handle(event("some noise")));
		assertFalse(chain.handle(event("some junk")));
		assertTrue(chain.handle(event("a real problem")));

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

		// installed again under the same name: it takes the old place, and its new folder goes
		Path again = dir.resolve("MaskPlugin.groovy");
		Files.writeString(again, PLUGIN);
		pm.installFiles(List.of(again.toFile()));
		assertEquals(1, pm.getPlugins().size());
		assertEquals("mask", pm.findById(1).getName());
		assertFalse(plugins.resolve("2").toFile().exists());

		// removed as the admin removes it: gone from the list, the disk and the chain
		assertNotNull(pm.remove(1));
		EventBus.getInstance().post(LfsEvent.pluginRemoved(1));
		assertTrue(pm.getPlugins().isEmpty());
		assertFalse(plugins.resolve("1").toFile().exists());
		assertFalse(dst.isValid());
		for (int i = 0; i < 50 && chain.getPlugins().stream().anyMatch(n -> n instanceof PivotPlugin); i++) {
			Thread.sleep(100);
		}
		assertFalse(chain.getPlugins().stream().anyMatch(n -> n instanceof PivotPlugin), chain.getPlugins().toString());
		assertTrue(chain.handle(event("some noise")));
		chain.stop();
		pm.terminate();
	}
}
