/*
 * Holds the resource paths of the client's icons as string constants. ImageHolder.getImage passes
 * a key to MainPlugin.getImageDescriptor and caches the created Image in a map keyed by that exact
 * string, so the string, not the constant name, identifies the cached image. Interface fields are
 * implicitly public static final, so callers use them as compile-time constants.
 */
package com.braterio.logfaces.client;

/**
 * List of icons used by logFaces client
 *
 */
@SuppressWarnings("javadoc")
public interface IImageKeys {
	String TRASH = "icons/trash.gif";
	/**
	 * ImageHolder.getImageDescriptor returns this for integral slices, while ImageHolder.getImage
	 * gives those slices the DASHBOARD image instead.
	 */
	String OR = "icons/or.gif";
	String AND = "icons/and.png";
	String SOON = "icons/soon.png";
	String LFS16 = "icons/lf16.png";
	String LFS64 = "icons/faces64.png";
	String SPLASH = "icons/splash.png";
	String TRAY = "icons/lf32x.png";
	String SEV_TRACE = "icons/trace.gif";
	/**
	 * Also the icon ImageHolder picks for slices of the loggerLevel attribute.
	 */
	String SEV_DEBUG = "icons/level_debug3.gif";
	String SEV_INFO = "icons/message_info.gif";
	String SEV_WARN = "icons/task_warning_misc.gif";
	String SEV_ERROR = "icons/message_error.gif";
	String SEV_FATAL = "icons/level_fatal2.gif";
	String SWAP = "icons/eclipse3_swap.gif";
	/**
	 * Used by ImageHolder for tag slices, both when a slice reports isOfTags and when its type is
	 * tags.
	 */
	String TAG = "icons/tag.gif";
	String TASK = "icons/eclipse3_task.gif";
	String EDIT = "icons/eclipse3_edit.gif";
	/**
	 * This and several later keys begin with a slash while others do not; ImageHolder caches by
	 * the raw string, so a path with and without the slash becomes two separate cache entries.
	 */
	String SAVEAS = "/icons/saveas_edit.gif";
	String COPY = "/icons/copy.gif";
	String COPY2 = "/icons/copy2.gif";
	String REFRESH = "/icons/eclipse3_update.gif";
	String LINK = "/icons/link.png";
	String PREFS = "/icons/preferences.gif";
	String ALIGN_R = "icons/alignright.gif";
	String ALIGN_M = "icons/alignmiddle.gif";
	String LOCK = "icons/lock.gif";
	String DELETE = "icons/close.gif";
	String CUT = "icons/cut.gif";
	String INCLUDE = "icons/include.gif";
	/**
	 * ImageHolder shows this for both throwableInfo and thrown attribute slices.
	 */
	String EXCLUDE = "icons/exclude.gif";
	String HELP = "icons/eclipse3_help.gif";
	String BOOKMARK = "icons/bookmark.gif";
	String REMOVE = "icons/eclipse3_remove.gif";
	String REMOVEALL = "icons/removeall.gif";
	String CLEAR = "icons/eclipse3_clear.gif";
	String TEXT = "icons/textfield.gif";
	String FONT = "icons/eclipse3_font.gif";
	String TIP = "icons/tipoftheday.gif";
	String FLAG = "icons/flag.png";
	/**
	 * Same path string as FLAG, so both names share one cached Image in ImageHolder.
	 */
	String PIN = "icons/flag.png";
	String CATCH = "icons/exc_catch.gif";
	String THROWN = "icons/thrown.gif";
	String SPREAD = "icons/alignwidth.gif";
	String COLUMNS = "icons/columns.gif";
	/**
	 * Fallback icon in ImageHolder for message and mdc slices and for any unmatched slice type or
	 * attribute.
	 */
	String PROPS = "icons/prop_ps.gif";
	String DATABASE = "icons/database.gif";
	String TABLE = "icons/database_table.png";
	String QUERY = "icons/query.gif";
	String QUERY2 = "icons/query-red.gif";
	String QUERY3 = "icons/committer.png";
	String RUN = "icons/run_exc.gif";
	String ADD = "icons/add.gif";
	String APPLICATION = "icons/domain.gif";
	String COMPONENT = "icons/component.gif";
	String CATEGORY = "icons/class.gif";
	String THREAD = "icons/trace_start.gif";
	String HOST = "icons/host.gif";
	String PIE = "icons/pie.gif";
	String MAP = "icons/map.gif";
	String BARS = "icons/bars.gif";
	String VIEW = "icons/eclipse3_view.gif";
	String DOTS = "icons/dots.png";
	String FILTER = "icons/filter.gif";
	String FILTER2 = "icons/filter-red.gif";
	String FEED = "icons/feed.gif";
	String NEWFEED = "icons/add_feed.gif";
	String PERSP = "icons/persp.gif";
	String REPOSITORY = "icons/repository.gif";
	String DASHBOARD = "icons/dashboard.gif";
	String COUNTER = "icons/counter.gif";
	String PAUSE = "/icons/pause.gif";
	String PLAY = "/icons/play.gif";
	String CLOCK = "/icons/clock.gif";
	String UP = "/icons/select_prev.gif";
    String DOWN = "/icons/select_next.gif";
    String LEFT = "/icons/e_back.gif";
    String RIGHT = "/icons/e_forward.gif";
    String CONNECTION = "/icons/connection.gif";
    String EXPORT = "/icons/eclipse3_export.gif";
    String IMPORT = "/icons/eclipse3_import.gif";
    String REDO = "/icons/eclipse3_redo.gif";
    String UNDO = "/icons/eclipse3_undo.gif";
    String PACKAGE = "/icons/package_obj.gif";
    String PACKAGE_EMPTY = "/icons/package_empty.gif";
    String LICENSE = "/icons/license.png";
    String SECURITY = "/icons/key.gif";
    String STOP = "/icons/eclipse3_stop.gif";
    String CUSTOM1 = "/icons/custom1.png";
    String CUSTOM2 = "/icons/custom2.png";
    String CUSTOM3 = "/icons/custom3.png";
    String CUSTOM4 = "/icons/custom4.png";
    String CUSTOM5 = "/icons/custom5.png";
    String CUSTOM6 = "/icons/custom6.png";
    String CUSTOM7 = "/icons/custom7.png";
    String SHARE = "/icons/contacts.png";
    String JIRA = "/icons/jira.png";
    String PLUGIN = "/icons/plugin.gif";
    /**
     * Differs from CUSTOM7 only by the leading slash, so ImageHolder keeps a separate cache entry
     * for each.
     */
    String AI = "icons/custom7.png";
}
