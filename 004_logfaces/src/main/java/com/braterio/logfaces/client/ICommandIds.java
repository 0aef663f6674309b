/*
 * Defines string identifiers for the client's commands, grouped by area: general actions, database
 * query actions, view display, log perspectives, and workspace import and export. Each value
 * shares one common prefix followed by a distinct suffix; the interface holds only constants and
 * is read by referring to its fields.
 */
package com.braterio.logfaces.client;

public interface ICommandIds
{
	/**
	 * Interface fields are implicitly static and final compile-time constants, so their values are
	 * inlined into any class that uses them; changing a value means recompiling those classes too.
	 */
	public static final String CMD_OPEN = "com.braterio.logfaces.client.plugin.open";

	public static final String CMD_TOGGLE_NAV_VIEW = "com.braterio.logfaces.client.plugin.toggleNavView";
	public static final String CMD_CLOSE_ALL_VIEWS = "com.braterio.logfaces.client.plugin.closeAllViews";
	public static final String CMD_REFRESH_REPOSITORY = "com.braterio.logfaces.client.plugin.refreshRepository";
	public static final String CMD_CLEAR_REPOSITORY = "com.braterio.logfaces.client.plugin.clearRepository";
	public static final String CMD_PERSPECTIVE_WIZARD = "com.braterio.logfaces.client.plugin.perspectiveWizard";

	/**
	 * The suffix here is dbQueriesForm while the next constant ends in dbQuery; the two are
	 * separate ids despite similar names.
	 */
	public static final String CMD_SHOW_DB_FORM = "com.braterio.logfaces.client.plugin.dbQueriesForm";
	
	public static final String CMD_SHOW_DO_QUERY = "com.braterio.logfaces.client.plugin.dbQuery";
	public static final String CMD_ADD_QUERY = "com.braterio.logfaces.client.plugin.addQuery";
	public static final String CMD_REMOVE_QUERY = "com.braterio.logfaces.client.plugin.removeQuery";
	public static final String CMD_RENAME_QUERY = "com.braterio.logfaces.client.plugin.renameQuery";
	public static final String CMD_EXEC_QUERY = "com.braterio.logfaces.client.plugin.execQuery";
	public static final String CMD_SAVE_QUERY = "com.braterio.logfaces.client.plugin.saveQuery";
	public static final String CMD_EXPORT_QUERY = "com.braterio.logfaces.client.plugin.exportQuery";

	public static final String CMD_IMPORT_DATA = "com.braterio.logfaces.client.plugin.importData";
	public static final String CMD_UPDATE = "com.braterio.logfaces.client.plugin.update";
	public static final String CMD_SUPPORT = "com.braterio.logfaces.client.plugin.support";
	/**
	 * Suffixes do not always follow constant names: this one ends in licensing and the next in
	 * adminconsole.
	 */
	public static final String CMD_LICENSE = "com.braterio.logfaces.client.plugin.licensing";
	public static final String CMD_ADMIN = "com.braterio.logfaces.client.plugin.adminconsole";
	/**
	 * The two ignore ids differ only in their last word, logger versus location.
	 */
	public static final String CMD_IGNORE_LOGGER = "com.braterio.logfaces.client.plugin.ignorelogger";
	public static final String CMD_IGNORE_LOCATION = "com.braterio.logfaces.client.plugin.ignorelocation";
	
	/* View-related commands */
	public static final String CMD_SHOW_REPOSITORY = "com.braterio.logfaces.client.plugin.showRepository";
	public static final String CMD_SHOW_MYVIEWS = "com.braterio.logfaces.client.plugin.showMyViews";
	public static final String CMD_SHOW_MYQUERIES = "com.braterio.logfaces.client.plugin.showMyQueries";	
	public static final String CMD_SHOW_ADMIN = "com.braterio.logfaces.client.plugin.showAdmin";
	
	/* Perspective-related commands */
	public static final String CMD_NEW_DEBUG_PERSPECTIVE = "com.braterio.logfaces.client.plugin.debugLogPerspective";
	/**
	 * Like the debug id above it, the new-perspective ids run one per severity from debug to
	 * fatal, each a severity name followed by LogPerspective.
	 */
	public static final String CMD_NEW_INFO_PERSPECTIVE = "com.braterio.logfaces.client.plugin.infoLogPerspective";
	public static final String CMD_NEW_WARN_PERSPECTIVE = "com.braterio.logfaces.client.plugin.warnLogPerspective";
	public static final String CMD_NEW_ERR_PERSPECTIVE = "com.braterio.logfaces.client.plugin.errLogPerspective";
	public static final String CMD_NEW_FATAL_PERSPECTIVE = "com.braterio.logfaces.client.plugin.fatalLogPerspective";
	/**
	 * These last four perspective ids also end in LogPerspective but name no severity.
	 */
	public static final String CMD_DEL_LOG_PERSPECTIVE = "com.braterio.logfaces.client.plugin.removeLogPerspective";
	public static final String CMD_PROP_LOG_PERSPECTIVE = "com.braterio.logfaces.client.plugin.propLogPerspective";
	public static final String CMD_PAUSE_LOG_PERSPECTIVE = "com.braterio.logfaces.client.plugin.pauseLogPerspective" ;
	public static final String CMD_RESUME_LOG_PERSPECTIVE = "com.braterio.logfaces.client.plugin.resumeLogPerspective";
	
	/**
	 * Workspace export and import form the last pair of ids.
	 */
	public static final String CMD_EXPORT_WORKSPACE = "com.braterio.logfaces.client.plugin.exportWorkspace";
	public static final String CMD_IMPORT_WORKSPACE = "com.braterio.logfaces.client.plugin.importWorkspace";
	
	

}
