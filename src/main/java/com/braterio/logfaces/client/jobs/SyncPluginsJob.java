/*
 * Downloads plugin packages from the connected server and imports them into the local plugin
 * store, then optionally runs a callback on the UI thread. The plugin names come either from the
 * workspace through PluginsDelegate or from a list passed by the caller, and a passed list is
 * copied into a new list. The run path checks in turn that there are names, that the connector is
 * connected and that the server lists at least one plugin. It then streams the archive into a temp
 * file, imports it and removes the file. The job always reports OK_STATUS; failures are logged and
 * shown to the user.
 */
package com.braterio.logfaces.client.jobs;

import com.google.common.collect.Lists;
import com.braterio.logfaces.client.model.PluginsDelegate;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

/**
 * job to syncronize model plugins with server
 * 
 */
public class SyncPluginsJob extends Job {
    private List<String> names;
    private Runnable callback;
    private PluginsDelegate plugins = PluginsDelegate.getInstance();
    private static Logger log = LogManager.getLogger(SyncPluginsJob.class);

    public SyncPluginsJob() {
        super("Syncronize plugins");
        names = plugins.getWorkspacePluginNames();
    }

    /**
     * @param pluginNames
     */
    public SyncPluginsJob(List<String> pluginNames) {
        super("Syncronize plugins");
        // A null list becomes an empty list, so run skips the download and goes straight to the
        // callback.
        names = pluginNames != null ? Lists.newArrayList(pluginNames) : Lists.<String> newArrayList();
    }

    /**
     * @param pluginNames
     * @param callback
     */
    public SyncPluginsJob(List<String> pluginNames, Runnable callback) {
        super("Syncronize plugins");
        names = pluginNames != null ? Lists.newArrayList(pluginNames) : Lists.<String> newArrayList();
        this.callback = callback;
    }

    /**
     * @param callback
     */
    public SyncPluginsJob(Runnable callback) {
        super("Syncronize plugins");
        names = plugins.getWorkspacePluginNames();
        this.callback = callback;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        File tmp = null;
        if (!names.isEmpty()) {
            try {
                LfsConnector conn = LfsConnector.getInstance();
                if (conn.isConnected()) {
                    List<String> srvList = conn.getConnection().listPlugins(conn.getSid());
                    if (!srvList.isEmpty()) {
                        try (InputStream input = conn.getConnection().downloadPlugins(conn.getSid(), names)) {
                        if (input != null) {
                            // The stream is copied to a temp file because importPlugins takes a
                            // File. deleteOnExit backs up the delete in the finally block.
                            tmp = File.createTempFile("lfs-", "-plugins");
                            tmp.deleteOnExit();
                            try (FileOutputStream output = new FileOutputStream(tmp)) {
                                IOUtils.copy(input, output);
                            }
                            int imported = PluginsDelegate.getInstance().importPlugins(tmp);
                            log.info(String.format("imported %d plugins from server", imported));
                        }
                        }
                    }
                }
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                // When the exception has a cause, the cause is shown instead of the wrapper, so
                // the user sees the underlying error.
                Utils.displayException("SyncPluginsJob", "Unable to syncronize plugins", ex.getCause() != null ? ex.getCause() : ex);
            } finally {
                if (tmp != null) {
                    FileUtils.deleteQuietly(tmp);
                }
            }
        }
        // The callback runs whether the sync succeeded, failed or was skipped. It is posted with
        // asyncExec so it executes on the UI thread without blocking this job.
        if (callback != null) {
            Display.getDefault().asyncExec(callback);
        }
        return Status.OK_STATUS;
    }
}
