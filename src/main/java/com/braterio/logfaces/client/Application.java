package com.braterio.logfaces.client;

import com.google.common.collect.Lists;
import com.braterio.logfaces.client.net.LfsConnector;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.themes.ITheme;
import org.eclipse.ui.themes.IThemeManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogLevel;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogReaderService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The client application.
 */
public class Application implements IApplication {

    /** plugin ID of the application */
    public static final String 			PLUGIN_ID	= "com.braterio.logfaces.client.plugin";

    private static Logger				log				= null;
    private static boolean				exiting 		= false;
    private static IEclipsePreferences	prefs			= null;
    private static IDialogSettings		dialogs			= null;
    private static IApplicationContext 	context			= null;

    /**
     * Application entrance point.
     * @param ctx The application context.
     * @return The application exit code.
     */
    @Override
    public Object start(IApplicationContext ctx) throws Exception {
        context = ctx;

        // configure log4j2 from the configuration area
        initializeLogger();
        // log is null until initializeLogger has run, so logging must come after it.
        log.info("application is starting at {}, user dir: {}", FileUtils.toFile(Platform.getInstallLocation().getURL()), System.getProperty("user.dir"));
        new InstallationTidy().run();
        Display display = PlatformUI.createDisplay();

        // prefs must be set before the steps below and before isServerMode or getPrefs are called.
        prefs = ConfigurationScope.INSTANCE.getNode(PLUGIN_ID);
        processCommandLine();
        loadDialogSettings();
        handleDeprecations();

        try {
            // Flushing here persists changes made by handleDeprecations before the workbench runs.
            prefs.flush();
            int returnCode = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());
            if (returnCode == PlatformUI.RETURN_RESTART) {
                return IApplication.EXIT_RESTART;
            }

            return IApplication.EXIT_OK;
        }
        catch (Throwable ex) {
            log.fatal(ex.getMessage(), ex);
            // Any failure from the workbench asks the launcher to relaunch.
            return IApplication.EXIT_RELAUNCH;
        }
        finally {
            log.info("application is closing...");

            // Set before the connector stops, so code running during shutdown sees isExiting() as
            // true.
            exiting = true;

            // stop listening
            LfsConnector.getInstance().terminate();

            // ensure the display is disposed
            display.dispose();

            // flush preferences one last time
            prefs.flush();
            // Writes to the same configuration-area path that loadDialogSettings reads.
            saveDialogSettings();

            log.info("application is down");
        }
    }

    /**
     * Exits the client application.
     */
    @Override
    public void stop() {
        final IWorkbench workbench = PlatformUI.getWorkbench();
        if (workbench == null) {
            return;
        }

        final Display display = workbench.getDisplay();
        // syncExec blocks until the UI thread has run the close.
        display.syncExec(new Runnable() {
            @Override
            public void run() {
                if (!display.isDisposed()) {
                    // close the workbench unless the display is already gone
                    workbench.close();
                }
            }
        });
    }

    public static boolean isServerMode() {
        return prefs.getBoolean("server_mode", false);
    }

    /**
     * Gets the preference instance for the application. Make sure to flush changed made to the store as soon as possible.
     * @return Application preferences.
     */
    public static IEclipsePreferences getPrefs() {
        return prefs;
    }

    /**
     * Gets the shell handle of the primary window.
     * @return Primary window handle.
     */
    public static Shell getShell() {
        // Requires an active workbench window.
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
    }

    /**
     * Gets the font registry.
     * @return Font registry.
     */
    public static FontRegistry getFontRegistry() {
        IThemeManager themeManager = PlatformUI.getWorkbench().getThemeManager();
        ITheme currentTheme = themeManager.getCurrentTheme();
        return currentTheme.getFontRegistry();
    }

    public static IDialogSettings getDialogSettings() {
        return dialogs;
    }

    /**
     * Returns null when the section is absent and create is false.
     */
    public static IDialogSettings getDialogSettings(String subsecion, boolean create) {
        IDialogSettings settings = dialogs.getSection(subsecion);
        if (settings == null && create) {
            settings = dialogs.addNewSection(subsecion);
        }
        return settings;
    }

    /**
     * Persists the dialog settings.
     */
    public static void saveDialogSettings() {
        try {
            dialogs.save(String.format("%s%sdialogs.xml", Platform.getConfigurationLocation().getURL().getPath(), File.separator));
        }
        catch (IOException e) {
            // Save failures are logged and not rethrown, so shutdown continues.
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Returns <code>true</code> if the application is shutting down.
     * @return <code>true </code> if the application is about to terminate.
     */
    public static boolean isExiting() {
        return exiting;
    }

    private void processCommandLine() {
        String[] args = Platform.getCommandLineArgs();
        for (int i = 0; i < args.length; i += 2) {
        }
    }

    private void handleDeprecations() {
        String supportUrl = prefs.get("lfs_support_url", "https://helpdesk.example/servicedesk/customer/portals");
        // Only a stored URL containing this old address is replaced with the current default;
        // other custom values are kept.
        if (supportUrl.contains("/www.vendor.example/logfaces/helpdesk")) {
            prefs.put("lfs_support_url", "https://helpdesk.example/servicedesk/customer/portals");
        }
    }

    private void loadDialogSettings() {
        try {
            dialogs = new DialogSettings("dialogs");

            File p = new File(String.format("%s%sdialogs.xml", Platform.getConfigurationLocation().getURL().getPath(), File.separator));
            // The bundled default is copied only on first run; an existing file is never
            // overwritten.
            if (!p.exists()) {
                FileUtils.copyInputStreamToFile(getClass().getResourceAsStream("dialogs.xml"), p);
            }
            dialogs.load(p.getPath());
        }
        catch (IOException e) {
            // On failure dialogs may stay empty but is non-null once constructed.
            log.error(e.getMessage(), e);
        }
    }

    private void initializeLogger() throws Exception {
        ClassLoader cl = Application.class.getClassLoader();
        File file = new File(String.format("%s%slog4j2.xml", Platform.getConfigurationLocation().getURL().getPath(), File.separator));
        // The bundled log4j2.xml is copied only if none exists, so user edits survive restarts.
        if (!file.exists()) {
            FileUtils.copyInputStreamToFile(getClass().getResourceAsStream("log4j2.xml"), file);
        }

        // This local context is the log4j one; the static application context set in start is
        // untouched.
        LoggerContext context = Configurator.initialize("application", cl, file.toURI());
        // The configuration must define "LOG_FILE" as a RollingFileAppender, or this line throws
        // and start aborts.
        Appender appender = context.getConfiguration().getAppender("LOG_FILE");
        ((RollingFileAppender) appender).getManager();

        // Assigned only after Configurator has run, so the logger uses the configuration-area
        // file.
        log = LogManager.getLogger(getClass());

        BundleContext btx = FrameworkUtil.getBundle(getClass()).getBundleContext();
        ServiceTracker logReaderTracker = new ServiceTracker(btx, LogReaderService.class.getName(), null);
        logReaderTracker.open();

        // A LogReaderService must already be registered when this runs.
        LogReaderService service = (LogReaderService) logReaderTracker.getService();
        service.addLogListener(new LogListener() {
            @Override
            public void logged(LogEntry entry) {
                // Entries without an exception use the two-argument form.
                if (entry.getException() == null) {
                    log.log(toLevel(entry), entry.getMessage());
                }
                else {
                    log.log(toLevel(entry), entry.getMessage(), entry.getException());
                }
            }

            // Every other OSGi level, DEBUG included, maps to TRACE.
            Level toLevel(LogEntry entry) {
                switch (entry.getLogLevel()) {
                    case ERROR:
                        return Level.ERROR;
                    case WARN:
                        return Level.WARN;
                    case INFO:
                        return Level.INFO;
                    default:
                        return Level.TRACE;
                }
            }
        });
    }

    public static IApplicationContext getContext() {
        return context;
    }

    /**
     * Deletes top-level entries in the plugin jar's folder whose names contain
     * "com.braterio.logfaces" but not the running plugin's version.
     */
    class InstallationTidy extends DirectoryWalker<File> {
        private String version = "";

        public void run() {
            try {
                Bundle plugin = Platform.getBundle(PLUGIN_ID);
                // The version is matched as a substring: with "1.2.3",
                // "com.braterio.logfaces.x_1.2.3.jar" is kept, "..._1.2.2.jar" is deleted, and
                // "..._1.2.30.jar" is also kept.
                version = plugin.getVersion().toString();

                URLConnection connection = FileLocator.resolve(plugin.getEntry("/")).openConnection();
                // Nothing is tidied when the plugin is not packaged as a jar.
                if (!(connection instanceof JarURLConnection)) {
                    return;
                }

                URL url = ((JarURLConnection) connection).getJarFileURL();
                // The walk starts at the folder holding the plugin jar, not at the jar itself.
                File dir = FileUtils.toFile(url).getParentFile();

                log.info("{} version {} at {}", PLUGIN_ID, version, dir.getCanonicalPath());
                walk(dir, Lists.newArrayList());
            }
            catch (Exception e) {
                // Tidy failures are only logged, so startup continues.
                log.error(e.getMessage(), e);
            }
        }

        @Override
        protected void handleFile(File file, int depth, Collection<File> results) {
            // ignore everything except com.braterio.logfaces.*
            if (!file.getName().contains("com.braterio.logfaces")) {
                return;
            }

            if (!file.getName().contains(version)) {
                log.info("tidying {}", file);
                FileUtils.deleteQuietly(file);
            }
        }

        @Override
        protected boolean handleDirectory(File directory, int depth, Collection<File> results) {
            // ignore everything except com.braterio.logfaces.*
            if (!directory.getName().contains("com.braterio.logfaces")) {
                // Depth 0 is the starting folder; returning false deeper down keeps the walk to
                // its direct children only.
                return (depth == 0 ? true : false); // don't walk to next level except @depth==0
            }

            // A matching folder from another version is deleted whole, and the walker never
            // descends into it.
            if (!directory.getName().contains(version)) {
                log.info("tidying {}", directory);
                FileUtils.deleteQuietly(directory);
            }

            return (depth == 0 ? true : false); // don't walk to next level except @depth==0
        }
    }
}
