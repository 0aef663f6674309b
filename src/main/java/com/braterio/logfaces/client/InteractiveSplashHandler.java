package com.braterio.logfaces.client;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.splash.BasicSplashHandler;

/**
 * Simple extension of the basic splash handler class to change the title.
 */
public class InteractiveSplashHandler extends BasicSplashHandler {

	/**
	 * Construct a new splash handler.
	 */
	public InteractiveSplashHandler() {
		super();
	}

	/**
	 * Initialize this handler: sets the splash title and the product window images.
	 *
	 * @param splash splash shell
	 */
	@Override
	public void init(final Shell splash) {
		// Base initialization runs first. The title and product window images are then set on the
		// splash shell.
		super.init(splash);
		splash.setText("logFaces");
		ImageHolder.getInstance().updateProductShellImages(splash);
	}
}
