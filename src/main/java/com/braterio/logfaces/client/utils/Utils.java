/*
 * Static helpers for a desktop log viewer built on Eclipse RCP and SWT. They format and export log
 * events, store table headers and query criteria in mementos, turn dashboard slices into query
 * criteria, and show dialogs and sounds. Several methods share state: the preferences read through
 * Application.getPrefs() and the Platform preferences service, the lastNudge time that limits how
 * often sounds play, and the contextVars map. Methods that post their work with
 * Display.getDefault().asyncExec can be called from any thread and return before the UI runs it;
 * methods that open dialogs or use Display.getCurrent directly must be called on the SWT UI
 * thread. The criteria helpers add rules and conditions to CriteriaFilter objects, and
 * parameterizeCriteria uses getParamName to find each ${name} placeholder.
 */
package com.braterio.logfaces.client.utils;

import org.springframework.util.StringUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.Columns;
import com.braterio.logfaces.client.dashboard.SliceInfo;
import com.braterio.logfaces.client.dialogs.ComboInputDialog;
import com.braterio.logfaces.client.dialogs.OptionalMessageDialog;
import com.braterio.logfaces.client.editors.LogEditor;
import com.braterio.logfaces.client.editors.LogEditorInput;
import com.braterio.logfaces.client.editors.LogView;
import com.braterio.logfaces.client.editors.QueryResultsEditor;
import com.braterio.logfaces.client.editors.QueryResultsInput;
import com.braterio.logfaces.client.jobs.Fetcher;
import com.braterio.logfaces.client.model.ComponentModel;
import com.braterio.logfaces.client.model.ComponentsModel;
import com.braterio.logfaces.client.model.EventStyles;
import com.braterio.logfaces.client.model.LogHeaderInfoVO;
import com.braterio.logfaces.client.model.LogPerspectivesModel;
import com.braterio.logfaces.client.model.PerspectiveVO;
import com.braterio.logfaces.client.model.RegexModel;
import com.braterio.logfaces.client.model.RegexVO;
import com.braterio.logfaces.client.model.TagVO;
import com.braterio.logfaces.client.model.TagsModel;
import com.braterio.logfaces.client.net.ConnectionProfile;
import com.braterio.logfaces.client.types.FileFormat;
import com.braterio.logfaces.server.conf.MdcMap;
import com.braterio.logfaces.server.core.ReceiverType;
import com.braterio.logfaces.server.criteria.Condition;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Operation;
import com.braterio.logfaces.server.criteria.Rule;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.util.LogFile;
import com.braterio.logfaces.server.receivers.Patterns;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.util.Util;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.statushandlers.StatusManager;
import org.jfree.data.time.SimpleTimePeriod;
import org.jfree.data.time.TimePeriod;
import org.osgi.framework.Version;

public class Utils {

	/**
	 * Platform line separator, used for dialog text, for splitting multi-line errors in
	 * displayError, and by safeJson and abbreaviate.
	 */
	public final static String LINE_SEPARATOR = System.getProperty("line.separator");
	/**
	 * Wall-clock time in milliseconds when chime(int) last posted a sound; it starts at zero, so
	 * the first chime passes the interval check.
	 */
	private static long lastNudge;

	/**
	 * Process-wide name-to-value store behind setContextVariable and getContextVariable; setting
	 * an existing name replaces its value.
	 */
	private final static Map<String, Object> contextVars = Maps.newHashMap();
	
	/**
	 * Pretty-printing Gson instance that getSyslogDataJson uses to re-indent JSON; it is a public,
	 * non-final static field.
	 */
	public static Gson gson = new GsonBuilder().setPrettyPrinting().create();
	
	private static Logger log = LogManager.getLogger(Utils.class);
	
	/**
	 * Replace all occurrences of a substring within a string with another
	 * string.
	 * 
	 * @param inString
	 *            String to examine
	 * @param oldPattern
	 *            String to replace
	 * @param newPattern
	 *            String to insert
	 * @return a String with the replacements
	 */
	public static String replace(String inString, String oldPattern, String newPattern) {
		// Null input gives null; a null search or replacement string leaves the input unchanged.
		if (inString == null) {
			return null;
		}
		if (oldPattern == null || newPattern == null) {
			return inString;
		}

		StringBuffer sbuf = new StringBuffer();
		// output StringBuffer we'll build up
		int pos = 0; // our position in the old string
		int index = inString.indexOf(oldPattern);
		// the index of an occurrence we've found, or -1
		int patLen = oldPattern.length();
		// Copies the text between matches and then the replacement, resuming after each match;
		// replace("a.b.c", ".", "/") copies "a" and "/", then "b" and "/", and the tail "c" is
		// appended after the loop, giving "a/b/c".
		while (index >= 0) {
			sbuf.append(inString.substring(pos, index));
			sbuf.append(newPattern);
			pos = index + patLen;
			index = inString.indexOf(oldPattern, pos);
		}
		sbuf.append(inString.substring(pos));
		// remember to append any characters to the right of a match
		return sbuf.toString();
	}

	
	/**
	 * Builds a Log4j layout from the user's pattern preference (with a built-in default) and
	 * forces the first %d{...} date converter to print in the given time zone, so copied or
	 * exported text shows the zone the view displays.
	 */
	public static PatternLayout makePatternLayout(TimeZone timeZone) {
		IPreferencesService service = Platform.getPreferencesService();
		String pattern = service.getString("com.braterio.logfaces.client.plugin", "lfs_pattern_layout", "[%-5p] %d{dd MMM yyyy HH:mm:ss} %-20C{1} - %m%n", null);
		
		
		
		// set timezone
		int index = pattern.indexOf("%d{");
		if( index != -1 ) {
			// The zone is needed only when the pattern has a date converter; null means the JVM
			// default zone.
			timeZone=(timeZone==null)?TimeZone.getDefault():timeZone;
			index = pattern.indexOf("}", index );
			if( index != -1 ) {
				// A '{' right after the date format's closing brace means a zone option is already
				// present, so that option is swapped out: "%d{HH:mm}{GMT}" with Europe/Paris
				// becomes "%d{HH:mm}{Europe/Paris}".
				if( pattern.charAt(index + 1)=='{') {
					int index2 = pattern.indexOf("}", index + 1 );
					String temp = pattern.substring(index + 1, index2+1);
					// have timezone set
					pattern = replace(pattern, temp, "{" + timeZone.getID() + "}");
				} else {
					
					// from points at the '{' after "%d", so date is the braced format text;
					// "%d{HH:mm:ss} %m" with zone UTC becomes "%d{HH:mm:ss}{UTC} %m". replace
					// rewrites every occurrence of that braced text, not just the first.
					int from = pattern.indexOf("%d{") + 2;
					int to = pattern.indexOf("}", from) + 1;
					String date = pattern.substring(from, to);
					String datezone = date + "{" + timeZone.getID() + "}";
					pattern = replace(pattern, date, datezone);
				}
			}
		}
		
		return PatternLayout.newBuilder().withPattern(pattern).build();
	}

	
	/**
	 * Renders the selected rows as log text with the layout from makePatternLayout, so lines
	 * follow the user's pattern and the given zone; each row's data must be a LoggingEventVO.
	 */
	public static String formatEvents(TableItem[] selection,TimeZone tz) {
		StringBuffer buff = new StringBuffer();
		PatternLayout layout = makePatternLayout(tz);
		for( TableItem item : selection ) {
			// A row whose data cannot be cast or converted is skipped without a message, so the
			// result may hold fewer lines than the selection.
			try {
				LogEvent event = ((LoggingEventVO) item.getData()).toLoggingEvent();
				String line = layout.toSerializable(event);
				buff.append(line);
			} catch( Exception e ) {
				// ignore malformed record
			}
		}
		return buff.toString();
	}


	/**
	 * Runs the text editor configured in preferences on fileName, passing line through the ${line}
	 * placeholder of the editor parameters.
	 */
	public static void launchExternalEditor(final String fileName, int line) {

		String editor = Application.getPrefs().get("lfs_text_editor", (Util.isMac() ? "/usr/bin/open" : ""));
		String params = Application.getPrefs().get("lfs_editor_params", "${file}");

		// Repeats until the configured path exists: on non-Mac systems the default path is empty,
		// so the user is always asked the first time. Declining the question or cancelling the
		// preference page returns without launching anything.
		while (!new File(editor).exists()) {
			if (!MessageDialog
					.openConfirm(Application.getShell(), "No external editor",
							"In order to open results in text editor, we need to know its location. This should be done only once in Preferences."
									+ LINE_SEPARATOR
									+ LINE_SEPARATOR
									+ "Would you like to specify your favorite text editor now?")) {
				return;
			}
			PreferenceDialog dialog = PreferencesUtil
					.createPreferenceDialogOn(null, "com.braterio.logfaces.client.prefs.files", new String[] { "com.braterio.logfaces.client.prefs.files" }, null);
			if (dialog.open() == Window.CANCEL) {
				return;
			}
			editor = Application.getPrefs().get("lfs_text_editor", (Util.isMac() ? "/usr/bin/open" : ""));
		}

		try {
			
			// Placeholders are filled after splitting on spaces, so "-n${line} ${file}" with line
			// 12 and file "a.log" runs the editor with "-n12" and "a.log".
			String[] split =  StringUtils.tokenizeToStringArray(params, " ");
			// This two-element command is used only if tokenizing gives null; otherwise each
			// space-separated parameter becomes its own argument after the editor path.
			String[] command = new String[] { editor, params };
			if(split!=null) {
				command = new String[split.length+1];
				command[0] = editor;
				for(int i=1;i<= split.length;i++) {
					command[i] = StringUtils.replace(split[i-1], "${file}", fileName);
					command[i] = StringUtils.replace(command[i], "${line}", "" + line);
				}
			}

			// The array form of exec passes each element as a separate argument without a shell,
			// so spaces inside fileName stay within one argument; any launch failure is shown in
			// an error dialog.
			Runtime.getRuntime().exec(command);

		} catch (Exception e) {
			MessageDialog.openError(Application.getShell(),  "Failed to launch text editor",e.getMessage());
		}
	}

	/**
	 * Opens the URI with the platform's handler: the AWT Desktop on Windows, "open" on Mac and
	 * "xdg-open" on Linux. The single-string exec splits on whitespace. On any other system, or
	 * Windows without Desktop support, nothing happens.
	 */
	public static void launch(URI uri) throws Exception {
		if( Util.isWindows() && Desktop.isDesktopSupported()) {
			Desktop.getDesktop().browse(uri);
		} else if( Util.isMac() ) {
			Runtime.getRuntime().exec("open "+uri.toString());
		} else if( Util.isLinux()) {
			Runtime.getRuntime().exec("xdg-open "+uri.toString());
		}
	}

	
	/**
	 * Reports a failure twice: to this class's Log4j logger and to the Eclipse status manager,
	 * whose LOG and SHOW flags write it to the platform log and show it to the user.
	 */
	public static void complain(String message, Throwable exception) {
		log.error(message, exception);
		Status status = new Status(Status.ERROR, "com.braterio.logfaces.client.plugin", message, exception);
		StatusManager.getManager().handle(status, StatusManager.LOG | StatusManager.SHOW);
	}
	
	/**
	 * Returns the top-left corner that centres a box of the given size on the active workbench
	 * window; a shell at (100,50) sized 800x600 and a box of 200x100 give (400,300). An active
	 * workbench window must exist.
	 */
	public static Point getCenterPoint(Point size) {
		// get main window bounds
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		Rectangle shellBounds = window.getShell().getBounds();
		return new Point(shellBounds.x + (shellBounds.width - size.x) / 2, shellBounds.y
				+ (shellBounds.height - size.y) / 2);
	}


	/**
	 * Posts the dialog to the UI thread and returns at once, so it can be called from background
	 * jobs; error selects an error dialog instead of an information dialog.
	 */
	static public void displayPopup(final String title, final String message, final boolean error) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				if (!error) {
					MessageDialog.openInformation(Application.getShell(), title, message);
				} else {
					MessageDialog.openError(Application.getShell(), title, message);
				}
			}
		});
	}
	
	/**
	 * A true value under key in the preferences suppresses the message. The check runs on the
	 * caller's thread before anything is posted.
	 */
	static public void displayOptionalMessage(final String title, final String message, String key) {
		if(Application.getPrefs().getBoolean(key, false)) {
			return;
		}
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				OptionalMessageDialog.open(title, message, key);
			}
		});
	}


	/**
	 * The flag is stored before the popup is posted, so the tip is shown at most once per key even
	 * if the popup is never seen.
	 */
	static public void displayOneTimeTip(final String key, final String message){
		if(!Application.getPrefs().getBoolean(key, false)){
			Application.getPrefs().putBoolean(key, true);
			displayPopup("One time tip", message, false);
		}
	}

	/**
	 * Same one-time rule as displayOneTimeTip, but the dialog opens directly and blocks until
	 * closed, so this must be called on the UI thread.
	 */
	static public void displayOneTimeTipModal(final String key, final String message){
		if(!Application.getPrefs().getBoolean(key, false)){
			Application.getPrefs().putBoolean(key, true);
			MessageDialog.openInformation(Application.getShell(), "One time tip", message);
		}
	}

	static public void displayWarning(final String title, final String messsage) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				MessageDialog.openWarning(Application.getShell(), title, messsage);
			}
		});
	}


	/**
	 * Prints the stack trace of t into a string and makes each trace line a child status, so the
	 * error dialog's details list the trace line by line. t must not be null.
	 */
	static public void displayException(final String title, final String msg, final Throwable t) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				t.printStackTrace(pw);
				String trace = sw.toString();
				
				List<Status> childStatuses = Lists.newArrayList();
				for (String line : trace.split(System.getProperty("line.separator"))) {
					childStatuses.add(new Status(IStatus.ERROR, "com.braterio.logfaces.client.plugin", line));
				}
				MultiStatus ms = new MultiStatus("com.braterio.logfaces.client.plugin", IStatus.ERROR,
						childStatuses.toArray(new Status[] {}), t.getLocalizedMessage(), t);
				ErrorDialog.openError(Application.getShell(), title, msg, ms);
			}
		});

	}

	static public void displayError(final String title, final String msg) {
		
		// A null message shows nothing.
		if(msg==null){
			return;
		}

		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				
				// Multi-line messages become one child status per line under a status titled with
				// the title; single-line messages are shown as one plain error status.
				if(msg.contains(LINE_SEPARATOR)) {
					List<Status> childStatuses = Lists.newArrayList();
					for (String line : StringUtils.delimitedListToStringArray(msg, LINE_SEPARATOR)) {
						childStatuses.add(new Status(IStatus.ERROR, "com.braterio.logfaces.client.plugin", line));
					}
					MultiStatus ms = new MultiStatus("com.braterio.logfaces.client.plugin", IStatus.ERROR,
							childStatuses.toArray(new Status[] {}), title, null);
					ErrorDialog.openError(Application.getShell(), title, null, ms);
				} else {
					ErrorDialog.openError(Application.getShell(), title, null, new Status(Status.ERROR,
							"com.braterio.logfaces.client.plugin", msg));
				}
			}
		});
	}
	
	/**
	 * Plays sound what for an event whose level reaches the sound_level preference, which defaults
	 * to WARN. Events with an exception bypass the level check unless the threshold is
	 * Integer.MAX_VALUE, which turns off sounds for them too.
	 */
	public static void chime(LoggingEventVO event, int what) {
		int threshold = Application.getPrefs().getInt("sound_level", LfsLevel.WARN.intLevel() );
		if (event.isThrown() && threshold<Integer.MAX_VALUE ) {
			Utils.chime(what);
		} else if (event.getLoggerLevel() >= threshold) {
			Utils.chime(what);
		}	
	}
	

	/**
	 * Rate-limits sounds: sound_limit is in seconds (default 5) and is turned into milliseconds,
	 * and 0 turns sounds off. With 5, calls at t and t+3000 ms play only once; a call at t+5000
	 * plays again.
	 */
	public static void chime(int what) {
		long limit = Application.getPrefs().getInt("sound_limit", 5) * 1000;
		if (limit == 0 ) {
			return;
		}
		if (System.currentTimeMillis() - lastNudge >= limit ) {
			playSound(what);
			// The time is recorded after the play request is posted; a call arriving inside the
			// window is dropped, not queued.
			lastNudge = System.currentTimeMillis();
		}
	}


	/**
	 * Plays the bundled audio resource of Sound.values()[what] on the UI thread. A bad index or a
	 * missing or unreadable resource throws inside the runnable, and the trace is printed.
	 */
	public static void playSound(final int what) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				try {
					Clip clip = AudioSystem.getClip();
					Sound sound = Sound.values()[what];
					InputStream is = Application.class.getResourceAsStream(sound.toResource());
					AudioInputStream inputStream = AudioSystem.getAudioInputStream(new BufferedInputStream(is));
					// The clip loads the audio when opened, so the input stream can be closed
					// straight after.
					clip.open(inputStream);
					inputStream.close();
					// Closing the clip when playback stops releases the audio line without the
					// caller keeping a reference.
					clip.addLineListener(e -> {
						if (e.getType() == LineEvent.Type.STOP) {
							clip.close();
						}
					});
					clip.start();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

	}
	
	
	/**
	 * Compares free memory with the heap allocated so far, not the maximum heap: with 200 MB
	 * allocated and 8 MB free, 8 is not above the 5% mark of 10, so the result is false.
	 */
	public static boolean gotHeap() {
		long free = Runtime.getRuntime().freeMemory();
		long total = Runtime.getRuntime().totalMemory();
		// have 5% of free memory available?
		if(free > total*.05) {
			return true;
		} else {
			return false;
		}
	}
	

	/**
	 * Builds a LogFile whose options name the receiver type, target file and the user's pattern
	 * layout. Unlike saveToLogFile, it does not initialize the file.
	 */
	public static LogFile makeLogFile(ReceiverType type, String fileName) {
		IPreferencesService service = Platform.getPreferencesService();
		String pattern = service.getString("com.braterio.logfaces.client.plugin", "lfs_pattern_layout", "[%-5p] %d{dd MMM yyyy HH:mm:ss} %-20C{1} - %m%n", null);

		LogFile logFile = new LogFile();
		logFile.getOptions().setProperty("type", type);
		logFile.getOptions().setProperty("file", fileName);
		logFile.getOptions().setProperty("format", pattern);
		return logFile;
	}
	
	

	/**
	 * Exports the events currently in the view to fileName in the chosen format, then either opens
	 * the file in the external editor or reports how many events were written. An empty view gives
	 * a warning and writes nothing.
	 */
	public static void saveToLogFile(LogView view, String fileName, FileFormat format, boolean launchEditor) {
		
		List<com.braterio.logfaces.server.core.LogEvent> events =  view.getModel().getViewData(); 
		
		if( events.isEmpty() ) {
			MessageDialog.openWarning(Application.getShell(), "Nothing to do", "Collection is empty, there is nothing to do...");
			return;
		}
			
		
		// When the view's zone differs from the JVM default, events are cloned and shifted so the
		// model's own events are not changed. Each timestamp is reduced by the view zone's current
		// offset, so with +2h, 7,200,000 ms is subtracted. The offset is taken once for the
		// present moment, not per event.
		if(!view.getTimeZone().equals(TimeZone.getDefault())) {
			events = Lists.newArrayList();
			int offset = view.getTimeZone().getOffset(System.currentTimeMillis());
				for( com.braterio.logfaces.server.core.LogEvent e : view.getModel().getViewData() ) {
						com.braterio.logfaces.server.core.LogEvent clone = e.clone();
						clone.setLoggerTimeStamp(clone.getLoggerTimeStamp()-offset);
						events.add(clone);
				}
		}
		
		
		
				
		// The pattern and xml formats both go through LogFile, and only pattern sets a format
		// option. csv goes through LogViewWriter, which reads the view itself rather than the
		// shifted list. Any other format is refused with a message.
		switch( format ) {
			case pattern:
			case xml:
				LogFile logFile = new LogFile();
				try {
					IPreferencesService service = Platform.getPreferencesService();
					logFile.getOptions().setProperty("file", fileName);
					if(FileFormat.pattern.equals(format)) {
						String pattern = service.getString("com.braterio.logfaces.client.plugin", "lfs_pattern_layout", "[%-5p] %d{dd MMM yyyy HH:mm:ss} %-20C{1} - %m%n", null);
						logFile.getOptions().setProperty("format", pattern);
					}
					// The file must be initialized before write. The finally block terminates it
					// even when initialization or writing fails, and a failure returns before the
					// editor or summary step.
					logFile.initialize();
					logFile.write(events);
				} catch (Throwable e) {
					log.error(e.getMessage(),e);
					Utils.displayException("File export", "Some errors detected writing to file", e);
					return;
				} finally {
					logFile.terminate();
				}
				break;
			case csv:
				try {
					new LogViewWriter(view, fileName).write();
				} catch (Exception e) {
					log.error(e.getMessage(),e);
					Utils.displayException("File export", "Some errors detected writing to file", e);
					return;
				}
				break;
			default:
				MessageDialog.openInformation(Application.getShell(), "Not supported", String.format("Format %s not supported", format));
				return;
			}

		if (launchEditor) {
			launchExternalEditor(fileName, 0);
		} else {
			String msg = String.format("%d events exported to:%n%s", events.size(), fileName);
			MessageDialog.openInformation(Application.getShell(), "Done", msg);
		}
	}



	/**
	 * Unboxes each element, so a null element throws NullPointerException.
	 */
	public static int[] toArray(List<Integer> list) {
		int[] arr = new int[list.size()];
		for( int i = 0; i < list.size(); i++  ) {
			arr[i] = list.get(i);
		}
		return arr;
	}



	public static List<Integer> toList(int[] arr) {
		List<Integer> list = Lists.newArrayList();
		for( int i = 0; i < arr.length; i++  ) {
			list.add(arr[i]);		
		}
		return list;
	}
	
	/**
	 * Returns the zone names sorted as strings, not by offset: "+" sorts before "-", so the order
	 * begins GMT, GMT+1, GMT+10, GMT+11, GMT+12, GMT+2.
	 */
	public static String[] getTimeZonesName() {
        Map<String, Integer> ret = getTimeZones();
        Set<String> set = ret.keySet();
        List<String> list = new ArrayList<String>(set);
        Collections.sort(list);
        return list.toArray(new String[list.size()]);
	}
	
	/**
	 * Builds a fresh whole-hour table each call, from GMT-14 to GMT+12 (27 entries), mapping each
	 * name to its offset in milliseconds: i=-5 gives "GMT-5" → -18,000,000. Zero is named plain
	 * "GMT".
	 */
	public static  Map<String, Integer> getTimeZones() {  
        Map<String, Integer> ret = new TreeMap<String, Integer>();	
        for (int i = -14; i <= 12; i++) {  
      		if( i == 0 ) {
    			ret.put("GMT", 0);
    		} else {
    			ret.put("GMT" + (i > 0 ? "+" : "") + i, (int)(i*60*60*1000L));
    		}
        }  
        return ret;
	}
	

	/**
	 * Names not in the table give the JVM default. Otherwise the result is the first zone ID the
	 * JDK lists for that raw offset, so any zone sharing the offset may be chosen, with its own
	 * daylight-saving rules.
	 */
	public static TimeZone getTimeZone(String name) {
		Map<String, Integer> map = getTimeZones();
		if(!map.containsKey(name)) {
			return TimeZone.getDefault();
		}
		int offset = map.get(name);
		String[] ids = TimeZone.getAvailableIDs(offset);
		if (ids.length == 0) {
		    return TimeZone.getDefault();
		}
		return TimeZone.getTimeZone(ids[0]);
	}
	
	/**
	 * Only exact whole-hour offsets from the table match; 5.5 hours (19,800,000 ms) finds no entry
	 * and gives the JVM default. A match resolves the same way as getTimeZone(String).
	 */
	public static TimeZone getTimeZone(int offset) {
		
		Map<String, Integer> map = getTimeZones();
		
		for( String name : map.keySet() ) {
			if( map.get(name).intValue() == offset ) {
				
				String[] ids = TimeZone.getAvailableIDs(offset);
				if (ids.length == 0) {
				    return TimeZone.getDefault();
				}
				return TimeZone.getTimeZone(ids[0]);
				
			}
		}
	
		return TimeZone.getDefault();
	}
	
	/**
	 * Checks credentials against the server's /admin page, using the host and port from
	 * preferences. A first request without credentials that gets any status but 401 counts as
	 * success.
	 */
	public static boolean authenticate(final String user, final String password) {
		try {
			IPreferencesService service = Platform.getPreferencesService();
			String host = service.getString("com.braterio.logfaces.client.plugin", "lfs_host_name", "localhost", null);
			int port = service.getInt("com.braterio.logfaces.client.plugin", "lfs_port_num", -1, null);
		    URL url = new URL("http://" + host + ":" + port + "/admin");
		    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		    if( connection.getResponseCode() == 401) {
		    	// Installs a JVM-wide default Authenticator, so every later HTTP authentication
		    	// challenge in the process receives this user and password.
		    	Authenticator.setDefault (new Authenticator() {
		    	    protected PasswordAuthentication getPasswordAuthentication() {
		    	        return new PasswordAuthentication (user, password.toCharArray());
		    	    }
		    	});
		    } else {
		    	return true;
		    }
		    
		    url = new URL("http://" + host + ":" + port + "/admin");
		    connection = (HttpURLConnection)url.openConnection();
		    // getInputStream makes the retry go through the Authenticator; an error status or a
		    // connection failure throws, and the catch below turns it into false.
		    connection.getInputStream();
		    if( connection.getResponseCode() == 401 ) {
		    	throw new Exception(""+connection.getResponseCode());
		    }
		    
			return true;
		} catch( Throwable e ) {
		}
		return false;
	} 
	
	
    /**
     * Translate a bit mask into a BitSet.
     * @param value The bit mask you wish to convert to a BitSet.
     * @return The BitSet representing the bit mask you provided. 
     */
    public static BitSet mask(long value) {
    	BitSet bits = new BitSet(64);
    	int index=0;
    	// Checks the low bit and shifts right without sign, so negative values also finish after
    	// at most 64 steps; 5 (binary 101) sets bits 0 and 2.
    	while( value != 0 ){
    		if(value%2!=0){
    			bits.set(index);
    		}
    		++index;
    		value = value >>> 1;
    	}
    	return bits;
    }
    
    
    /**
     * Translate a BitSet into a bit mask
     * @param bits The BitSet you wish to convert to a mask;
     * @return A long interger that is the bit map this BitSet represents
     */
    public static long unmask(BitSet bits) {
    	long ret = 0;
    	// Sets bit i of the result for each set bit; the set {0,2} gives 5. bits.size() is the
    	// set's allocated capacity, not its highest set bit.
    	for(int i=0;i<bits.size();i++){
    		if(bits.get(i))
    			ret |= (1L << i);
    	}
    	return ret;
    }
    



	/**
	 * Returns the exception class name at the start of the throwable text, or "" when the event
	 * has no exception or no text.
	 */
	public static String getExceptionClass(final LoggingEventVO event) {
		if( !event.isThrown() ) {
			return "";
		}
		String info = event.getThrowableInfo();
		if( info==null ) {
			return "";
		}
		int eolIndex = info.indexOf('\n');
		int colonIndex = info.indexOf(':');
		// A newline before any colon means the first line is the class name alone:
		// "java.lang.NullPointerException\n\tat a.B.c(B.java:10)" gives the text before the
		// newline, so the colon in the stack frame is ignored.
		if( eolIndex>0 && (colonIndex<0 || eolIndex<colonIndex) ) {
			return info.substring(0, eolIndex);
		}
		// Otherwise the text before the first colon is used: "java.io.IOException: disk full"
		// gives "java.io.IOException".
		String[] ret = StringUtils.tokenizeToStringArray(info, ":");
		return (ret.length>0?ret[0]:"");
	}
	
	/**
	 * Parses "name=value" pairs separated by semicolons; names and values are trimmed. "a=1; b =
	 * 2;c;x=y=z" gives {a=1, b=2}: entries that do not split into exactly two parts are skipped,
	 * and a repeated name keeps its last value. Null input gives an empty map.
	 */
	public static Map<String,String> commandLine2map(final String csv) {
		Map<String,String> map = new HashMap<>();
		if(csv==null) {
			return map;
		}
		String[] args = StringUtils.tokenizeToStringArray(csv.trim(), ";");
		if(args==null) {
			return map;
		}
		for (String arg : args) {
			String[] namevalue = StringUtils.tokenizeToStringArray(arg,"=");
			if(namevalue!=null && namevalue.length==2) {
				map.put(namevalue[0].trim(), namevalue[1].trim());
			}
		}
		return map;
	}
	
	/**
	 * Renders a LoggingEventVO as "Label     : value" lines, with each label padded to 10
	 * characters and each line ending in "\n". Other event types give "".
	 */
	public static String event2valuePairs(final com.braterio.logfaces.server.core.LogEvent e) {
		if(e==null)
			return "";

		// SimpleDateFormat uses the JVM default zone, so the time is not shifted to any view zone.
		SimpleDateFormat dtf = new SimpleDateFormat("dd-MMM-yy HH:mm:ss.SSS");
		String format = "%1$-10s: %2$s\n";
		StringBuffer buff = new StringBuffer();

		if(e instanceof LoggingEventVO) {
			LoggingEventVO event = (LoggingEventVO) e;
			buff.append(String.format(format, "Severity", LfsLevel.toLevel(event.getLoggerLevel()).toString()));
			buff.append(String.format(format, "Time", dtf.format(new Date(event.getLoggerTimeStamp()))));
			buff.append(String.format(format, "Domain", event.getDomainName()));
			buff.append(String.format(format, "Host", event.getHostName()));
			buff.append(String.format(format, "Logger", event.getLoggerName()));
			buff.append(String.format(format, "Thread", event.getThreadName()));
			buff.append(String.format(format, "Caller", getLocationInfo(event)));			
			
			// MDC values
			for (int key : MdcMap.getKeys()) {
				String value = event.getProperty(MdcMap.getName(key));
				if ( value != null) {
					buff.append(String.format(format,  MdcMap.getName(key), value));
				}
			}		
						
			buff.append(String.format(format, "Message", event.getMessage()));
			
			if (event.isThrown()) {
				buff.append(String.format(format, "Exception", event.getThrowableInfo()));
			}			
		}
		return buff.toString();
	}
	
	/**
	 * Starts from the default headers and applies each saved header by column name, skipping
	 * unknown names. If no saved header ends up visible, a fresh default set is returned, so the
	 * table never loses all its columns.
	 */
	public static LogHeaderInfoVO[] unserializeHeaders(IMemento memento) {
		LogHeaderInfoVO[] headers = Columns.makeDefaultHeaders();
		IMemento[] mheaders = memento.getChildren("header");
		int nofVisible = 0;
		if (mheaders != null) {
			for (IMemento m : mheaders) {
				int i = Columns.name2column(m.getString("name"));
				if (i >= 0) {
					headers[i].setName(m.getString("name"));
					headers[i].setWidth(m.getInteger("width"));
					headers[i].setVisible(m.getInteger("visible").intValue() > 0 ? true : false);
					nofVisible += headers[i].isVisible() ? 1 : 0;
				}
			}
		}
		return nofVisible > 0 ? headers : Columns.makeDefaultHeaders();
	}
	
	

	/**
	 * Writes one "header" child per column in array order; visibility is stored as 1 or 0 to match
	 * the greater-than-zero test in unserializeHeaders.
	 */
	public static void serializeHeaders(LogHeaderInfoVO[] headers, IMemento memento) {
		for (int i = 0; i < headers.length; i++) {
			IMemento hm = memento.createChild("header");
			hm.putString("name", headers[i].getName());
			hm.putInteger("width", headers[i].getWidth());
			hm.putInteger("visible", headers[i].isVisible() ? 1: 0);
		}
		
	}
	
	

	

	/**
	 * Rebuilds a JexlCriteria from "criteria/rule/condition" children; a missing node gives empty
	 * criteria.
	 */
	public static CriteriaFilter unserializeCriteria(IMemento memento) {
		JexlCriteria criteria = new JexlCriteria();
		IMemento cmemento = memento.getChild("criteria");
		if (cmemento == null) {
			return criteria;
		}		
		IMemento[] rms = cmemento.getChildren("rule");
		if( rms == null  ) {
			return criteria;
		}
		for (IMemento rm : rms) {
			IMemento[] cms = rm.getChildren("condition");
			// Rules with no conditions are skipped, so no empty rule is added.
			if( cms==null || cms.length==0 ){
				continue;
			}
			Rule rule = criteria.addRule();			
			for (IMemento cm : cms) {
				try {
					Condition condition = rule.newCondition();
					condition.setAttribute(cm.getString("attr"));
					condition.setOperation(Operation.fromString(cm.getString("oper")));
					condition.setValue(cm.getString("value"));
				} catch (Exception e) {
					complain("Failed to unserialize criteria", e);
				}
			}
		}
		return criteria;
	}


	/**
	 * Writes each rule and its conditions as attribute, operation and value strings that
	 * unserializeCriteria reads back.
	 */
	public static void serializeCriteria(IMemento memento, CriteriaFilter criteria) {
		try {
			IMemento crm = memento.createChild("criteria");
			for( Rule rule : criteria.getRules() ) {
				IMemento rm = crm.createChild("rule");
				for( Condition condition : rule.getConditions() ) {
					
					// Incomplete conditions are left out; a rule whose conditions are all left out
					// is still written as an empty node, which unserializeCriteria then drops.
					if( condition.getAttribute()==null || condition.getOperation()==null || condition.getValue()==null ) {
						continue;
					}					
					
					IMemento cm = rm.createChild("condition");
					cm.putString("attr", condition.getAttribute().toString());
					cm.putString("oper", condition.getOperation().toString());
					cm.putString("value", condition.getValue().toString());
				}
			}					
		} catch (Exception e) {
			complain("Failed to serialize criteria", e);
		}			
	}

	public static boolean isParametrized(CriteriaFilter criteria) {
		if( criteria == null ) {
			return false; 
		}
		for( Rule rule : criteria.getRules() ) {
			for( Condition condition : rule.getConditions() ) {
				if(condition.getValue() == null ) {
					continue;
				}
				String value = condition.getValue().toString();
				// Both markers only need to appear somewhere in the value; their order is not
				// checked.
				if( value.contains("${") && value.contains("}")){
					return true;
				}
			}			
		}
		return false;
	}


	/**
	 * Passes an empty defaults map, so every placeholder is asked of the user.
	 */
	public static Map<String,String> parameterizeCriteria(CriteriaFilter criteria) {
		return parameterizeCriteria(criteria, Maps.newHashMap());
	}
	
	/**
	 * Replaces each ${name} in every condition value, changing the criteria in place, and returns
	 * the name-to-value map used. Values come from defaults first, then from earlier answers in
	 * the same call, and otherwise from a dialog.
	 */
	public static Map<String,String> parameterizeCriteria(CriteriaFilter criteria, Map<String,String> defaults) {
		if( criteria == null ) {
			return null; 
		}	
		
		Map<String,String> inputs = Maps.newHashMap();

		try {
			for( Rule rule : criteria.getRules() ) {
				for( Condition condition : rule.getConditions() ) {
					String value = condition.getValue().toString();
					String param = null;
					// Substitutes one placeholder at a time until none is left. "${host}-${app}"
					// with defaults {host=web1} asks only for app; answering "api" gives
					// "web1-api" and returns {host=web1, app=api}. A second ${host} elsewhere
					// reuses the stored value.
					while( (param = getParamName(value)) != null ) {
						String input = inputs.get(param);
						if(defaults!=null && defaults.containsKey(param)) {
							input = defaults.get(param);
						} else if( input==null ) {
							// get value from user
							IDialogSettings settings = Application.getDialogSettings("ComboInputDialog.criteria", true);
							ComboInputDialog dlg = new ComboInputDialog(Application.getShell(), "Parameter is required", param, settings);
							if( dlg.open()!= Dialog.OK ) {
								// Cancelling returns null, but conditions already substituted keep
								// their new values.
								return null;
							}
							input = dlg.getValue();
						} 
						inputs.put(param, input);
						value = StringUtils.replace(value, "${"+param+"}", input);
						condition.setValue(value);
					}
				}			
			}
		} catch( Exception e ){
			log.error(e.getMessage(),e);
			return null;
		}
		return inputs; 
	}	
	
	public static Color pickForeground(Color bg) {
		// Chooses black text when the red, green and blue components sum to more than 450,
		// otherwise white: (240,240,200) sums to 680 and gets black, while (0,0,128) gets white.
		// Display.getCurrent requires the UI thread.
		if (bg.getRed() + bg.getGreen() + bg.getBlue() > 450) {
			return Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
		} else {
			return Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);	
		}		
	}
	
	
	/**
	 * Creates a new color that is lighter than this color by a specified fractional amount.
	 * @param color
	 * @param fraction
	 * @return the new lighter color. 
	 */
	public static Color lighter(Color color, double fraction) {
		// Scales each channel by 1 + fraction and clamps it to 0..255, so a negative fraction
		// darkens. (100,150,200) with 0.5 gives (150,225,255) after clamping 300.
		int red = (int) Math.round(color.getRed() * (1.0 + fraction));
		int green = (int) Math.round(color.getGreen() * (1.0 + fraction));
		int blue = (int) Math.round(color.getBlue() * (1.0 + fraction));

		if (red < 0) {
			red = 0;
		} else if (red > 255) {
			red = 255;
		}

		if (green < 0) {
			green = 0;
		} else if (green > 255) {
			green = 255;
		}

		if (blue < 0) {
			blue = 0;
		} else if (blue > 255) {
			blue = 255;
		}

		// Each call creates a new Color instance.
		return new Color(null, red, green, blue);
	}

	public static java.awt.Color swt2awtColor(Color swtColor) {
		return new java.awt.Color(swtColor.getRed(), swtColor.getGreen(), swtColor.getBlue());
	}

	
	/**
	 * Finds an open editor whose class is exactly cls (subclasses do not match) and whose input
	 * has this name. getEditor(false) does not restore editors that are not yet created, so those
	 * are skipped. Blank names or a null class give null.
	 */
	public static IEditorPart findEditor(String name, Class<?> cls) {
		if( !StringUtils.hasText(name) || cls == null ) {
			return null;
		}
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();
		for( IEditorReference ref : page.getEditorReferences()) {
			IEditorPart editor = ref.getEditor(false);
			if( editor != null && editor.getClass().equals(cls) && name.equals(editor.getEditorInput().getName()) ) {
				return editor;
			}
		}
		return null;
	}
	
	/**
	 * Same matching by exact class as findEditor, collecting every created editor of that class.
	 */
	public static List<IEditorPart> findEditors(Class<?> cls) {
		List<IEditorPart> list = Lists.newArrayList();
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();
		for( IEditorReference ref : page.getEditorReferences()) {
			IEditorPart editor = ref.getEditor(false);
			if( editor != null && editor.getClass().equals(cls) ) {
				list.add(editor);
			}
		}
		return list;
	}

	
	public static void closeAllEditors() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();
		for( IEditorReference ref : page.getEditorReferences()) {
			IEditorPart editor = ref.getEditor(false);
			// The true flag lets dirty editors ask to save before closing.
			page.closeEditor(editor, true);
		}
	}

	
	/**
	 * Clears the opened flag on every perspective entry, then flags each open LogEditor's input to
	 * be reopened.
	 */
	public static void saveLogEditorStates() {
		// mark all perspective files to be closed
		for( PerspectiveVO vo : LogPerspectivesModel.getInstance().listEntries() ) {
			vo.setOpened(false);
		}
		
		for( IEditorPart e : findEditors(LogEditor.class)) {
			LogEditorInput input = (LogEditorInput) ((LogEditor)e).getEditorInput();
			input.setReopen(true);
		}
	}
	
	
	
	public static void activateEditorOtherThan(Class<?> cls) {

		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();
		
		
		IEditorPart activeEditor = page.getActiveEditor();
		// Acts only when the active editor is of class cls; it then brings forward the first
		// created editor of any other class, in reference order.
		if( activeEditor==null || !activeEditor.getClass().equals(cls)) {
			return;
		}
		
		for( IEditorReference ref : page.getEditorReferences()) {
			IEditorPart editor = ref.getEditor(false);
			if( editor == null || editor.getClass().equals(cls) ) {
				continue;
			}
			page.showEditor(ref);
			return;
		}
	}

	/**
	 * On the UI thread, reloads the query results editor whose name matches the fetcher, or opens
	 * a new one; both paths copy the fetcher's query time into a new input.
	 */
	public static void displayQueryResults(Fetcher fetcher) {
		
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
							
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				IWorkbenchPage page = window.getActivePage();
				if( page==null ){
					return;
				}
				IEditorPart editor = findEditor(fetcher.getName(), QueryResultsEditor.class);
				if( editor != null ) {
					QueryResultsInput input = new QueryResultsInput(fetcher);
					input.setQueryTime(fetcher.getQueryTime());
					((QueryResultsEditor)editor).reload(input);
					page.activate(editor);
					return;
				}
				try {
					QueryResultsInput input = new QueryResultsInput(fetcher);
					input.setQueryTime(fetcher.getQueryTime());
					QueryResultsEditor queryEditor = (QueryResultsEditor) page.openEditor(input, "com.braterio.logfaces.client.QueryResultsEditor"); 
					if( queryEditor != null ) {
						return;
					}
				} catch( Exception e ) {
					log.error(e.getMessage(),e);
				}
			}
		});
	}



	/**
	 * Turns a dashboard slice into criteria limited to the period. A null period means the whole
	 * range from 0 to Long.MAX_VALUE. Each branch bounds the timestamp with emore at the period
	 * start and eless at the period end.
	 */
	public static CriteriaFilter column2criteria(SliceInfo slice, TimePeriod period) {
		CriteriaFilter criteria = new JexlCriteria();
		if( period == null ) {
			period = new SimpleTimePeriod(0, Long.MAX_VALUE);
		}	
		// Component slices get one rule per package name of the component, each combining a
		// "loggerName contains package" condition with the time bounds. An unknown component or
		// one with no packages gives empty criteria.
		if( slice.isOfComponents() ) {
			ComponentModel cmodel = ComponentsModel.getInstance().getComponent(slice.getSeries());
			if( cmodel == null || cmodel.getPackageNames().length <= 0 ) {
				return criteria;
			}
			for( String pack : cmodel.getPackageNames() ) {
				criteria.addRule()
				.addCondition(EventAttribute.loggerName, Operation.contains, pack)
				.addCondition(EventAttribute.loggerTimeStamp, Operation.emore, period.getStart().getTime() )
				.addCondition(EventAttribute.loggerTimeStamp, Operation.eless, period.getEnd().getTime() );
			}
		} else if( slice.isOfTags() ) {
			
			TagVO tag  = TagsModel.getInstance().get(slice.getSeries());
			if( tag == null || tag.getCriteria() == null ) {
				return criteria;
			}
			// Tag slices start from a clone, so adding the time bounds does not change the tag's
			// stored criteria.
			criteria = tag.getCriteria().clone();
			for( Rule r : criteria.getRules() ) {
				r.addCondition(EventAttribute.loggerTimeStamp, Operation.emore, period.getStart().getTime() );
				r.addCondition(EventAttribute.loggerTimeStamp, Operation.eless, period.getEnd().getTime() );
			}			
		} else {
			
			
			Rule rule = criteria.addRule();
			rule.addCondition(EventAttribute.loggerTimeStamp, Operation.emore, period.getStart().getTime() );
			rule.addCondition(EventAttribute.loggerTimeStamp, Operation.eless, period.getEnd().getTime() );
			
			

			
			if( slice.isOfRegex() ) {
				RegexVO regex = RegexModel.getInstance().get(slice.getName());
				String exp = Patterns.getInstance().buildExpression(regex.getExpression());
				rule.addCondition(EventAttribute.message, Operation.regex, exp);
				if (StringUtils.hasText(slice.getSeries())) {
					rule.addCondition(EventAttribute.message, Operation.contains, slice.getSeries());
				}				
			} else if( slice.isOfMdc() ) {
				// For MDC slices the slice name is used as the attribute and the series as the
				// value.
				rule.addCondition(slice.getName(), Operation.is, slice.getSeries());
			} else {
			
				switch( slice.getAttribute() ) {
					case loggerName:
					case domainName:
					case hostName:
					case threadName:
						rule.addCondition(slice.getAttribute(), Operation.is, slice.getSeries());
						break;
					case loggerLevel:
						// Level slices hold the level name as the series; it is converted to its
						// numeric level for the condition.
						rule.addCondition(EventAttribute.loggerLevel, Operation.is, LfsLevel.toLevel(slice.getSeries()).intLevel());
						break;		
					case throwableInfo:
						rule.addCondition(EventAttribute.throwableInfo, Operation.contains, slice.getSeries());
						break;		
				}
			}			
		}
		return criteria;
	}



	/**
	 * Narrows existing criteria to a clicked slice. Most branches add conditions to the given
	 * object and return it; the non-regex component branch and the tag branch return a new object.
	 * A null slice or series returns the criteria unchanged.
	 */
	public static CriteriaFilter makeDrillcriteria(SliceInfo slice,CriteriaFilter criteria) {
		
		
		if( slice ==null || slice.getSeries() == null) {
			return criteria;
		}
			
		if( slice.isOfRegex() ) {	
			RegexVO regex = slice.getRegex();
			// Regex slices match the expression built for this particular series, while the
			// integral branch below uses the general expression.
			String exp = regex.getExpressionFor(slice.getSeries());
			for( Rule rule : criteria.getRules() ) {
				rule.addCondition(EventAttribute.message, Operation.regex, exp);
			}	
			return criteria;
		} 
		
		
		if( slice.isOfIntegral() ) {	
			RegexVO regex = slice.getRegex();
			String exp = Patterns.getInstance().buildExpression(regex.getExpression());
			for( Rule rule : criteria.getRules() ) {
				rule.addCondition(EventAttribute.message, Operation.regex, exp);
			}	
			return criteria;
		} 
		
		
		if( slice.isOfComponents() ) {
			Collection<String> packs = ComponentsModel.getInstance().getPackageNames( slice.getSeries() );
			// With database regex support, the packages join into one alternation with dots
			// escaped: "com.a" and "org.b" give "com\.a|org\.b", added to every rule.
			if( ConnectionProfile.getInstance().isDbRegexSupported() ) {
				String regex = StringUtils.collectionToDelimitedString(packs, "|");
				regex = StringUtils.replace(regex, ".", "\\.");
				for( Rule rule : criteria.getRules() ) {
					rule.addCondition(EventAttribute.loggerName, Operation.regex, regex);
				}	
			} else  {
				// Without regex support, builds a new rule for each pair of package and existing
				// rule, made of "loggerName contains package" plus copies of that rule's
				// conditions. Two packages and three rules give six rules.
				CriteriaFilter cr = new JexlCriteria();
				for( String pack : packs ) {
					for( Rule r : criteria.getRules() ) {
						Rule rule = cr.addRule().addCondition(EventAttribute.loggerName, Operation.contains, pack);
						for( Condition c : r.getConditions() ) {
							rule.addCondition( c.getAttribute(), c.getOperation(), c.getValue() );
						}
					}
				}
				return cr;
			}
			return criteria;
		}
		
		if( slice.isOfTags() ) {
			TagVO tag = TagsModel.getInstance().get(slice.getSeries());
			if( tag == null || tag.getCriteria() == null ) {
				return criteria;
			}
			
			CriteriaFilter tagCriteria = tag.getCriteria().clone();
			
			
			List<Rule> rules = criteria.getRules();
			// The extra conditions can be copied only from a single rule; with zero or several
			// rules, the tag's criteria is returned alone and the given conditions are dropped.
			if( rules.isEmpty() || rules.size()> 1  ) {
				return tagCriteria;
			}			
			
			List<Condition> additions = rules.get(0).getConditions();
			for( Rule rule : tagCriteria.getRules() ) {
				for( Condition c : additions ) {
					rule.addCondition( c.getAttribute(), c.getOperation(), c.getValue() );
				}				
			}

			return tagCriteria;
		}
		
		
		switch( slice.getAttribute() ) {
			case loggerName:
			case domainName:
			case hostName:
			case threadName:
			case loggerLevel:
			case thrown:
				for( Rule rule : criteria.getRules() ) {
					// The series string is used as given, including for loggerLevel, unlike
					// column2criteria, which converts level names to numbers.
					rule.addCondition(slice.getAttribute(), Operation.is, slice.getSeries());
				}	
				break;			
			case mdc:
				for( Rule rule : criteria.getRules() ) {
					rule.addCondition(slice.getName(), Operation.is, slice.getSeries());
				}	
				break;
			case throwableInfo:
				for( Rule rule : criteria.getRules() ) {
					rule.addCondition(EventAttribute.throwableInfo, Operation.contains, slice.getSeries());
				}	
				break;

		}	
		return criteria;
	}
	


	/**
	 * No values adds nothing, and one value adds an "is" condition.
	 */
	public static void addArrayCondition(Rule rule, EventAttribute attribute, String[] values) {
		
		if( values.length == 0 ){
			return;
		}
		
		if( values.length == 1){
			rule.addCondition(attribute, Operation.is, values[0]);
			return;
		}
		
		// Several values become a word-bounded alternation with dots escaped: ["a.b","c"] gives
		// "\ba\.b\b|\bc\b".
		List<String> list = new ArrayList<String>();
		for( String value : values  ) {
			value = StringUtils.replace(value,".", "\\.");
			list.add(String.format("\\b%s\\b", value));
		}
		String regex = StringUtils.collectionToDelimitedString(list, "|");
		rule.addCondition(attribute, Operation.regex, regex);
	}



	/**
	 * Returns the active LogView's display zone, or the JVM default when there is no window, page
	 * or active LogView.
	 */
	public static TimeZone detectTimeZone() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		
		if( window == null ) {
			return TimeZone.getDefault();
		}
		
		IWorkbenchPage page = window.getActivePage();
		if( page == null ) {
			return TimeZone.getDefault();
		}
		
		IEditorPart editor = page.getActiveEditor();
		if( editor == null || !(editor instanceof LogView)) {
			return TimeZone.getDefault();
		}
		return ((LogView) editor).getTimeZone();
	}
	
	public static String getLocationInfo(final com.braterio.logfaces.server.core.LogEvent event) {
		if( !(event instanceof LoggingEventVO)) {
			return "";
		}
		LoggingEventVO vo = (LoggingEventVO) event;
		String ret = String.format("%s.%s(%s:%s)", vo.getLocClassName(), vo.getLocMethodName(), vo.getLocFileName(), vo.getLocLineNumber() );
		// When class, method, file and line are all empty the format gives ".(:)", which is mapped
		// to "".
		return ret.equals(".(:)") ? "" : ret;
	}


	/**
	 * Returns the name inside the first "${...}": "x ${a} ${b}" gives "a". It returns null when
	 * there is no "${" or no '}' after it; parameterizeCriteria relies on null to end its loop.
	 */
	public static String getParamName(String input) {
		int start = input.indexOf("${");
		if( start == -1 ) {
			return null;
		}
		start += 2;
		int end = input.indexOf('}', start);
		if( end == -1 ) {
			return null;
		}
		return input.substring(start, end);
	}



	public static void setContextVariable(String name, Object variable) {
		contextVars.put(name, variable);
	}


	public static Object getContextVariable(String name) {
		return contextVars.get(name);
	}


	/**
	 * On Windows, sets the table's row height to the font height plus 6 pixels of padding. A font
	 * 15 pixels high gives 21; 10 gives 16, which is at or below the limit and leaves the default
	 * height.
	 */
	public static void optimizeRowHeight(Table table) {

		// apply only for windows
		if(!Util.isWindows()) {
			return;
		}
		
		try {
			if(table.isDisposed()) {
				return;
			}
			
			GC gc = new GC(table);
			FontMetrics fontMetrics = gc.getFontMetrics();
			int height = fontMetrics.getHeight();
			gc.dispose();
			height += 6;
	
			// don't touch a thing
			if(height<=16) {
				return;
			}
		
			// Calls a declared, non-public setItemHeight(int) on the table's runtime class through
			// reflection; if the method is missing or the call fails, the exception is logged.
			Method setItemHeightMethod = table.getClass().getDeclaredMethod("setItemHeight", int.class);
			setItemHeightMethod.setAccessible(true);
			setItemHeightMethod.invoke(table, height);
		} catch( Exception e ) {
			log.error(e.getMessage(), e);
			
		}
	}


	/**
	 * Draws selected rows itself, filling the whole client width so the highlight spans the row,
	 * and drawing the cell text in the bookmark colour. The gc's colours are restored afterwards.
	 */
	public static void overrideTableSelectionPaint(Event event,Table table) {
		
		final TableItem item = (TableItem) event.item;
		
		if( item == null || item.isDisposed()) {
			return;
		}
		
		if ((event.detail & SWT.SELECTED) > 0) {
			int clientWidth = table.getClientArea().width;
			GC gc = event.gc;
			Color oldForeground = gc.getForeground();
			Color oldBackground = gc.getBackground();

			gc.setBackground(EventStyles.BG_SELECTION);
			gc.setForeground(EventStyles.FG_BOOKMARK);
			gc.fillRectangle(0, event.y, clientWidth, event.height);
			Rectangle rect = item .getTextBounds(event.index);
			gc.drawString(item.getText(event.index), rect.x-1, rect.y);
			
			gc.setBackground(oldBackground);
			gc.setForeground(oldForeground);

			// Clearing the SELECTED bit and doit keeps the native selection highlight from being
			// drawn over this one.
			event.detail &= ~SWT.SELECTED;
			event.doit = false;
		}	
	}

	
	/**
	 * Delays packColumns by 200 ms on a one-shot Timer thread, which cancels itself so the thread
	 * ends, then moves to the UI thread. Each call creates its own Timer.
	 */
	public static void packColumns(final LogView view) {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						view.packColumns();
					}
				});			
			}
		}, 200 );
	}


	/**
	 * On Windows the view is updated at once, so callers must be on the UI thread; elsewhere the
	 * update runs after 50 ms, through a one-shot Timer and then the UI thread.
	 */
	public static void updateActiveState(final LogView view) {
		
		// no delay on windows
		if(Util.isWindows()) {
			view.updateActiveState();
			return;
		}
		
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						view.updateActiveState();
					}
				});			
			}
		}, 50 );
	}	

	
	/**
	 * Returns the data of the column under the cursor, checking columns in display order. Column
	 * data must be an Integer. Gives -1 when no row or cell contains the cursor;
	 * Display.getCurrent requires the UI thread.
	 */
	public static int mouse2columnType(final Table table) {
		Point pt = Display.getCurrent().getCursorLocation();
		pt = table.toControl(pt);
		TableItem item = table.getItem(pt);
		if (item != null) {
			for (int i : table.getColumnOrder() ) {
				Rectangle rect = item.getBounds(i);
				if (rect.contains(pt)) {
					return (Integer) table.getColumn(i).getData();
				}
			}
			return -1;
		}
		return -1;
	}	
	
	/**
	 * Like mouse2columnType but returns the column's creation index, scanning columns in creation
	 * order.
	 */
	public static int mouse2columnIndex(final Table table) {
		Point pt = Display.getCurrent().getCursorLocation();
		pt = table.toControl(pt);
		TableItem item = table.getItem(pt);
		if (item != null) {
			for (int i=0;i<table.getColumnCount();i++) {
				Rectangle rect = item.getBounds(i);
				if (rect.contains(pt)) {
					return i;
				}
			}
			return -1;
		}
		return -1;
	}

	public static TableItem mouse2tableItem(final Table table) {
		Point pt = Display.getCurrent().getCursorLocation();
		pt = table.toControl(pt);
		// Null when the cursor is not over a row.
		return table.getItem(pt);
	}	
	
	
	public static String safeJson(String input){
		return safeJson(input, false);
	}	
	
	/**
	 * Flattens text for use inside a JSON string; null or empty input gives "".
	 */
	public static String safeJson(String input, boolean noeol){
		if(input==null || input.length()==0) {
			return "";
		}
		try {
			
			// The order matters. Line breaks become the two-character escape \n first, so the
			// backslash step below keeps them; tabs, carriage returns and double quotes are
			// swapped for plain characters. On Unix, the text C:\dir "x", a newline, then y,
			// becomes C:/dir 'x'\ny.
			input = input.replace(LINE_SEPARATOR,"\\n");
			input = input.replace("\n","\\n");
			input = input.replace("\t","   ");
			input = input.replace("\r"," ");
			input = input.replace("\"","'");
			// Any backslash not followed by 'n' becomes '/', so only \n escapes are left in the
			// result.
			input = input.replaceAll("\\\\(?!n)", "/");
			// Removes the remaining control characters and U+FFFE/U+FFFF.
			input = input.replaceAll("[\\p{Cntrl}&&[^\r\n\t]]|[\\ufffe-\\uffff]","");
			if( noeol ) {
				// With noeol the escapes become spaces, so the example above gives C:/dir 'x' y.
				input = input.replace("\\n"," ");
			}
			return input;
		
		} catch( Exception e) {
			return input;
		}
		
	}
	
	/**
	 * Returns the first nofLines lines of the file, each followed by the line separator. "..." is
	 * appended whenever nofLines lines were read, without checking whether more follow: with 2 and
	 * the lines a, b, c the result is a, b and "...". A shorter file returns its lines without
	 * "...", and a read failure returns what was collected so far.
	 */
	public static String abbreaviate(File file, int nofLines) {
		StringBuffer buff = new StringBuffer();
		BufferedReader reader = null;
		try {
			reader = IOUtils.toBufferedReader(new FileReader(file));
			for(int i=0; i<nofLines; i++) {
				String line = reader.readLine();
				if(line==null) {
					return buff.toString();
				}
				buff.append(line);
				buff.append(Utils.LINE_SEPARATOR);
			}
			buff.append("...");
		} catch( Exception e ) {
		} finally {
			if(reader!=null) {
				IOUtils.closeQuietly(reader);
			}
		}
		return buff.toString(); 
	}
	
	
	/**
	 * An interruption ends the sleep early without throwing.
	 */
	public static void sleep(int time) {
		try {
			Thread.sleep(time);	
		} catch (InterruptedException e1) {
		}
	}

	
	/**
	 * Sleeps in 300 ms steps, so time rounds up to a multiple of 300: 1000 gives four steps. It
	 * throws if the clock passes start + time + 1500 ms; for 3000 ms that is 4.5 s after the
	 * start, which only a stall longer than the slack can reach.
	 */
	public static void longSafeSleep(int time) throws Exception{
		int sleep=300;
		long error = System.currentTimeMillis() + time + (sleep*5);
		while(time>0){
			Thread.sleep(sleep);
			time -= sleep;
			if(System.currentTimeMillis()>error){
				throw new Exception("jvm was suspended during thread sleep");
			}
		}
	}

	/**
	 * Re-indents the JSON object in the event's "syslog.data" property; blank data gives "", and
	 * text that does not parse is returned as it is.
	 */
	public static String getSyslogDataJson(com.braterio.logfaces.server.core.LogEvent event) {
		String sdata = event.getProperties().get("syslog.data");
		if( !StringUtils.hasText(sdata)) {
			return "";
		}
		try {
			return gson.toJson(gson.fromJson(sdata, Map.class));
		} catch( Exception e) {
			return sdata;
		}
	}




	/**
	 * Returns a new image of the given size, with the source scaled into it using antialiasing and
	 * high-quality interpolation. The source image is disposed, so the caller must not use it
	 * again and owns the result.
	 */
	public static Image resizeImage(Image image, int width, int height) {
		
		Image scaled = new Image(Display.getDefault(), width, height);
		GC gc = new GC(scaled);
		gc.setAntialias(SWT.ON);
		gc.setInterpolation(SWT.HIGH);
		gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, 0, 0, width, height);
		gc.dispose();
		image.dispose(); // the original image is disposed
		return scaled;
	}


	/**
	 * Returns the version of the bundle that defines the running product, or "?" when there is no
	 * product or any step fails.
	 */
	public static String getProductVersion() {
		try {
			IProduct product = Platform.getProduct();
			Version version = product.getDefiningBundle().getVersion();
		    return version.toString();
		} catch(Exception e ) {
		}
		return "?";
	}




}
