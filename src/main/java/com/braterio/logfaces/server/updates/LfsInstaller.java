/*
 * Fetches update metadata, downloads the named update archive and extracts it into the update
 * directory, then either installs it in this process or hands control to an installer through the
 * wrapper configuration. launchInstaller appends an #include for the extracted installer config to
 * the wrapper config and restarts the JVM. installUpdates copies the extracted top-level folders
 * over the install directory and calls relaunchServer, which removes lines naming that config and
 * restarts again. These restarts take effect as config changes only when the wrapper reloads its
 * configuration, which the constructor adds when it is not set. main runs check, download and
 * install in a single pass.
 */
package com.braterio.logfaces.server.updates;

import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.core.ProgressMonitor;
import com.braterio.logfaces.server.util.Revision;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.SneakyThrows;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.tanukisoftware.wrapper.WrapperManager;

//The tool is used to download update packages, download latest version and run its installers

public class LfsInstaller {
  /**
   * System property that replaces the default metadata URL; the archive URL is built from its
   * folder, so both files must sit side by side.
   */
  private static final String URL_UPDATES = "com.braterio.logfaces.url.updates";
  private static final String DEFAULT_UPDATES_URL = "https://downloads.example/lfs-updates.xml";
  private static final String WRAPPER_RESTART_RELOAD_CONFIGURATION = "wrapper.restart.reload_configuration";
  private static final String WRAPPER_WORKING_DIR = "wrapper.working.dir";
  private static final String wrapperConfName = "lfs.conf";
  private static final String lfsUpdateConfName = "lfs-updates.conf";
  private static final String installerFolder = "installer";

  /**
   * Created lazily by getInstance; main builds its own instance instead.
   */
  private static LfsInstaller instance;
  private File homeDir;
  private File updateDir;
  private Logger logger = LogManager.getLogger(getClass());

  public static LfsInstaller getInstance() {
    if (instance == null) {
      instance = new LfsInstaller();
    }
    return instance;
  }

  private LfsInstaller() {
    // Runs before the directories are read, so the reload setting is written even if later steps
    // fail.
    ensureConfigReload();

    homeDir = new File(EnvironmentPaths.getInstallDir());
    updateDir = new File(EnvironmentPaths.getUpdateDir());
  }

  @SneakyThrows
  public UpdateInfo checkForUpdates() {
    try {
      logger.info("getting update info");
      URL url = new URL(System.getProperty(URL_UPDATES, DEFAULT_UPDATES_URL));
      String xml = new Downloader().fetchText(url);

      UpdateInfo updateInfo = UpdateInfo.parse(xml);
      logger.info("update available: {}", updateInfo);
      return updateInfo;
    } catch (Exception e) {
      logger.error("check update failed", e);
      throw e;
    }
  }

  @SneakyThrows
  public File downloadUpdate(UpdateInfo updateInfo, ProgressMonitor monitor) {
    try {
      String updateUrl = System.getProperty(URL_UPDATES, DEFAULT_UPDATES_URL);
      // Everything before the last slash is kept: for a metadata URL ending in a/b/list.xml with
      // file name pack.zip, the archive URL ends in a/b/pack.zip.
      String baseUrl = updateUrl.substring(0, updateUrl.lastIndexOf("/"));
      URL url = new URL(String.format("%s/%s", baseUrl, updateInfo.getFileName()));
      File updateFile = new File(EnvironmentPaths.getUpdateFile(updateInfo.getFileName()));

      // Any earlier copy at this path is removed before the download starts.
      updateFile.delete();

      new Downloader().download(url, updateFile, updateInfo.getSize(), monitor);
      if (monitor != null) monitor.done();

      // Prepare a subfolder for the update only
      FileUtils.deleteQuietly(updateDir);
      updateDir.mkdir();

      extractArchive(updateFile, updateDir.getCanonicalPath());

      return updateFile;
    } catch (Exception e) {
      logger.error("download update failed", e);
      throw e;
    }
  }

  @SneakyThrows
  public void launchInstaller() {
    logger.info("preparing wrapper for installer launch");

    File wrapperCfg = getWrapperConfigFile();
    File installerCfg = getInstallerConfigFile();

    logger.info("updating {} to use {}", wrapperCfg.getCanonicalPath(), installerCfg.getCanonicalPath());

    // Opened in append mode; the leading %n keeps the #include on its own line rather than joined
    // to the last existing line.
    BufferedWriter writer = new BufferedWriter(new FileWriter(wrapperCfg, true));
    writer.append(String.format("%n#include %s", installerCfg.getCanonicalPath()));
    writer.flush();
    writer.close();

    logger.info("restarting wrapper JVM");
    // Asks the wrapper to restart the JVM and returns to the caller instead of blocking.
    WrapperManager.restartAndReturn();
  }

  // Removes the installer #include from the wrapper config and restarts the JVM,
  // so the server is launched again instead of the installer.
  public void relaunchServer() {
    try {
      logger.info("preparing wrapper for logFaces server launch");

      File workingDir = getWorkingDir();
      File wrapperCfg = getWrapperConfigFile();
      // The config is copied to a temp file in the working directory so it can be read while the
      // original is rewritten.
      File tmpLfsConf = new File(String.format("%s%slfs.temp", workingDir.getCanonicalPath(), File.separator));
      FileUtils.copyFile(wrapperCfg, tmpLfsConf);

      BufferedReader reader = new BufferedReader(new FileReader(tmpLfsConf));
      // Opened without append, which truncates the wrapper config before the filtered lines are
      // written back.
      BufferedWriter writer = new BufferedWriter(new FileWriter(wrapperCfg, false));
      String line = null;
      String eol = System.getProperty("line.separator");

      while ((line = reader.readLine()) != null) {
        // Every line that names lfs-updates.conf is dropped, which removes the #include added by
        // launchInstaller.
        if (!line.contains(lfsUpdateConfName)) { // skipping installer config
          writer.write(line);
          writer.write(eol);
        }
      }
      reader.close();

      writer.flush();
      writer.close();
      tmpLfsConf.delete();
    } catch (Throwable e) {
      // Failures are only logged; the JVM is restarted either way.
      logger.fatal(e.getMessage(), e);
    }

    logger.info("restarting JVM...");
    WrapperManager.restartAndReturn();
  }


  public void installUpdates() {
    logger.info("installing updates using installer revision: {}", Revision.getRevision().toString());

    try {
      // extract package only if necessary
      if (!updateDir.exists()) {
        File updateFile = new File(EnvironmentPaths.getUpdateFile(null));
        if (!updateFile.exists()) {
          throw new Exception("update pack is not found in " + updateFile);
        }
        updateDir.mkdir();
        extractArchive(updateFile, updateDir.getCanonicalPath());
      }

      // Each top-level folder replaces the folder of the same name under the home directory, which
      // is deleted first: update/lib becomes home/lib, while update/installer is skipped because
      // its name contains install.
      for (File source : updateDir.listFiles(File::isDirectory)) {
        if (!source.getName().contains("install")) {
          File target = new File(String.format("%s%s%s", homeDir.getCanonicalPath(), File.separator, source.getName()));
          FileUtils.deleteQuietly(target);
          FileUtils.copyDirectory(source, target);
          logger.info("updated {}", target.getCanonicalPath());
        }
      }
      logger.info("update package is installed successully");
      // Reached only when every copy succeeded; after a failure the extracted directory is left in
      // place and is reused by the next run.
      FileUtils.deleteQuietly(updateDir);
    } catch (Throwable e) {
      logger.fatal("install failed", e);
    }

    // Runs whether the install succeeded or failed.
    relaunchServer();
  }

  /**
   * Quietly deletes the depricated folder and lfsinstaller.jar under the install directory;
   * missing entries are ignored.
   */
  public static void removeObsoleteFiles() {
    FileUtils.deleteQuietly(new File(String.format("%s%s%s", EnvironmentPaths.getInstallDir(), File.separator, "depricated")));
    FileUtils.deleteQuietly(new File(String.format("%s%s%s", EnvironmentPaths.getInstallDir(), File.separator, "lfsinstaller.jar")));
  }

  // Appends wrapper.restart.reload_configuration to the wrapper config when it is not set,
  // so the wrapper can be relaunched using fresh configuration
  protected void ensureConfigReload() {
    // Any value already present, even FALSE, leaves the config untouched.
    String param = WrapperManager.getProperties().getProperty(WRAPPER_RESTART_RELOAD_CONFIGURATION, null);
    if (param != null) return; // nothing to do if the property has been set already

    try {
      File working = new File(WrapperManager.getProperties().getProperty(WRAPPER_WORKING_DIR, "."));
      File wrapper = new File(String.format("%s%slfs.conf", working.getCanonicalPath(), File.separator));
      // A missing config is logged and skipped without throwing, so construction still completes.
      if (!wrapper.exists()) {
        logger.fatal("wrapper configuration file missing: {}", wrapper.getCanonicalPath());
        return;
      }
      BufferedWriter writer = new BufferedWriter(new FileWriter(wrapper, true));
      String eol = System.getProperty("line.separator");
      writer.append(eol);
      writer.append(eol);
      writer.append("#********************************************************************" + eol);
      writer.append("# Allow wrapper to reload configuration when restarted" + eol);
      writer.append("# Set TRUE to enable auto-updates installer (recommended)" + eol);
      writer.append("#********************************************************************" + eol);
      writer.append(WRAPPER_RESTART_RELOAD_CONFIGURATION + "=TRUE" + eol);
      writer.flush();
      writer.close();
    } catch (Throwable e) {
      logger.fatal("ensureCfgReload failed: " + e.getMessage(), e);
    }
  }

  @SneakyThrows
  protected File getWrapperConfigFile() {
    // The working directory comes from the wrapper property wrapper.working.dir, or the current
    // directory when it is not set.
    File wrapper = new File(String.format("%s%s%s", getWorkingDir().getCanonicalPath(), File.separator, wrapperConfName));
    if (!wrapper.exists()) {
      logger.warn("wrapper config file {} is not found", wrapper.getCanonicalPath());
      throw new Exception("wrapper config file is not found");
    }
    return wrapper;
  }

  @SneakyThrows
  protected File getInstallerConfigFile() {
    // Resolves to updateDir/installer/lfs-updates.conf, which exists only after a package has been
    // extracted.
    File update = new File(String.format("%s%s%s%s%s", updateDir.getCanonicalPath(), File.separator, installerFolder, File.separator, lfsUpdateConfName));
    if (!update.exists()) {
      logger.warn("wrapper update file {} is not found", update.getCanonicalPath());
      throw new Exception("wrapper update file is not found");
    }
    return update;
  }

  protected File getWorkingDir() {
    return new File(WrapperManager.getProperties().getProperty(WRAPPER_WORKING_DIR, "."));
  }

  /**
   * Extract file from archive.
   *
   * @param file - the archive file
   * @param dir  - directory for extracted content
   */
  @SneakyThrows
  protected void extractArchive(File file, String dir) {
    // The format is chosen only by file name suffix; anything other than .tar.gz or .zip throws.
    if (file.getName().endsWith(".tar.gz")) {
      extractTarGz(file, dir);
    } else if (file.getName().endsWith(".zip")) {
      extractZipEntry(file, dir, null);
    } else {
      throw new Exception("archive format not supported: " + file.getName());
    }
  }

  /**
   * Extract file from archive.
   *
   * @param file - the archive file
   * @param dir  - directory for extracted content
   */
  protected void extractZip(File file, String dir) {
    // Same as extracting every entry through extractZipEntry with a null entry name.
    extractZipEntry(file, dir, null);
  }

  /**
   * Extract file from archive. If entry is not null a single entry is extracted
   * from the archive
   *
   * @param file        - the archive file
   * @param dir         - directory for extracted content
   * @param entry       - file to extract from archive, if null extracts all files
   */
  @SneakyThrows
  protected void extractZipEntry(File file, String dir, String entry) {
    logger.info("extracting {} from {} into {}", entry == null ? "all" : entry, file.getCanonicalPath(), dir);

    ZipInputStream zipIn = new ZipInputStream(new FileInputStream(file));
    try {
      ZipEntry zipEntry = null;

      while ((zipEntry = zipIn.getNextEntry()) != null) {
        if (entry != null) {
          // Single-entry mode writes the first entry whose name ends with the given string, under
          // its full entry path, and stops scanning.
          if (zipEntry.getName().endsWith(entry)) {
            writeEntry(zipIn, dir, zipEntry.getName());
            break;
          }
        } else {
          if (zipEntry.isDirectory()) {
            String entryDirPath = String.format("%s%s%s", dir, File.separator, zipEntry.getName());
            File entryDir = new File(entryDirPath);
            // Directory entries get the same escape check as files before anything is created.
            if (!isInsideDir(entryDir, dir)) {
              throw new IOException("Entry is outside the target directory: " + zipEntry.getName());
            }
            logger.info("extracting {}", entryDir.getCanonicalPath());
            if (!entryDir.exists()) {
              // mkdir creates only the last path level.
              entryDir.mkdir();
            }
          } else { // extract file
            writeEntry(zipIn, dir, zipEntry.getName());
          }
        }
      }
    } catch (Exception e) {
       // Rethrown unchanged so that the finally block closes the stream before the error
       // propagates.
       throw e;
    } finally {
      zipIn.close();
    }
  }

  @SneakyThrows
  private void writeEntry(ZipInputStream zipIn, String dir, String fileName) {
    int len = 0;
    byte[] buffer = new byte[4096];

    // The entry name is appended to dir and then checked, so names such as ../x are rejected
    // before any file is opened.
    File unzipFile = new File(String.format("%s%s%s", dir, File.separator, fileName));
    if (!isInsideDir(unzipFile, dir)) {
      throw new IOException("Entry is outside the target directory: " + fileName);
    }
    logger.info("extracting {}", unzipFile.getCanonicalPath());
    // Parent folders are created because file entries can arrive before their directory entries.
    unzipFile.getParentFile().mkdirs();

    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(unzipFile), buffer.length);
    // ZipInputStream returns -1 at the end of the current entry, so only this entry's bytes are
    // written.
    while ((len = zipIn.read(buffer, 0, buffer.length)) != -1) {
      bos.write(buffer, 0, len);
    }
    bos.flush();
    bos.close();
  }

  // true if the file resolves to the directory itself or to a location below it
  private boolean isInsideDir(File file, String dir) throws IOException {
    // Canonical paths resolve .. and symbolic links; appending the separator keeps a sibling such
    // as /u2/x from matching a base of /u, and /u/../x resolves to /x and is refused.
    String base = new File(dir).getCanonicalPath();
    String path = file.getCanonicalPath();
    return path.equals(base) || path.startsWith(base + File.separator);
  }

  @SneakyThrows
  private void extractTarGz(File file, String dir) {
    final int IO_BUFFER_SIZE = 8192;
    Path targetDir = Paths.get(dir);
    // A missing target is created; an existing target that is not a directory throws.
    if (!Files.exists(targetDir)) {
      Files.createDirectories(targetDir);
    }
    else if (!Files.isDirectory(targetDir)) {
      throw new IOException("Destination is not a directory: " + dir);
    }
    try (
        FileInputStream fis = new FileInputStream(file);
        BufferedInputStream bis = new BufferedInputStream(fis);
        GzipCompressorInputStream gzipIn = new GzipCompressorInputStream(bis);
        TarArchiveInputStream tarIn = new TarArchiveInputStream(gzipIn)
    ) {
      TarArchiveEntry entry;
      while ((entry = tarIn.getNextEntry()) != null) {
        // Normalizing removes .. segments, and Path.startsWith compares whole name elements, so an
        // entry such as ../x resolves outside the target and throws.
        Path entryPath = targetDir.resolve(entry.getName()).normalize();
        if (!entryPath.startsWith(targetDir)) {
          throw new IOException("Entry is outside the target directory: " + entry.getName());
        }
        if (entry.isDirectory()) {
          Files.createDirectories(entryPath);
          applyPermissions(entryPath, entry.getMode());
        } else {
          Files.createDirectories(entryPath.getParent());
          try (FileOutputStream fos = new FileOutputStream(entryPath.toFile());
              BufferedOutputStream dest = new BufferedOutputStream(fos, IO_BUFFER_SIZE)) {
            // The tar stream yields only the current entry's data, so copying stops at that
            // entry's end.
            IOUtils.copy(tarIn, dest);
          }
          // Permissions are applied after the content is written, so read-only modes do not block
          // the write.
          applyPermissions(entryPath, entry.getMode());
        }
      }
    }
  }

  private void applyPermissions(Path path, int mode) throws IOException {
    boolean isPosix = Files.getFileStore(path)
        .supportsFileAttributeView("posix");
    // Each octal bit maps to one POSIX permission: mode 0755 gives owner read, write and execute
    // plus group and others read and execute. Mode 0, or a file store without POSIX support,
    // leaves permissions unchanged.
    if (isPosix && mode != 0) {
      Set<PosixFilePermission> permissions = new HashSet<>();
      if ((mode & 0400) != 0) permissions.add(PosixFilePermission.OWNER_READ);
      if ((mode & 0200) != 0) permissions.add(PosixFilePermission.OWNER_WRITE);
      if ((mode & 0100) != 0) permissions.add(PosixFilePermission.OWNER_EXECUTE);
      if ((mode & 0040) != 0) permissions.add(PosixFilePermission.GROUP_READ);
      if ((mode & 0020) != 0) permissions.add(PosixFilePermission.GROUP_WRITE);
      if ((mode & 0010) != 0) permissions.add(PosixFilePermission.GROUP_EXECUTE);
      if ((mode & 0004) != 0) permissions.add(PosixFilePermission.OTHERS_READ);
      if ((mode & 0002) != 0) permissions.add(PosixFilePermission.OTHERS_WRITE);
      if ((mode & 0001) != 0) permissions.add(PosixFilePermission.OTHERS_EXECUTE);
      Files.setPosixFilePermissions(path, permissions);
    }
  }

  /**
   * Entry point: downloads the available update and installs it.
   *
   * @param args - args[0] is the home directory
   */
  public static void main(String[] args) {
    // args[0] is required; it is set as both lfs.inst and lfs.home before the constructor reads
    // the install and update directories.
    String home = args[0];
    System.setProperty("lfs.inst", home);
    System.setProperty("lfs.home", home);

    LfsInstaller inst = new LfsInstaller();
    UpdateInfo updateInfo = inst.checkForUpdates();
    // No progress monitor is used when running from the command line.
    inst.downloadUpdate(updateInfo, null);  // download update
    inst.installUpdates();                  // extract and install it
  }
}
