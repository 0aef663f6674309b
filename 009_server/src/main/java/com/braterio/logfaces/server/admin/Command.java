/*
 * Base for admin tasks that run in the background. The constructor of each subclass sets status
 * BUSY and a first message. Then execute runs process on a new thread, and the web side polls
 * status and progressInfo until process sets OK or FAILED.
 */
package com.braterio.logfaces.server.admin;

public abstract class Command {

	/**
	 * Volatile because the worker thread writes these fields while request threads read them.
	 */
	volatile String progressInfo;
	volatile STATUS status;
	String continueView;
	String returnView;
	String downloadLink;

	public void execute() {
		// Returns at once, and each call starts another thread, so calling it twice runs process
		// twice.
		new Thread(new Runnable() { public void run() { process(); } }).start();
	}

	protected abstract void process();

	public String getProgressInfo() {
		return progressInfo;
	}

	public void setProgressInfo(String progressInfo) {
		this.progressInfo = progressInfo;
	}

	public STATUS getStatus() {
		return status;
	}

	public void setStatus(STATUS status) {
		this.status = status;
	}

	public String getContinueView() {
		return continueView;
	}

	public void setContinueView(String continueView) {
		this.continueView = continueView;
	}

	public String getDownloadLink() {
		return downloadLink;
	}

	public void setDownloadLink(String downloadLink) {
		this.downloadLink = downloadLink;
	}

	public String getReturnView() {
		return returnView;
	}

	public void setReturnView(String returnView) {
		this.returnView = returnView;
	}
}
