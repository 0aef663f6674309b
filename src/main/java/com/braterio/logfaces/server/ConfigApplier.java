/*
 * Applies a new configuration from a zip archive by restarting the server around it. After a
 * one-second pause it stops the engine, the HTTP server and the configuration manager, then waits
 * another second. It unpacks the archive over the home directory and reloads the environment
 * paths. It then starts the configuration manager, the HTTP server and the engine, the reverse of
 * the stop order. Any exception is logged and skips the remaining steps, so components stopped
 * before the failure are not restarted.
 */
package com.braterio.logfaces.server;

import com.braterio.logfaces.server.conf.ConfigManager;
import com.braterio.logfaces.server.conf.EnvironmentPaths;
import com.braterio.logfaces.server.util.MiscUtils;

import java.io.File;

import org.zeroturnaround.zip.ZipUtil;

@SuppressWarnings("PMD.DoNotUseThreads")
class ConfigApplier implements Runnable {
    final File configFile;
    final EngineManager engine;
    
    ConfigApplier(EngineManager engine, File file) {
        this.engine = engine; configFile = file;
    }
    
    @Override
    public void run() {
        MiscUtils.sleep(1000);
        engine.log.info("applying new configuration");
        try {
            engine.log.info("restarting engine");
            engine.stop();
            HttpServerManager.getInstance().stop();
            ConfigManager.getInstance().stop();
            MiscUtils.sleep(1000);
            
            ZipUtil.unpack(configFile, new File(EnvironmentPaths.getHome()));
            engine.log.info("extracted new configuration");
            // Paths are reloaded after unpacking so that the configuration manager, started next,
            // sees the extracted files.
            EnvironmentPaths.reload();
            ConfigManager.getInstance().start();
            HttpServerManager.getInstance().start();
            engine.start();
        } catch (Exception e) {
            engine.log.error(e.getMessage(), e);
        }
    }
}
