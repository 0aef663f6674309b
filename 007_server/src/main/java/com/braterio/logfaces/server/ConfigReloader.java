package com.braterio.logfaces.server;

import com.braterio.logfaces.server.conf.PathConfig;
import com.braterio.logfaces.server.conf.ServerConfig;
import com.braterio.logfaces.server.util.Util;

import java.io.File;

import org.zeroturnaround.zip.ZipUtil;

/**
 * Replaces the configuration from a zip archive, stopping the engine, HTTP server and
 * configuration first and restarting them in reverse order.
 */
class ConfigReloader implements Runnable {
	final File configFile;
	final LfsEngine engine;

	ConfigReloader(LfsEngine engine, File file) {
		this.engine = engine;
		configFile = file;
	}

	@Override
	public void run() {

		// give some time before restarting
		Util.sleepQuietly(1000);

		engine.log.info("applying new configuration");
		try {
			engine.log.info("restarting engine");
			engine.stop();

			// stop http server
			HttpServerManager.getInstance().stop();

			// stop active configuration
			ServerConfig.getInstance().stop();

			// give some time to finalize
			Util.sleepQuietly(1000);

			// apply new configuration
			ZipUtil.unpack(configFile, new File(PathConfig.getConfigDir()));
			engine.log.info("extracted new configuration");

			// reload all properties
			PathConfig.reload();

			// properties might have changed, so re-initialize configuration
			ServerConfig.getInstance().start();

			HttpServerManager.getInstance().start();
			engine.start();
		} catch (Exception ex) {
			// Any failure is only logged, and components stopped before it stay stopped.
			engine.log.error(ex.getMessage(), ex);
		}
	}
}
