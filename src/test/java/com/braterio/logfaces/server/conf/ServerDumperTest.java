package com.braterio.logfaces.server.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.zip.ZipUtil;

/**
 * S27: the server dump and the configuration dump of a home, as the admin's tools page asks for
 * them, with the credentials left out.
 */
class ServerDumperTest {

	@TempDir
	static Path root;

	@BeforeAll
	static void home() throws Exception {
		Path home = root.resolve("home");
		System.setProperty("lfs.inst", Files.createDirectories(root.resolve("inst")).toString());
		EnvironmentPaths.init(home.toString());
		Path lfsXml = home.resolve("conf/lfs.xml");
		Files.writeString(lfsXml, Files.readString(lfsXml)
				.replace("emailAccount=\"\" emailPassword=\"\"", "emailAccount=\"ops@acme.example\" emailPassword=\"secret\"")
				.replace("<triggers/>", "<triggers><trigger name=\"t1\"/></triggers>"));
		Files.writeString(home.resolve("conf/environment.properties"),
				"com.braterio.logfaces.security.keyPass = secret\njavax.net.ssl.trustStorePassword = secret\n",
				StandardOpenOption.APPEND);
		Files.createDirectories(home.resolve("log"));
		Files.writeString(home.resolve("log/lfs_server.log"), "server log line\n");
		// the plugins folder the engine's plugin manager keeps
		Files.createDirectories(home.resolve("plugins/geo"));
		Files.writeString(home.resolve("plugins/geo/plugin.properties"), "name=geo\n");
		// a file the dump copies is missing: it is left out, the dump goes on
		Files.delete(home.resolve("conf/hub.properties"));
		ConfigManager.getInstance().load(EnvironmentPaths.getLfsXmlFile());
	}

	@Test
	void serverDumpHoldsLogsAndConfigurationWithoutCredentials() throws Exception {
		File zip = new ServerDumper().createServerDump();
		assertEquals(new File(EnvironmentPaths.getTempDir(), "lfs.dump.zip"), zip);
		for (String entry : new String[] { "lfs_server.log", "license.txt", "environment.properties", "lfs.xml",
				"patterns.properties", "log4j2.xml", "jobs.xml", "maintenance.sql" }) {
			assertTrue(ZipUtil.containsEntry(zip, entry), entry);
		}
		assertFalse(ZipUtil.containsEntry(zip, "hub.properties"));

		String lfsXml = new String(ZipUtil.unpackEntry(zip, "lfs.xml"), StandardCharsets.UTF_8);
		assertTrue(lfsXml.contains("emailAccount=\"\""));
		assertTrue(lfsXml.contains("emailPassword=\"\""));
		assertTrue(lfsXml.contains("<trigger name=\"t1\"/>"));
		Properties env = new Properties();
		env.load(new ByteArrayInputStream(ZipUtil.unpackEntry(zip, "environment.properties")));
		assertEquals("", env.getProperty("com.braterio.logfaces.security.keyPass"));
		assertEquals("", env.getProperty("javax.net.ssl.trustStorePassword"));
		assertEquals("sql", env.getProperty("com.braterio.logfaces.config.storage"));
		// the live configuration keeps its credentials
		assertEquals("secret", ConfigManager.getInstance().getEmailPassword());
	}

	@Test
	void exportWithoutCredentialsWhereEmailHasNoAccount() throws Exception {
		// a hand-written lfs.xml may give the email element a server and no account
		Element email = (Element) ConfigManager.getInstance().getDocument().getRootElement().selectSingleNode("email");
		Attribute account = email.attribute("emailAccount");
		email.remove(account);
		try {
			Path out = Files.createDirectories(root.resolve("export"));
			ConfigManager.getInstance().exportConfig(out.toFile(), false);
			String lfsXml = Files.readString(out.resolve("lfs.xml"));
			assertTrue(lfsXml.contains("emailPassword=\"\""), lfsXml);
			assertFalse(lfsXml.contains("ops@acme.example"));
		} finally {
			email.add(account);
		}
	}

	@Test
	void configDumpLeavesOutTriggersReportsAndPairs() throws Exception {
		File zip = new ServerDumper().createConfigDump();
		assertTrue(ZipUtil.containsEntry(zip, "conf/jobs.xml"));
		assertTrue(ZipUtil.containsEntry(zip, "plugins/geo/plugin.properties"));
		String lfsXml = new String(ZipUtil.unpackEntry(zip, "conf/lfs.xml"), StandardCharsets.UTF_8);
		assertFalse(lfsXml.contains("<triggers"));
		assertFalse(lfsXml.contains("<reports"));
		assertTrue(lfsXml.contains("<database"));
	}
}
