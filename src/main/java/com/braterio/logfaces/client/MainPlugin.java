/*
 * Plugin activator that keeps a static handle to the running instance and the bundle context it
 * was started with, and loads image descriptors from the client plugin bundle.
 */
package com.braterio.logfaces.client;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Default plugin class 
 */
public class MainPlugin extends AbstractUIPlugin {
	/**
	 * Set by the constructor and cleared by stop, so getDefault returns null before construction
	 * and after shutdown.
	 */
	private static MainPlugin plugin;
	/**
	 * Null until start has run.
	 */
	BundleContext bundleContext;

	public MainPlugin() {
		plugin = this;
	}

	public void start(BundleContext bundleContext) throws Exception {
		super.start(bundleContext);
		this.bundleContext = bundleContext;
	}

	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		plugin = null;
	}

	public BundleContext getBundleContext() {
		return this.bundleContext;
	}

	public static MainPlugin getDefault() {
		return plugin;
	}

	/**
	 * Paths are resolved inside the bundle "com.braterio.logfaces.client.plugin".
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return AbstractUIPlugin.imageDescriptorFromPlugin(
				"com.braterio.logfaces.client.plugin", path);
	}
}
