/*
 * Builds once, for the whole class, an installation folder, a server home with the project's conf
 * folder, and an update site folder that holds a gzipped tar pack and its XML index. It then
 * drives LfsInstaller through the check, the download and the install, which runs in a separate
 * JVM. All tests share these static folders, the site index and the installer from getInstance.
 * The second test rewrites the index and restores it in a finally block, so test order does not
 * change what the first test sees.
 */
package com.braterio.logfaces.server.updates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braterio.logfaces.server.LfsWrapper;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.core.ProgressMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * S26: an update pack served by an update site (a local folder, named by the setting
 * com.braterio.logfaces.url.updates in environment.properties) is checked, downloaded, and
 * installed by the installer JVM the service wrapper launches (LfsWrapper in update mode).
 */
class LfsInstallerTest {

	static final String PACK = "lfs-update-linux.tar.gz";

	@TempDir
	static Path root;
	/**
	 * inst is the installation named by lfs.inst, home is the server home given to
	 * EnvironmentPaths, and site is the update site folder.
	 */
	static Path inst, home, site;

	@BeforeAll
	static void siteAndInstallation() throws Exception {
		inst = Files.createDirectories(root.resolve("inst"));
		Files.createDirectories(inst.resolve("bin"));
		Files.createDirectories(inst.resolve("admin"));
		// This file is absent from the pack, so the later assertion that it is gone shows that the
		// install replaces the admin folder as a whole.
		Files.writeString(inst.resolve("admin/old.html"), "old");
		home = root.resolve("home");
		// The path is relative, so the tests must run with the project root as working directory.
		FileUtils.copyDirectory(new File("src/main/conf"), home.resolve("conf").toFile());
		site = Files.createDirectories(root.resolve("site"));

		File pack = site.resolve(PACK).toFile();
		// The installer/lfs-updates.conf entry carries the wrapper setting that makes the
		// relaunched JVM start with the update parameter.
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(pack)))) {
			add(tar, "admin/index.html", "new admin");
			add(tar, "lib/lfs-extra.txt", "new lib");
			add(tar, "installer/lfs-updates.conf", "wrapper.app.parameter.1=update\n");
		}
		// The real pack length is written as fileSize, so the download's size check passes.
		writeSite("5.5.0.0.010127", pack.length());

		// The leading newline keeps the setting on its own line even if the copied file lacks a
		// final newline; the value is the file URI of the index.
		Files.writeString(home.resolve("conf/environment.properties"),
				"\ncom.braterio.logfaces.url.updates = " + site.resolve("lfs-updates.xml").toUri() + "\n", StandardOpenOption.APPEND);
		System.setProperty("lfs.inst", inst.toString());
		EnvironmentPaths.init(home.toString());
		// the installer takes its folders from the installation it is made in
		Field instance = LfsInstaller.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Clearing the static field drops any installer built in this JVM before lfs.inst and the
		// home were set.
		instance.set(null, null);
	}

	@Test
	void updateIsCheckedDownloadedAndInstalled() throws Exception {
		LfsInstaller installer = LfsInstaller.getInstance();
		UpdateInfo info = installer.checkForUpdates();
		assertTrue(info.isAvailable());
		// The test expects the five-part version 5.5.0.0.010127 to shorten to 5.5.0.
		assertEquals("5.5.0", info.getVersion().toShortString());
		assertEquals(PACK, info.getFileName());
		// A one-element array lets the anonymous monitor add to a total that the test reads
		// afterwards.
		long[] worked = { 0 };
		installer.downloadUpdate(info, new ProgressMonitor() {
			public void worked(int units) {
				worked[0] += units;
			}

			public void subtask(String description) {
			}

			public void done() {
			}
		});
		// The reported units must add up to the index's fileSize, so one unit is one byte.
		assertEquals(info.getSize(), worked[0]);
		// The test expects the pack to be kept under inst/temp and unpacked under inst/update.
		assertTrue(Files.exists(inst.resolve("temp").resolve(PACK)));
		assertEquals("new admin", Files.readString(inst.resolve("update/admin/index.html")));

		// what launchInstaller leaves for the wrapper: its configuration includes the installer's
		Path wrapperConf = inst.resolve("bin/lfs.conf");
		// The include points at the unpacked installer conf; the assertions below expect the
		// install to remove it and add reload_configuration.
		Files.writeString(wrapperConf, "wrapper.java.mainclass=" + LfsWrapper.class.getName() + "\n#include "
				+ inst.resolve("update/installer/lfs-updates.conf") + "\n");
		// the JVM the wrapper relaunches runs LfsWrapper in update mode from bin/
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), LfsWrapper.class.getName(), "update", home.toString())
				.directory(inst.resolve("bin").toFile()).redirectErrorStream(true)
				.redirectOutput(root.resolve("installer.out").toFile()).start();
		// waitFor returns false only on timeout; the exit code is not checked, and the outcome is
		// judged by the files and the log, with the JVM's output kept in installer.out.
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));

		assertEquals("new admin", Files.readString(inst.resolve("admin/index.html")));
		assertFalse(Files.exists(inst.resolve("admin/old.html")));
		assertEquals("new lib", Files.readString(inst.resolve("lib/lfs-extra.txt")));
		assertFalse(Files.exists(inst.resolve("installer")));
		assertFalse(Files.exists(inst.resolve("update")));
		String conf = Files.readString(wrapperConf);
		assertFalse(conf.contains("lfs-updates.conf"));
		assertTrue(conf.contains("wrapper.restart.reload_configuration=TRUE"));
		assertTrue(Files.readString(home.resolve("log/lfs_server.log")).contains("update package is installed"));
	}

	@Test
	void noUpdateForThisVersionAndAShortDownloadFails() throws Exception {
		try {
			// An index offering 5.3.0.0.010126 must yield no update for the running version.
			writeSite("5.3.0.0.010126", site.resolve(PACK).toFile().length());
			assertFalse(LfsInstaller.getInstance().checkForUpdates().isAvailable());

			// fileSize is 10 bytes more than the file holds, so the download reads fewer bytes
			// than promised and must fail with a message naming the expected size.
			writeSite("5.5.0.0.010127", site.resolve(PACK).toFile().length() + 10);
			UpdateInfo info = LfsInstaller.getInstance().checkForUpdates();
			assertTrue(info.isAvailable());
			Exception e = assertThrows(Exception.class, () -> LfsInstaller.getInstance().downloadUpdate(info, null));
			assertTrue(e.getMessage().contains("expected " + info.getSize() + " bytes"));
		} finally {
			// Restores the correct index even when an assertion above fails.
			writeSite("5.5.0.0.010127", site.resolve(PACK).toFile().length());
		}
	}

	/** A zip pack (the Windows one) whose files lie in folders it has no entries for. */
	@Test
	void zipWithoutFolderEntriesIsExtracted() throws Exception {
		// Only a file entry is written, with no admin/ folder entry, so extraction has to create
		// the parent folder itself.
		File zip = root.resolve("lfs-update-windows.zip").toFile();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			z.putNextEntry(new ZipEntry("admin/index.html"));
			z.write("new admin".getBytes(StandardCharsets.UTF_8));
		}
		LfsInstaller.getInstance().extractArchive(zip, root.resolve("unzipped").toString());
		assertEquals("new admin", Files.readString(root.resolve("unzipped/admin/index.html")));
	}

	static void writeSite(String version, long size) throws Exception {
		// Both entries share the version through %1$s; the test expects the installer to pick the
		// linux entry, which has a fixed pack name, a real size and updatableVersionMax 5.4.9.0.
		Files.writeString(site.resolve("lfs-updates.xml"), String.format("<updates>"
				+ "<entry targetMediaFileId=\"lfs-update-windows\" newVersion=\"%1$s\" updatableVersionMin=\"5.0.0.0\" fileName=\"lfs-update-windows.zip\" fileSize=\"1\"/>"
				+ "<entry targetMediaFileId=\"lfs-update-linux\" newVersion=\"%1$s\" updatableVersionMin=\"5.0.0.0\" "
				+ "updatableVersionMax=\"5.4.9.0\" fileName=\"%2$s\" fileSize=\"%3$d\"/></updates>", version, PACK, size));
	}

	static void add(TarArchiveOutputStream tar, String name, String text) throws Exception {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		TarArchiveEntry e = new TarArchiveEntry(name);
		// The size must be set before putArchiveEntry because the tar header records it;
		// commons-compress throws if more bytes are written than the header states.
		e.setSize(bytes.length);
		tar.putArchiveEntry(e);
		tar.write(bytes);
		// Closing the entry pads its data to a full tar record before the next header.
		tar.closeArchiveEntry();
	}
}
