/*
 * Finds the source file for a log location and shows it, first from the local source index and
 * otherwise by downloading it over HTTP into the workspace temp directory. run matches indexed
 * files against urlPath converted to the platform separator. Remote locations are tried only if
 * the index holds no file of that name: first the location cached for urlPath, then each
 * configured URL. download and tryBasicAuth fetch with redirects disabled, fall back to Basic
 * credentials on redirect, 401 or 403, and cache the location that worked. The remote field keeps
 * that location so displaySourceFile can pass its URL to the editor input on the UI thread.
 */
package com.braterio.logfaces.client.jobs;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.WorkspaceHolder;
import com.braterio.logfaces.client.editors.SourceCodeEdiorInput;
import com.braterio.logfaces.client.editors.SourceCodeEditor;
import com.braterio.logfaces.client.model.SourceIndexModel;
import com.braterio.logfaces.client.model.SourceMappingModel;
import com.braterio.logfaces.client.model.UrlVO;
import com.braterio.logfaces.client.utils.BasicAuthenticator;
import org.springframework.util.StringUtils;
import com.braterio.logfaces.client.utils.Utils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

public class ShowSourceJob extends Job {

  private String fileName;
  private int lineNumber;
  private IWorkbenchWindow window;
  /**
   * Relative source path, used both to match indexed files and to build download URLs through
   * UrlVO.forPath.
   */
  private String urlPath = "";
  private String LINE_SEP = System.getProperty("line.separator");
  private BasicAuthenticator authenticator = BasicAuthenticator.getInstance();
  /**
   * Location of the last successful download, or null when the file came from the index or nothing
   * was found; searchUrls sets it and the UI-thread runnable reads it later.
   */
  private UrlVO remote;

  public ShowSourceJob(IWorkbenchWindow window, String fileName, String urlPath, int line) {
    super("looking up " + fileName);
    this.fileName = fileName;
    this.urlPath = urlPath;
    this.lineNumber = line;
    this.window = window;
  }

  public IStatus run(IProgressMonitor monitor) {

    List<File> files = SourceIndexModel.getInstance().getFiles(fileName);
    String path = StringUtils.replace(urlPath, "/", File.separator);

    // If any indexed file has this name, remote URLs are never tried, even when none of those
    // files matches the path; the warning is shown instead.
    if (files.size() > 0) {
      for (File file : files) {
        // This is a substring match: on Windows "com/x/Foo.java" becomes "com\x\Foo.java" and
        // matches any indexed path containing it, and the first match in list order wins.
        if (file.getPath().contains(path)) {
          displaySourceFile(file);
          return Status.OK_STATUS;
        }
      }

      Utils.displayWarning("Source file not found", "Unable to locate " + fileName + LINE_SEP + LINE_SEP +
                                                    "Possible reasons:" + LINE_SEP +
                                                    "(1) Source directories are not specified - use Preferences/Files" + LINE_SEP +
                                                    "(2) Source is new - rebuild file indexes from Tools menu" + LINE_SEP +
                                                    "(3) Source URL's aren't specified" + LINE_SEP +
                                                    "(4) Source file doesn't exist");
      return Status.OK_STATUS;
    }

    File sourceFile = searchUrls();
    if (sourceFile != null) {
      displaySourceFile(sourceFile);
      return Status.OK_STATUS;
    }

    Utils.displayWarning("Source file not found", "Unable to locate " + fileName + LINE_SEP + LINE_SEP +
                                                  "Possible reasons:" + LINE_SEP +
                                                  "(1) Source directories are not specified - use Preferences/Files" + LINE_SEP +
                                                  "(2) Source is new - rebuild file indexes from Tools menu" + LINE_SEP +
                                                  "(3) Source URL's aren't specified" + LINE_SEP +
                                                  "(4) Source file doesn't exist");
    return Status.OK_STATUS;
  }

  private File searchUrls() {

    // Downloads go to the temp directory plus fileName; isWithin rejects a fileName that resolves
    // outside that directory, such as one with "../" segments.
    String tempDir = WorkspaceHolder.getInstance().getTempDirectoryName() + File.separator;
    File file = new File(tempDir + fileName);

    if (!isWithin(new File(tempDir), file)) {
      remote = null;
      return null;
    }

    // The location cached for this urlPath is tried first; a null result is handled by download
    // returning false.
    remote = SourceIndexModel.getInstance().getLocation(urlPath);
    if (download(remote, file)) {
      return file;
    }

    List<UrlVO> items = SourceMappingModel.getInstance().getUrls();
    for (UrlVO location : items) {
      // Removes any copy left by an earlier lookup before each configured URL is tried.
      file.delete();
      if (download(location, file)) {
        remote = location;
        return file;
      }
    }

    remote = null;
    return null;
  }

  /**
   * Canonical paths resolve ".." and links, and the trailing separator keeps a sibling out. For
   * example, base /tmp/ab becomes "/tmp/ab/", and /tmp/abc/x does not start with it. Any exception
   * counts as outside.
   */
  private static boolean isWithin(File base, File file) {
    try {
      String basePath = base.getCanonicalPath();
      if (!basePath.endsWith(File.separator)) {
        basePath += File.separator;
      }
      return file.getCanonicalPath().startsWith(basePath);
    }
    catch (Exception e) {
      return false;
    }
  }

  /**
   * Returns true only after the body is written to destination and the location is cached for
   * urlPath; a null location, other statuses and any exception give false.
   */
  boolean download(UrlVO location, File destination) {

    if (location == null) {
      return false;
    }

    // protected locations go straight to basic auth
    if (location.isProtected()) {
      return tryBasicAuth(location, destination);
    }

    try (CloseableHttpClient client = HttpClientBuilder.create().build()) {

      HttpGet request = new HttpGet(location.forPath(urlPath));
      // Redirects are not followed; a redirect status is handled below the same way as 401 and
      // 403.
      request.setConfig(RequestConfig.custom().setRedirectsEnabled(false).build());

      HttpResponse response = client.execute(request);

      switch (response.getStatusLine().getStatusCode()) {
        case HttpStatus.SC_OK:
          // The body is read as a string and written in the platform default charset.
          String responseString = new BasicResponseHandler().handleResponse(response);
          FileUtils.write(destination, responseString, Charset.defaultCharset());
          SourceIndexModel.getInstance().cacheLocation(urlPath, location);
          return true;

        case HttpStatus.SC_MOVED_PERMANENTLY:
        case HttpStatus.SC_MOVED_TEMPORARILY:
        case 307:
        case HttpStatus.SC_FORBIDDEN:
        case HttpStatus.SC_UNAUTHORIZED:
          // Redirect, 401 and 403 all lead to a Basic-auth retry after the location's stored
          // credentials are reset.
          location.resetCredentials();
          return tryBasicAuth(location, destination);

        case HttpStatus.SC_BAD_REQUEST:
        case HttpStatus.SC_NOT_FOUND:
        default:
          return false;
      }
    }
    catch (Exception e) {
      return false;
    }
  }

  /**
   * Loops until it succeeds or the credentials run out. A protected location starts with its own
   * encoded credentials, and any other location asks the authenticator. Each 401 or 403 asks again
   * with the retry flag set, and a null answer ends the loop with false. Any other status or
   * exception also returns false.
   */
  boolean tryBasicAuth(UrlVO location, File destination) {

    String auth = location.isProtected() ?  location.encodeCredentials(): authenticator.getCredentials(location, false);

    while (auth != null) {
      HttpGet request = new HttpGet(location.forPath(urlPath));
      request.setConfig(RequestConfig.custom().setRedirectsEnabled(false).build());

      request.setHeader("Authorization", "Basic " + auth);

      try (CloseableHttpClient client = HttpClientBuilder.create().build()) {

        HttpResponse response = client.execute(request);

        switch (response.getStatusLine().getStatusCode()) {
          case HttpStatus.SC_OK:
            String responseString = new BasicResponseHandler().handleResponse(response);
            FileUtils.write(destination, responseString, Charset.defaultCharset());
            // Only credentials that led to a 200 are stored, along with the cached location.
            authenticator.storeLastPassword(location);
            SourceIndexModel.getInstance().cacheLocation(urlPath, location);
            return true;

          case HttpStatus.SC_FORBIDDEN:
          case HttpStatus.SC_UNAUTHORIZED:
            // The unread body is consumed so the connection is released before the next attempt.
            EntityUtils.consumeQuietly(response.getEntity());
            auth = authenticator.getCredentials(location, true);
            break;

          default:
            return false;
        }
      }
      catch (HttpResponseException e) {
        return false;
      }
      catch (Exception e) {
        return false;
      }
    }

    return false;
  }

  /**
   * When the lfs_editor_src preference is set the file opens in the external editor at lineNumber;
   * otherwise an open SourceCodeEditor is reused or a new one is opened. Both paths run through
   * asyncExec on the UI thread.
   */
  void displaySourceFile(final File file) {
    if (Application.getPrefs().getBoolean("lfs_editor_src", false)) {
      Display.getDefault().asyncExec(new Runnable() {
        public void run() {
          Utils.launchExternalEditor(file.getPath(), lineNumber);
        }
      });
      return;
    }

    Display.getDefault().asyncExec(new Runnable() {
      public void run() {
        // create editor input object
        IEditorInput input = new SourceCodeEdiorInput(new Path(file.getPath()), lineNumber,
          remote != null ? remote.forPath(urlPath) : null);

        IWorkbenchPage page = window.getActivePage();
        IEditorReference[] refs = page.getEditorReferences();
        if (refs == null) {
          return;
        }

        IEditorPart editor;
        for (int i = 0; i < refs.length; i++) {
          // getEditor(false) does not restore editors that have not been created yet; a null
          // result fails the instanceof check and is skipped.
          editor = refs[i].getEditor(false);
          if (editor instanceof SourceCodeEditor) {
            // Matching uses only the file name, so a Foo.java from another directory reloads an
            // already open Foo.java editor with the new input.
            if (((SourceCodeEditor) editor).getPartName().equals(file.getName())) {
              ((SourceCodeEditor) editor).reload(input);
              page.activate(editor);
              return;
            }
          }
        }

        try {
          page.openEditor(input, "com.braterio.logfaces.client.editors.SourceCodeEditor");
        }
        catch (PartInitException e) {
          Utils.displayPopup("Error", e.getMessage(), true);
        }
      }
    });
  }
}
