/*
 * Streams a URL either into a file, checking the byte count and reporting progress, or into memory
 * as trimmed text. The input and output streams are kept in fields, so each call must open the
 * input with openStream and set the output before copyStream runs, and copyStream closes both.
 * @SneakyThrows lets checked exceptions escape without being declared.
 */
package com.braterio.logfaces.server.updates;

import com.braterio.logfaces.server.core.ProgressMonitor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Downloader {
  private static Logger logger = LogManager.getLogger(Downloader.class);

  private int bufferSize = 16384;
  private InputStream input;
  private OutputStream output;

  @SneakyThrows
  public void download(URL url, File file, long totalSize, ProgressMonitor monitor) {
    logger.info(String.format("downloading %s to %s", url, file.getCanonicalPath()));

    openStream(url);
    if (monitor != null) monitor.subtask(String.format("downloading %s", url));

    try {
      // If the target file cannot be opened, the input stream already opened by openStream is
      // closed before the exception is rethrown.
      output = new FileOutputStream(file);
    } catch (Exception e) {
      input.close();
      throw e;
    }
    long fileSize = copyStream(monitor);

    // A totalSize of 0 turns off the length check; any other value must equal the number of bytes
    // copied.
    if (totalSize != 0) {
      if (fileSize != totalSize)
        throw new Exception(String.format("downloading %s, expected %d bytes, but received %d bytes", url, totalSize, fileSize));
    }

    logger.info(String.format("download complete: %s", file.getCanonicalPath()));
  }

  public String fetchText(URL url) {
    logger.info(String.format("downloading %s", url));

    openStream(url);

    output = new ByteArrayOutputStream();

    // A null monitor turns off progress reporting.
    long fileSize = copyStream( (ProgressMonitor) null);

    logger.info(String.format("download complete: %s, size: %d", url, fileSize));

    return output.toString().trim();
  }

  @SneakyThrows
  private void openStream(URL url) {
    input = url.openConnection().getInputStream();
    if (input == null) {
      throw new Exception("unable to open the stream to: " + url);
    }
  }

  @SneakyThrows
  private long copyStream(ProgressMonitor monitor) {
    DataInputStream dataInput = new DataInputStream(input);
    int count = 0;
    byte[] buffer = new byte[bufferSize];
    long fileSize = 0;

    try {
      // Each chunk is written and its size is added both to the running total and to the monitor
      // as it arrives.
      while ((count = dataInput.read(buffer)) != -1) {
        output.write(buffer, 0, count);
        fileSize += count;
        if (monitor != null) monitor.worked(count);
      }

      output.flush();
    } finally {
      // The nested finally blocks close the output even when closing the input throws.
      try {
        dataInput.close();
      } finally {
        output.close();
      }
    }
    return fileSize;
  }
}
