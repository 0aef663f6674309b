/*
 * Maps named keys to image resource paths for application, severity, toolbar, database, tree and
 * playback icons. Each key is a string path under icons; most name a gif file, a few a png, and
 * some paths start with a slash while others do not.
 */
package com.braterio.logfaces.client;

public interface IImageKeys
{
	/* Application icons */
	public static final String LFS16 = "icons/lf-16x16.gif";
	/**
	 * The tray key points to the 32 by 32 icon, while LFS16 above points to the 16 by 16 one.
	 */
	public static final String TRAY = "icons/lf-32x32.gif";
	
	/* Severity levels */
	public static final String SEV_TRACE = "icons/trace.gif";
	/**
	 * The severity keys cover six levels, trace to fatal, each with its own file.
	 */
	public static final String SEV_DEBUG = "icons/level_debug3.gif";
	public static final String SEV_INFO = "icons/message_info.gif";
	public static final String SEV_WARN = "icons/task_warning_misc.gif";
	public static final String SEV_ERROR = "icons/message_error.gif";
	public static final String SEV_FATAL = "icons/level_fatal2.gif";
	public static final String TASK = "icons/eclipse3_task.gif";
	public static final String EDIT = "icons/eclipse3_edit.gif";
	/**
	 * This and the next two paths begin with a slash, unlike their neighbours; callers receive
	 * each string exactly as written.
	 */
	public static final String SAVEAS = "/icons/saveas_edit.gif";
	public static final String REFRESH = "/icons/eclipse3_update.gif";
	public static final String PREFS = "/icons/preferences.gif";
	public static final String ALIGN_R = "icons/alignright.gif";
	public static final String ALIGN_M = "icons/alignmiddle.gif";
	/**
	 * Key names do not always match file names: DELETE uses close.gif.
	 */
	public static final String DELETE = "icons/close.gif";
	public static final String HELP = "icons/eclipse3_help.gif";
	public static final String REMOVE = "icons/eclipse3_remove.gif";
	public static final String CLEAR = "icons/eclipse3_clear.gif"; 
	public static final String TEXT = "icons/textfield.gif";
	public static final String FONT = "icons/eclipse3_font.gif";
	public static final String TIP = "icons/tipoftheday.gif";
	public static final String CATCH = "icons/exc_catch.gif";
	public static final String SPREAD = "icons/alignwidth.gif";
	public static final String COLUMNS = "icons/columns.gif";
	
	public static final String DATABASE = "icons/database.gif";
	/**
	 * TABLE is a png while the other database keys are gifs, so the extension must be kept as
	 * written.
	 */
	public static final String TABLE = "icons/database_table.png";
	public static final String QUERY = "icons/query.gif";
	
	public static final String RUN = "icons/run_exc.gif";
	public static final String ADD = "icons/add.gif";
	/**
	 * Another key named differently from its file: APPLICATION uses domain.gif.
	 */
	public static final String APPLICATION = "icons/domain.gif";
	public static final String CATEGORY = "icons/category.gif";
	public static final String HOST = "icons/host.gif";
	public static final String VIEW = "icons/eclipse3_view.gif";
	public static final String FEED = "icons/feed.gif";
	public static final String NEWFEED = "icons/add_feed.gif";
	public static final String PERSP = "icons/persp.gif";
	public static final String REPOSITORY = "icons/repository.gif";
	
	
	/**
	 * Every path from here through LICENSE begins with a slash.
	 */
	public static final String PAUSE = "/icons/pause.gif";
	public static final String PLAY = "/icons/play.gif";
	public static final String CONNECTION = "/icons/connection.gif";
	public static final String EXPORT = "/icons/eclipse3_export.gif";
	public static final String IMPORT = "/icons/eclipse3_import.gif";
	public static final String REDO = "/icons/eclipse3_redo.gif";
	public static final String UNDO = "/icons/eclipse3_undo.gif";
	public static final String PACKAGE = "/icons/package_obj.gif";
	public static final String PACKAGE_EMPTY = "/icons/package_empty.gif";
	public static final String LICENSE = "/icons/license.png";
	
}
