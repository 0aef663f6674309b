/*
 * Offers a drop-down action whose menu holds one entry per configured parser; choosing an entry
 * makes sure a local patterns library exists, asks for one or more log files and schedules a
 * FetchQueryJob per file with that parser. The constructor subscribes to the event bus and to
 * preference changes, so a loaded workspace or a change to the "lfs_parsers" key enables the
 * action only when parsers exist and refills the menu. getMenu(Menu) builds the menu and stores it
 * in fMenu, which repopulate and dispose use afterwards. When the library file is missing from the
 * configuration area it is downloaded from a connected server, except in server mode.
 */
package com.braterio.logfaces.client.actions;

import com.google.common.eventbus.Subscribe;
import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.jobs.FetchQueryJob;
import com.braterio.logfaces.client.jobs.LogFileParser;
import com.braterio.logfaces.client.model.ParserVO;
import com.braterio.logfaces.client.model.ParsersModel;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.types.LfcEvent;
import com.braterio.logfaces.server.util.LfsEventBus;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;

public class ParseLogFileAction extends Action implements IMenuCreator, IEclipsePreferences.IPreferenceChangeListener {
	private Menu fMenu;
	/**
	 * Contribution items placed in fMenu; repopulate disposes these before filling in the current
	 * parsers.
	 */
	private List<ActionContributionItem> items = new ArrayList<ActionContributionItem>();
	private static final Logger log = LogManager.getLogger(ParseLogFileAction.class);

	public ParseLogFileAction() {
		super("Open log file using this parser...", Action.AS_DROP_DOWN_MENU);
		setId(getClass().getName());
		setMenuCreator(this);
		LfsEventBus.getInstance().register(this);
		Application.getPrefs().addPreferenceChangeListener(this);
	}

	@Subscribe
	public void handleLfcEvent(LfcEvent event) {
		if (event.is(LfcEvent.TYPE.WORKSPACE_LOADED)) {
			// Enabled only with at least one parser, so with zero parsers the drop-down cannot be
			// opened.
			setEnabled(ParsersModel.getInstance().size() > 0);
			repopulate();
		}
	}

	@Override
	public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
		String key = event.getKey();
		if ("lfs_parsers".equals(key)) {
			setEnabled(ParsersModel.getInstance().size() > 0);
			repopulate();
		}
	}

	/**
	 * Clicking the action itself does nothing; the work is done by the OpenFileAction entries in
	 * its menu.
	 */
	public void run() {

	}

	/**
	 * No menu is offered for a control parent; the entries appear only through getMenu(Menu).
	 */
	public Menu getMenu(Control parent) {
		return null;
	}

	public Menu getMenu(Menu parent) {
		// Each call builds a fresh menu from the parsers known at that moment.
		fMenu = new Menu(parent);
		for (ParserVO parser : ParsersModel.getInstance().getParsers()) {
			ActionContributionItem item = new ActionContributionItem(new OpenFileAction(parser));
			item.fill(fMenu, -1);
			items.add(item);
		}
		return fMenu;
	}

	private void repopulate() {
		for (ActionContributionItem item : items) {
			// Disposing an item takes its entry out of the menu, so stale parsers disappear before
			// the new list is added.
			item.dispose();
		}
		for (ParserVO parser : ParsersModel.getInstance().getParsers()) {
			ActionContributionItem item = new ActionContributionItem(new OpenFileAction(parser));
			// An index of -1 appends each entry at the end, keeping the parsers' iteration order.
			item.fill(fMenu, -1);
			items.add(item);
		}
	}

	public void dispose() {
		// fMenu stays null until the drop-down has been opened once.
		if (fMenu != null) {
			fMenu.dispose();
		}
	}

	/**
	 * Inner class so each entry can reach the outer logger and ensurePatternsLibrary; one instance
	 * is bound to one parser.
	 */
	class OpenFileAction extends Action {
		private ParserVO parser;

		public OpenFileAction(ParserVO parser) {
			this.parser = parser;
			setText(parser.getName());
			setToolTipText("Parse and open text log file");
			setId(getClass().getName());
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/dashboard.gif"));
		}

		@Override
		public void run() {
			try {
				// Only success matters here; the returned File is ignored, and a failure shows its
				// message and stops before the file dialog opens.
				ensurePatternsLibrary();
			} catch (Exception e) {
				MessageDialog.openError(Application.getShell(), "Pattern library", e.getMessage());
				return;
			}
			FileDialog dialog = new FileDialog(Application.getShell(), SWT.OPEN | SWT.MULTI);
			dialog.setText("Log file name");
			dialog.setFilterExtensions(new String[] { "*.log", "*.*" });
			dialog.setFilterNames(new String[] { "log files (*.log)", "All files (*.*)" });
			// A null result means the user cancelled the file dialog.
			if (dialog.open() == null) {
				return;
			}
			// SWT returns names relative to the filter path, so each full path is rebuilt: path
			// "/var/log" and name "app.log" give "/var/log/app.log".
			String path = dialog.getFilterPath();
			for (String fileName : dialog.getFileNames()) {
				File file = new File(String.format("%s%s%s", path, File.separator, fileName));
				log.info("parsing {}", file);
				LogFileParser fetcher = new LogFileParser(file, parser);
				FetchQueryJob job = new FetchQueryJob(fetcher);
				job.setUser(true);
				// One job per selected file; setUser(true) marks it as started by the user so the
				// platform shows its progress.
				job.schedule();
			}
		}
	}

	private File ensurePatternsLibrary() throws Exception {
		// The library lives at patterns.properties under the path of the platform configuration
		// location URL.
		File file = new File(String.format("%s%spatterns.properties", Platform.getConfigurationLocation().getURL().getPath(), File.separator));
		if (file.exists()) {
			return file;
		}
		// In server mode a missing library is an error and no download is tried.
		if (Application.isServerMode()) {
			throw new Exception("No local pattern library found");
		}
		if (!LfsConnector.getInstance().isConnected()) {
			throw new Exception("No local pattern library and can't obtain one from server");
		}
		try {
			LfsConnector connector = LfsConnector.getInstance();
			InputStream is = connector.getConnection().getPatternLibrary(connector.getSid());
			// Commons IO writes the stream to the file, creating missing parent directories, and
			// closes the stream when done.
			FileUtils.copyInputStreamToFile(is, file);
			return file;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// The original error is logged with its stack trace; the caller only receives this
			// short message for its dialog.
			throw new Exception("Unable to download pattern library from server");
		}
	}

}
