/*
 * Builds and holds the display style (background, foreground, icon) for each log level and reads
 * it from application preferences, falling back to built-in colors and icons. A single shared
 * instance is created on first use, and its constructor builds one EventStyle per LfsLevel. Colors
 * are stored under "level-fg-"/"level-bg-" keys as "r,g,b" text, and icon paths under "level-img-"
 * keys. Lookups for unknown levels get a plain default style. setStyles swaps in cloned styles and
 * then persist writes every level back to the preferences, in the same format getColor and the
 * image getters read.
 */
package com.braterio.logfaces.client.model;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.MainPlugin;
import org.springframework.util.StringUtils;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class EventStyles {
	/**
	 * Created by the first getInstance call and kept for the rest of the run.
	 */
	private static EventStyles instance;
	
	/**
	 * Keyed by level int; the TreeMap keeps levels in ascending order, which getStyles and
	 * setStyles copy through.
	 */
	private Map<Integer, EventStyle> styles = new TreeMap<Integer, EventStyle>(); 
	/**
	 * Returned by getStyle for any level missing from styles; it has colors but no image.
	 */
	private EventStyle defaultStyle;
	
	public static final Color BG_SELECTION 	= 		new Color(null, 182, 203, 203);
	
	public static final Color BG_LFS 				= 	new Color(null, 241, 245, 245);
	public static final Color BG_LFS2 				= 	new Color(null, 244, 247, 247);
	public static final Color FG_LFS 				= 	new Color(null, 113, 112, 116);
	
	public static final Color BG_TRACE 		= 		new Color(null, 230, 240, 255);
	public static final Color BG_DEBUG 	= 		new Color(null, 240, 255, 240);

	/**
	 * The _D variants are the darker shades handed out by getDarkerBackground for exact level
	 * matches.
	 */
	public static final Color BG_TRACE_D 	= 		new Color(null, 139, 182, 216);
	public static final Color BG_DEBUG_D 	= 		new Color(null, 204, 227, 195);
	public static final Color BG_INFO 	= 	new Color(null, 255, 255, 255);
	public static final Color BG_INFO_D 	= 		new Color(null, 255, 255, 255);
	
	public static final Color BG_WARN_D 	= 		new Color(null, 250, 246, 179);
	public static final Color BG_WARN 	= 		new Color(null, 255, 255, 220);

	public static final Color BG_ERROR_D 	= 		new Color(null, 250, 184, 193);
	public static final Color BG_ERROR 	= 		new Color(null, 255, 234, 240);

	public static final Color BG_FATAL 	= 		new Color(null, 240, 240, 240);

	public static final Color BG_FATAL_D 	= 		new Color(null, 204, 204, 204);
	
	public static final Color BG_DRILL = 		new Color(null, 0, 80, 160);
	public static final Color FG_DRILL = 		new Color(null, 255, 255, 50);

	public static final Color FG_DEBUG = 			new Color(null, 128, 128, 128);
	public static final Color FG_DEFAULT = 			new Color(null, 0, 0, 0);

	public static final Color BG_BOOKMARK = new Color(null, 204, 235, 195);
	public static final Color FG_BOOKMARK = new Color(null, 0, 0, 0);

	public static final Color RULER_WARN = 			new Color(null, 255, 255, 0);
	public static final Color RULER_FATAL = 			new Color(null, 0, 0, 0);
	public static final Color RULER_ERROR = 			new Color(null, 255, 0, 0);
	public static final Color RULER_EXCEPT = 			new Color(null, 0, 80, 160);
	
	public static EventStyles getInstance() {
		if (instance == null) 
			instance = new EventStyles();
		return instance;
	}
	
	private EventStyles() {
		EventStyle style;
		// The images come from getImage, which may call getDefaultImage. At that point the level's
		// style is not yet in styles, because the put comes last, so a new image is created from
		// the default descriptor.
		for (final LfsLevel level : LfsLevel.toList()) {
			style = new EventStyle();
			style.setBackground(getColor(level.intLevel(), false));
			style.setForeground(getColor(level.intLevel(), true));		
			style.setImage(getImage(level.intLevel()));
			style.setImageDescriptor(getImageDescriptor(level.intLevel()));
			style.setImageResource(getImageResource(level.intLevel()));
			styles.put(level.intLevel(), style);
		}
		defaultStyle = new EventStyle();
		defaultStyle.setBackground(EventStyles.BG_INFO);
		defaultStyle.setForeground(EventStyles.FG_DEFAULT);
	}
	
	/**
	 * For example, level 5 with fg=false reads key "level-bg-5", and a stored "10,20,30" becomes
	 * Color(10,20,30). A missing key, or a non-numeric part that makes parseInt throw a
	 * NumberFormatException, gives the built-in default for the level.
	 */
	protected Color getColor(final int level, final boolean fg) {
		try {
			final String key = ((fg)? "level-fg-" : "level-bg-")+level;
			final String rgb = Application.getPrefs().get(key, null);
			if (rgb == null)
				return ((fg)?	getDefaultForeground(level) : getDefaultBackground(level));

			final String[] split = StringUtils.tokenizeToStringArray(rgb, ",");
			return new Color(null, Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]));
		} catch (NumberFormatException e) {
			return ((fg)?	getDefaultForeground(level) : getDefaultBackground(level));
		} 
	}

	/**
	 * Writes the "r,g,b" text that getColor parses back. The level must already have a style in
	 * styles.
	 */
	protected void persistColor(final int level, final boolean fg) {
		final EventStyle style = styles.get(level);
		final String key = ((fg)? "level-fg-" : "level-bg-")+level;
		final Color color = ((fg)? style.getForeground() : style.getBackground());
		Application.getPrefs().put(key, color.getRed()+","+color.getGreen()+","+color.getBlue());
	}

	
	/**
	 * Walks TRACE, DEBUG, INFO, WARN, ERROR, FATAL in that order and returns the color of the
	 * first whose int value is not below level. A level above all of them gets BG_INFO.
	 */
	public Color getDefaultBackground(final int level) {
		if (level <= LfsLevel.TRACE.intLevel())
			return EventStyles.BG_TRACE;
		
		if (level <= LfsLevel.DEBUG.intLevel())
			return EventStyles.BG_DEBUG;
		
		if (level <= LfsLevel.INFO.intLevel())
			return EventStyles.BG_INFO;

		if (level <= LfsLevel.WARN.intLevel())
			return EventStyles.BG_WARN;
		
		if (level <= LfsLevel.ERROR.intLevel())
			return EventStyles.BG_ERROR;

		if (level <= LfsLevel.FATAL.intLevel())
			return EventStyles.BG_FATAL;
	
		return EventStyles.BG_INFO;
	}

	/**
	 * Any level whose int is at or below DEBUG's gets grey; every other level gets black.
	 */
	public Color getDefaultForeground(final int level) {
		if (level <= LfsLevel.DEBUG.intLevel())
			return EventStyles.FG_DEBUG;

		return EventStyles.FG_DEFAULT;
	}

	
	/**
	 * Only the six named level ints get a darker shade. Any other level falls back to getColor, so
	 * it still honours a stored preference.
	 */
	public Color getDarkerBackground(final int level) {
		switch (level) {
			case LfsLevel.TRACE_INT : return EventStyles.BG_TRACE_D;
			case LfsLevel.DEBUG_INT : return EventStyles.BG_DEBUG_D;
			case LfsLevel.INFO_INT : return EventStyles.BG_INFO_D;
			case LfsLevel.WARN_INT : return EventStyles.BG_WARN_D;
			case LfsLevel.ERROR_INT : return EventStyles.BG_ERROR_D;
			case LfsLevel.FATAL_INT : return EventStyles.BG_FATAL_D;			
		}
		
		return getColor(level, false);
	}
	
	/**
	 * Uses the same "level-img-" key as getImageDescriptor and getImage, so all three agree on
	 * which icon path a level has.
	 */
	protected String getImageResource(final int level) {
		final String resource = Application.getPrefs().get("level-img-"+level, null);
		if (resource != null)
			return resource;
		
		return getDefaultImageResource(level);
	}

	protected ImageDescriptor getImageDescriptor(final int level) {
		final String resource = Application.getPrefs().get("level-img-"+level, null);
		if (resource == null)
			return getDefaultImageDescriptor(level);
		
		return MainPlugin.getImageDescriptor(resource);
	}

	/**
	 * Its paths must stay in step with getDefaultImageResource, because a style stores both the
	 * descriptor and the path that persistImage saves.
	 */
	public ImageDescriptor getDefaultImageDescriptor(final int level) {
		switch (level) {
			case LfsLevel.TRACE_INT : return MainPlugin.getImageDescriptor("icons/trace.gif");
			case LfsLevel.DEBUG_INT : return MainPlugin.getImageDescriptor("icons/level_debug3.gif");
			case LfsLevel.INFO_INT : return MainPlugin.getImageDescriptor("icons/message_info.gif");
			case LfsLevel.WARN_INT : return MainPlugin.getImageDescriptor("icons/task_warning_misc.gif");
			case LfsLevel.ERROR_INT : return MainPlugin.getImageDescriptor("icons/message_error.gif");
			case LfsLevel.FATAL_INT : return MainPlugin.getImageDescriptor("icons/level_fatal2.gif");
		}
		return MainPlugin.getImageDescriptor("icons/eclipse3_help.gif");
	}

	public String getDefaultImageResource(final int level) {
		switch (level) {
			case LfsLevel.TRACE_INT : return  "icons/trace.gif";
			case LfsLevel.DEBUG_INT : return  "icons/level_debug3.gif";
			case LfsLevel.INFO_INT : return  "icons/message_info.gif";
			case LfsLevel.WARN_INT : return  "icons/task_warning_misc.gif";
			case LfsLevel.ERROR_INT : return  "icons/message_error.gif";
			case LfsLevel.FATAL_INT : return  "icons/level_fatal2.gif";
		}
		return  "icons/eclipse3_help.gif";
	}

	/**
	 * With a stored path, a new Image is created from the descriptor on each call. Without one,
	 * the default image is used.
	 */
	protected Image getImage(final int level) {
		final String image = Application.getPrefs().get("level-img-"+level, null);
		if (image == null)
			return getDefaultImage(level);
		
		return getImageDescriptor(level).createImage();
	}

	/**
	 * When the level already has a style, its existing Image is returned rather than a new one.
	 */
	public Image getDefaultImage(final int level) {
		EventStyle style = styles.get(level);
		if (style != null) {
			return style.getImage();
		} 

		final ImageDescriptor id = getDefaultImageDescriptor(level);
		if (id == null)
			return null;
		return id.createImage();
	}

	/**
	 * Levels without a style are skipped, so nothing is written for them.
	 */
	protected void persistImage(final int level) {
		final EventStyle style = styles.get(level);
		if (style != null)
			Application.getPrefs().put("level-img-"+level, style.getImageResource());
	}

	/**
	 * Clones let an editor change styles freely; nothing takes effect until they are passed to
	 * setStyles.
	 */
	public Map<Integer, EventStyle> getStyles() {
		Map<Integer, EventStyle> ret = new TreeMap<Integer, EventStyle>();
		for (Integer key : styles.keySet()) {
			ret.put(key, styles.get(key).clone());
		}
		return ret;
	}

	/**
	 * Ignores preferences entirely, and creates new Images on every call.
	 */
	public Map<Integer, EventStyle> getDefaultStyles() {
		Map<Integer, EventStyle> ret = new TreeMap<Integer, EventStyle>();
		EventStyle style;
		for (final LfsLevel level : LfsLevel.toList()) {
			style = new EventStyle();
			style.setBackground(getDefaultBackground(level.intLevel()));
			style.setForeground(getDefaultForeground(level.intLevel()));
			final ImageDescriptor id = getDefaultImageDescriptor(level.intLevel());
			style.setImage((id == null)? null : id.createImage());
			style.setImageDescriptor(id);
			style.setImageResource(getDefaultImageResource(level.intLevel()));
			ret.put(level.intLevel(), style);
		}
		return ret;
	}

	/**
	 * Fixed bookmark colors in bold. Only LoggingEventVO events get an icon, and it comes from the
	 * level's existing or built-in image, not from a configured one.
	 */
	public EventStyle getBookmarkStyle(final LogEvent event) {
		final EventStyle style = new EventStyle();
		style.setBackground(BG_BOOKMARK);
		style.setForeground(EventStyles.FG_BOOKMARK);
		style.setBold(true);
		if (event instanceof LoggingEventVO) {
			final int level = ((LoggingEventVO) event).getLoggerLevel();
			style.setImage(getDefaultImage(level));
			style.setImageDescriptor(getDefaultImageDescriptor(level));
			style.setImageResource(getDefaultImageResource(level));
		}
		return style;
	}
	
	/**
	 * Returns the stored style object itself, so changing it changes the live style.
	 */
	public EventStyle getStyle(final LogEvent event) {
		EventStyle ret = styles.get(event.getLoggerLevel());
		return ((ret==null)? defaultStyle : ret);
	}

	public EventStyle getStyle(final int level) {
		EventStyle ret = styles.get(level);
		return ((ret==null)? defaultStyle : ret);
	}

	/**
	 * dirty is true as soon as any entry in newStyles differs from the current one. Keys that are
	 * dropped do not count. For example, a map equal to the current styles returns false, yet it
	 * is still cloned in and persisted.
	 */
	public boolean setStyles(final Map<Integer, EventStyle> newStyles) {
		boolean dirty = false;
		
		for (Integer key : newStyles.keySet()) {
			if (!newStyles.get(key).equals(styles.get(key))) {
				dirty = true;
				break;
			}
		}
		
		styles.clear();
		for (Integer key : newStyles.keySet()) {
			styles.put(key, newStyles.get(key).clone());
		}
		persist();
		
		return dirty;
	}

	/**
	 * Writes the foreground, background and image path for every LfsLevel.
	 */
	public void persist() {
		for (final LfsLevel level : LfsLevel.toList()) {
			persistColor(level.intLevel(), true);
			persistColor(level.intLevel(), false);
			persistImage(level.intLevel());
		}		
	}
}
