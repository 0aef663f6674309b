/*
 * Drives the older admin controllers directly with Spring mock requests that share one
 * MockHttpSession. That session holds the running Command under "command" and result data under
 * "params". The thread dump test starts the command and polls StatusTabController.checkProgress
 * until its JSON shows "OK", then downloads the file with download=1. The upload test posts a
 * hand-built multipart body that is no licence. The third test shows that a download request after
 * another tool's command starts a fresh command. lfs.home points at a temporary folder and is
 * restored afterwards.
 */
package com.braterio.logfaces.server.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braterio.logfaces.server.license.LicenseManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.servlet.mvc.Controller;

/**
 * The older admin handlers as the admin web app runs them: a thread dump command followed on the
 * status page's /checkProgress and then downloaded (S10, S3), and a licence upload that is no
 * licence (S7).
 */
class OlderAdminHandlersTest {

	@Test
	void threadDumpIsFollowedOnTheStatusPageAndDownloaded(@TempDir Path home) throws Exception {
		String old = System.getProperty("lfs.home");
		System.setProperty("lfs.home", home.toString());
		try {
			ThreadDownloadController tool = new ThreadDownloadController();
			tool.setSuccessView("toolsTab");
			tool.setProgressView("progress");
			tool.setDownloadLink("threadDownload?download=1");
			MockHttpSession session = new MockHttpSession();

			MockHttpServletResponse started = new MockHttpServletResponse();
			// A null view means the controller wrote the redirect itself; the command it starts is
			// kept in the session.
			assertNull(tool.handleRequest(request(session), started));
			assertEquals("progress", started.getRedirectedUrl());

			StatusTabController status = new StatusTabController();
			String progress = "";
			// Polls every 25 ms up to 200 times, about five seconds, until the progress JSON holds
			// the quoted "OK".
			for (int i = 0; i < 200 && !progress.contains("\"OK\""); i++) {
				Thread.sleep(25);
				MockHttpServletResponse polled = new MockHttpServletResponse();
				status.checkProgress(request(session), polled);
				progress = polled.getContentAsString();
			}
			assertTrue(progress.contains("Stack traces are collected"), progress);

			MockHttpServletRequest download = request(session);
			// With download=1 and a finished command, the same controller sends the file instead
			// of starting a dump.
			download.addParameter("download", "1");
			MockHttpServletResponse file = new MockHttpServletResponse();
			tool.handleRequest(download, file);
			assertEquals("attachment;filename=lfs-threads.txt", file.getHeader("Content-disposition"));
			String dump = file.getContentAsString();
			assertTrue(dump.contains("*** Thread dumps ***"), dump);
			assertTrue(dump.contains(Thread.currentThread().getName()), dump);
			// After the download the command is gone from the session.
			assertNull(session.getAttribute("command"));
		} finally {
			if (old == null) {
				System.clearProperty("lfs.home");
			} else {
				System.setProperty("lfs.home", old);
			}
		}
	}

	@Test
	void uploadThatIsNoLicenceIsRefusedWithItsReason() throws Exception {
		LicenseInstallController install = new LicenseInstallController();
		install.setResultView("result");
		install.setContinueView("licenseTab");
		MockHttpSession session = new MockHttpSession();
		MockHttpServletRequest upload = request(session);
		upload.setMethod("POST");
		upload.setContentType("multipart/form-data; boundary=XyZ");
		// Encoded as US-ASCII bytes; the part is named "file" and carries text that is no licence.
		upload.setContent(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"my.lic\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\nnot a licence\r\n--XyZ--\r\n").getBytes(StandardCharsets.US_ASCII));

		MockHttpServletResponse response = new MockHttpServletResponse();
		assertNull(install.handleRequest(upload, response));

		assertEquals("result", response.getRedirectedUrl());
		// Read as a raw Map; the failure flag, the view to return to and a non-empty reason are
		// expected in it.
		Map params = (Map) session.getAttribute("params");
		assertEquals(Boolean.TRUE, params.get("failed"));
		assertEquals("licenseTab", params.get("returnView"));
		assertTrue(String.valueOf(params.get("progressInfo")).length() > 0);
		// The refused upload leaves no licence content behind.
		assertNull(LicenseManager.getInstance().getLicenseContent());
	}

	@Test
	void downloadLinkAfterAnotherToolsCommandStartsItsOwn(@TempDir Path home) throws Exception {
		String old = System.getProperty("lfs.home");
		System.setProperty("lfs.home", home.toString());
		try {
			ThreadDownloadController threads = new ThreadDownloadController();
			threads.setProgressView("progress");
			LogDownloadController logs = new LogDownloadController();
			logs.setProgressView("progress");
			MockHttpSession session = new MockHttpSession();
			threads.handleRequest(request(session), new MockHttpServletResponse());
			// The session holds the finished thread dump, so the logs controller starts its own
			// command and redirects to progress instead of sending a file.
			assertEquals("progress", downloadWhenDone(logs, session).getRedirectedUrl());
			assertTrue(session.getAttribute("command") instanceof CommandLogDownload);
			// Likewise the threads controller, now facing the log command, starts a new thread
			// dump.
			assertEquals("progress", downloadWhenDone(threads, session).getRedirectedUrl());
			assertTrue(session.getAttribute("command") instanceof CommandThreadDumpToFile);
			// Waits up to about five seconds for that last command to leave BUSY before lfs.home
			// is restored.
			for (int i = 0; i < 200 && ((Command) session.getAttribute("command")).getStatus() == Command.STATUS.BUSY; i++) {
				Thread.sleep(25);
			}
		} finally {
			if (old == null) {
				System.clearProperty("lfs.home");
			} else {
				System.setProperty("lfs.home", old);
			}
		}
	}

	private static MockHttpServletResponse downloadWhenDone(Controller tool, MockHttpSession session) throws Exception {
		// Waits up to about five seconds for the session's command to reach OK, then asks for the
		// download either way.
		for (int i = 0; i < 200 && ((Command) session.getAttribute("command")).getStatus() != Command.STATUS.OK; i++) {
			Thread.sleep(25);
		}
		MockHttpServletRequest download = request(session);
		download.addParameter("download", "1");
		MockHttpServletResponse response = new MockHttpServletResponse();
		assertNull(tool.handleRequest(download, response));
		return response;
	}

	private static MockHttpServletRequest request(MockHttpSession session) {
		// Every request is a GET on "/" in the shared session; callers add the parameters and
		// method they need.
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/");
		request.setSession(session);
		return request;
	}
}
