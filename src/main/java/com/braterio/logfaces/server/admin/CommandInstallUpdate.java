/*
 * Runs an admin command that gets the latest update info, downloads the pack while reporting
 * progress through its own ProgressMonitor callbacks, then pauses and launches the installer. The
 * download stage sets the info field that worked() reads, so progress reports depend on
 * checkForUpdates having returned first. A failure in either stage sets a FAILED status, and a
 * download failure skips the install stage.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.core.ProgressMonitor;
import com.braterio.logfaces.server.updates.LfsInstaller;
import com.braterio.logfaces.server.updates.UpdateInfo;
import com.braterio.logfaces.server.util.MiscUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Download/install the latest upgrade pack.
 */
public class CommandInstallUpdate extends Command implements ProgressMonitor
{
	private LfsInstaller installer = LfsInstaller.getInstance();
	private Logger log = LogManager.getLogger(this.getClass().getName());
	/**
	 * Running total of units passed to worked(), measured against info's size to get the
	 * percentage.
	 */
	private long done;
	private UpdateInfo info;
	
	/**
	 * Constructor.
	 * 
	 * @param dest Target address of the Continue link.
	 */
	public CommandInstallUpdate(String dest)
	{
		addLink(dest, "Continue");
		setStatus(STATUS.BUSY, "Launching installer, please stand by...");
	}

	@Override
	protected void process()
	{
		// download
		try
		{
			setProgressInfo("Getting version info...");
			info = installer.checkForUpdates();
			setProgressInfo("Begin downloading...");
			installer.downloadUpdate(info, this);
			setStatus(STATUS.OK, String.format("Update pack is downloaded successfully." +
					"<br>Server will now go offline to begin the installation. <b>Wait for ~1 minute</b>" + 
					" and then click on Continue link below to see the results of the upgrade. " +
					"You should see new version <b>%s</b> on the header and status page." +
					"<br><br>If installation fails, go to "  + 
					"temp directory on your server and unzip it manually.", 
					info.getVersion()));
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			// Uses the wrapped cause's message when there is one, otherwise the exception's own.
			String msg = (e.getCause() != null ? e.getCause() : e).getMessage();
			setStatus(STATUS.FAILED, msg);
			// nothing was downloaded, so there is nothing to install
			return;
		}

		// install
		try
		{
			// Runs only after the OK status is set, so that message is already in place during the
			// pause.
			Thread.sleep(5000);
			installer.launchInstaller();
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			String msg = (e.getCause() != null ? e.getCause() : e).getMessage();
			setStatus(STATUS.FAILED, msg);
		}
	}

	@Override
	public void done()
	{
		
	}

	@Override
	public void worked(int units)
	{
		done += units;
		setProgressInfo(String.format("Downloading update pack %s (%s), please stand by, the installation will begin shortly..." +
				"<p align='center'>Got so far <b>%d%%</b>, %s out of %s</p>",
				info.getFileName(),
				info.getVersion(),
				Math.min(100L, 100L * done / info.getSize()), 
				MiscUtils.formatBytes(done),
				MiscUtils.formatBytes(info.getSize())));
	}

	@Override
	public void subtask(String description)
	{
	}
}
