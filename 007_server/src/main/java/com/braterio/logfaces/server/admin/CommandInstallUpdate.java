/*
 * Runs a server self-update as a background admin command whose state pages can poll. process
 * fetches the latest update info, then downloads the pack while the installer reports byte counts
 * through worked. It then marks the command OK and, after a pause, launches the installer. The
 * UpdateInfo is kept in a field because worked reads its file name, revision and size on every
 * callback.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.core.ProgressMonitor;
import com.braterio.logfaces.server.updates.LfsInstaller;
import com.braterio.logfaces.server.updates.UpdateInfo;
import com.braterio.logfaces.server.util.Util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommandInstallUpdate extends Command implements ProgressMonitor {

    private Logger log = LogManager.getLogger(getClass().getName());
    private LfsInstaller installer = LfsInstaller.getInstance();
    /**
     * Running byte total of the download so far; only worked adds to it.
     */
    private long done;
    private UpdateInfo info;

    /**
     * The next view becomes the Continue link for every outcome. BUSY is set at once, so a poll
     * made before the worker thread starts still finds a status.
     */
    public CommandInstallUpdate(String next) {
        addLink(next, "Continue");
        setStatus(STATUS.BUSY, "Launching installer, please stand by...");
    }

    @Override
    protected void process() {

        try {
            setProgressInfo("Getting version info...");
            info = installer.checkForUpdate();
            setProgressInfo("Begin downloading...");
            installer.downloadUpdate(info, this);
            setStatus(STATUS.OK,
                    String.format("Update pack is downloaded successfully.<br>" +
                            "Server will now go offline to begin the installation. <b>Wait for ~1 minute</b> and then click on " +
                            "Continue link below to see the results of the upgrade. You should see new version <b>%s</b> on the header and status page.<br><br>" +
                            "If installation fails, go to temp directory on your server and unzip it manually.", info.getRevision()));
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
            // The user sees the cause's message when there is one, since it is usually more
            // specific; otherwise the exception's own message is shown.
            String msg = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            setStatus(STATUS.FAILED, msg);
            // Returning here means the installer is never launched after a failed check or
            // download.
            return;
        }

        try {
            // Status is already OK at this point, so pollers can read the success message during
            // these five seconds before the installer runs.
            Thread.sleep(5000);
            installer.launchInstaller();
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
            String msg = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            setStatus(STATUS.FAILED, msg);
        }

    }

    @Override
    public void subtask(String s) {
    }

    @Override
    public void done() {
    }

    @Override
    public void worked(int n) {
        done += n;
        // Percent is 100*done/fileSize in long arithmetic, capped at 100. For example, 500000 of
        // 2000000 bytes gives 25. Multiplying before dividing keeps the result from truncating to
        // 0 for partial progress.
        setProgressInfo(String.format("Downloading update pack %s (%s), please stand by, the installation will begin shortly..." +
                        "<p align='center'>Got so far <b>%d%%</b>, %s out of %s</p>",
                info.getFileName(),
                info.getRevision(),
                Math.min(100, 100*done / info.getFileSize()),
                Util.formatBytes(done),
                Util.formatBytes(info.getFileSize())
                ));
    }

}
