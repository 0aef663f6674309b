/*
 * Creates a progress model and attaches a launcher that shows a dialog after the model's delay.
 * The owner is the component itself if it is a window, otherwise its enclosing window.
 */
package com.braterio.logfaces.server.backup;

import java.awt.Component;
import java.awt.Window;

import javax.swing.SwingUtilities;

public class ProgressFactory {

	public static ProgressModel createProgress(
			Component owner, int total, boolean indeterminate, int delay) {

		ProgressModel progress =
			new ProgressModel(total, indeterminate, delay);

		Window window = owner instanceof Window ?
				(Window)owner : SwingUtilities.getWindowAncestor(owner);

		progress.addChangeListener(
				new ProgressDialogLauncher(window, progress));

		return progress;
	}
}
