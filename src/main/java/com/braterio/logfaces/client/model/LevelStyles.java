/*
 * Keeps one style per log level for the client, built once from user preferences with hardcoded
 * defaults as fallback, and writes edited styles back to preferences. The lazily created singleton
 * fills its level-keyed map from LfsLevels in its constructor. It reads keys of the form
 * level-fg-N, level-bg-N and level-img-N, where N is the level's integer value. Callers read
 * copies through getStyles or a live style through getStyle, and submit edits through setStyles,
 * which replaces the map and persists every level. Default, darker and bookmark colors are shared
 * static constants.
 */
package com.braterio.logfaces.client.model;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.MainPlugin;
import org.springframework.util.StringUtils;
import com.braterio.logfaces.server.log4j.LfsLevels;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class LevelStyles
{
    private static LevelStyles instance;

    /**
     * Keyed by log4j level integer; the TreeMap keeps iteration in ascending level order.
     */
    private Map<Integer, LevelStyle> styles = new TreeMap<Integer, LevelStyle>();
    /**
     * Returned by getStyle for levels with no entry: white background, black text and no image.
     */
    private LevelStyle defaultStyle;

    /**
     * Light per-level row backgrounds used as defaults; the _D variants below are darker versions
     * of the same hues.
     */
    public static final Color BG_WARN = new Color(null, 255, 255, 240);
    public static final Color BG_FATAL = new Color(null, 240, 240, 240);
    public static final Color BG_ERROR = new Color(null, 255, 240, 240);
    public static final Color BG_DEBUG = new Color(null, 240, 255, 240);
    public static final Color BG_TRACE = new Color(null, 230, 240, 255);
    public static final Color BG_INFO   = new Color(null, 255, 255, 255);
    
    public static final Color BG_TRACE_D = new Color(null, 139, 182, 216);
    public static final Color BG_DEBUG_D = new Color(null, 204, 227, 195);
    public static final Color BG_INFO_D   = new Color(null, 255, 255, 255);
    public static final Color BG_WARN_D = new Color(null, 250, 246, 179);
    public static final Color BG_ERROR_D = new Color(null, 250, 184, 193);
    public static final Color BG_FATAL_D = new Color(null, 204, 204, 204);
    
    /**
     * Colors for bookmarked rows, used by getBookmarkStyle regardless of level.
     */
    public static final Color BG_DRILL = new Color(null,   0, 80, 160);
    public static final Color FG_DRILL = new Color(null,  255, 255, 50);

    public static final Color FG_DEBUG = new Color(null, 128, 128, 128);

    public static final Color FG_DEFAULT = new Color(null, 0, 0, 0);

    public static final Color RULER_WARN = new Color(null, 255, 255, 0);
    public static final Color RULER_FATAL = new Color(null, 0, 0, 0);
    public static final Color RULER_ERROR = new Color(null, 255, 0, 0);
    public static final Color RULER_EXCEPT = new Color(null, 0, 80, 160);
    

    public static LevelStyles getInstance()
    {
        if (instance == null)
        {
            instance = new LevelStyles();
        }
        
        return instance;
    }
    
    private LevelStyles()
    {
        // Only levels listed by LfsLevels get an entry; any other level falls back to defaultStyle
        // in getStyle.
        List<Level> levels = LfsLevels.toList();

        for (Level level: levels)
        {
            LevelStyle style = new LevelStyle();
            style.setBackground(getColor(level.toInt(), false));
            style.setForeground(getColor(level.toInt(), true));
            style.setImage(getImage(level.toInt()));
            style.setImageDescriptor(getImageDescriptor(level.toInt()));
            style.setImageResource(getImageResource(level.toInt()));
            styles.put(level.toInt(), style);
        }
        defaultStyle = new LevelStyle();
        defaultStyle.setBackground(LevelStyles.BG_INFO);
        defaultStyle.setForeground(LevelStyles.FG_DEFAULT);
    }

    protected Color getColor(int level, boolean fg)
    {
        try
        {
            // Colors are stored as comma-separated components, e.g. level-bg-30000 holding
            // "250,246,179" yields Color(250,246,179).
            String key = (fg ? "level-fg-" + level : "level-bg-" + level);
            String rgb = Application.getPrefs().get(key, null);
            
            if (rgb == null)
            {
                return (fg ? getDefaultForeground(level) : getDefaultBackground(level));
            }
            else
            {
                String[] split = StringUtils.tokenizeToStringArray(rgb, ",");  
                return new Color(null, Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]));
            }
        }
        catch (NumberFormatException e)
        {
            return (fg ? getDefaultForeground(level) : getDefaultBackground(level));
        }
    }

    protected void persistColor(int level, boolean fg)
    {
        LevelStyle style = styles.get(level);
        
        String key = (fg ? "level-fg-" + level : "level-bg-" + level);
        Color color = (fg ? style.getForeground() : style.getBackground());
        // Writes the same r,g,b format that getColor parses, so a saved color round-trips; the
        // level must already have a style in the map.
        Application.getPrefs().put(key, color.getRed() + "," + color.getGreen() + "," + color.getBlue());
    }
    
    /**
     * Picks the first bucket whose upper bound the level does not exceed, so non-standard levels
     * map to the next standard one above them. With log4j's values, a level of 15000 passes DEBUG
     * (10000) and lands on INFO (20000), giving BG_INFO. Levels above FATAL also get BG_INFO.
     */
    public Color getDefaultBackground(int level)
    {
        if (level <= Level.TRACE_INT)
        {
            return BG_TRACE;
        }
        if (level <= Level.DEBUG_INT)
        {
            return BG_DEBUG;
        }
        if (level <= Level.INFO_INT)
        {
            return BG_INFO;
        }
        if (level <= Level.WARN_INT)
        {
            return BG_WARN;
        }
        if (level <= Level.ERROR_INT)
        {
            return BG_ERROR;
        }
        if (level <= Level.FATAL_INT)
        {
            return BG_FATAL;
        }

        return BG_INFO;
    }

    /**
     * TRACE, DEBUG and anything below DEBUG's value are drawn in grey; every other level is drawn
     * in black.
     */
    public Color getDefaultForeground(int level)
    {
        if (level <= Level.DEBUG_INT)
        {
            return FG_DEBUG;
        }
            
        return FG_DEFAULT;
    }

    /**
     * Only exact standard levels have a darker constant; for others the current style's background
     * is reused, or, if there is none, the preference or default color.
     */
    public Color getDarkerBackground(int level)
    {
        switch (level)
        {
        case Level.TRACE_INT:
            return BG_TRACE_D;
        case Level.DEBUG_INT:
            return BG_DEBUG_D;
        case Level.INFO_INT:
            return BG_INFO_D;
        case Level.WARN_INT:
            return BG_WARN_D;
        case Level.ERROR_INT:
            return BG_ERROR_D;
        case Level.FATAL_INT:
            return BG_FATAL_D;
        default:
            LevelStyle style = styles.get(level);
            return (style != null ? style.getBackground() : getColor(level, false));
        }
    }
    
    /**
     * A user-chosen image path in level-img-N takes precedence over the built-in icon path.
     */
    protected String getImageResource(int level)
    {
        String resource = Application.getPrefs().get("level-img-" + level, null);
        
        if (resource != null)
        {
            return resource;
        }
        return getDefaultImageResource(level);    
    }

    protected ImageDescriptor getImageDescriptor(int level)
    {
        // has user set up any custom image for this level?
        String resource = Application.getPrefs().get("level-img-" + level, null);
        if (resource == null)
        {
            return getDefaultImageDescriptor(level);
        }
        else
        {
            String id = resource;
            // The stored preference value is passed to MainPlugin as an image path, the same form
            // as the defaults below.
            return MainPlugin.getImageDescriptor(id);
        }
    }

    public ImageDescriptor getDefaultImageDescriptor(int level)
    {
        switch (level)
        {
        case Level.TRACE_INT:
            return MainPlugin.getImageDescriptor("icons/trace.gif");
        case Level.DEBUG_INT:
            return MainPlugin.getImageDescriptor("icons/level_debug3.gif");
        case Level.INFO_INT:
            return MainPlugin.getImageDescriptor("icons/message_info.gif");
        case Level.WARN_INT:
            return MainPlugin.getImageDescriptor("icons/task_warning_misc.gif");
        case Level.ERROR_INT:
            return MainPlugin.getImageDescriptor("icons/message_error.gif");
        case Level.FATAL_INT:
            return MainPlugin.getImageDescriptor("icons/level_fatal2.gif");
        default:
            // Unknown levels get a generic help icon. getDefaultImageResource returns the matching
            // path, so the two switches must be kept in agreement.
            return MainPlugin.getImageDescriptor("icons/eclipse3_help.gif");
        }
    }

    public String getDefaultImageResource(int level)
    {
        switch (level)
        {
        case Level.TRACE_INT:
            return "icons/trace.gif";
        case Level.DEBUG_INT:
            return "icons/level_debug3.gif";
        case Level.INFO_INT:
            return "icons/message_info.gif";
        case Level.WARN_INT:
            return "icons/task_warning_misc.gif";
        case Level.ERROR_INT:
            return "icons/message_error.gif";
        case Level.FATAL_INT:
            return "icons/level_fatal2.gif";
        default:
            return "icons/eclipse3_help.gif";
        }
    }

    
    /**
     * Allocates a new SWT Image on every call, from the preference path when one is set and
     * otherwise from the level's default icon.
     */
    protected Image getImage(int level)
    {
        // has user set up any custom image for this level?
        String imageResource = Application.getPrefs().get("level-img-" + level, null);
        if (imageResource == null)
        {
            return getDefaultImage(level);
        }

        return getImageDescriptor(level).createImage();
    }

    public Image getDefaultImage(int level)
    {
        ImageDescriptor id = getDefaultImageDescriptor(level);
        
        // Guards against a descriptor lookup that returns null, in which case the style has no
        // image.
        if (id == null)
        {
            return null;
        }
        else
        {
            return id.createImage();
        }
    }

    protected void persistImage(int level)
    {
        LevelStyle style = styles.get(level);
        // Levels with no style are skipped, leaving any earlier preference unchanged.
        if (style != null)
            Application.getPrefs().put("level-img-" + level, style.getImageResource());
    }

    /**
     * Returns clones in a new map so callers can edit styles without touching the live map; the
     * clones still share Color and Image objects with it.
     */
    public Map<Integer, LevelStyle> getStyles()
    {
        Map<Integer, LevelStyle> ret = new TreeMap<Integer, LevelStyle>();
        
        for (Integer key : styles.keySet())
        {
            ret.put(key, styles.get(key).clone());
        }
        
        return ret;
    }

    /**
     * Built from the hardcoded defaults only, ignoring preferences, and allocates fresh images on
     * each call; nothing is stored.
     */
    public Map<Integer, LevelStyle> getDefaultStyles()
    {
        Map<Integer, LevelStyle> ret = new TreeMap<Integer, LevelStyle>();        
        List<Level> levels = LfsLevels.toList();
        
        for (Level level: levels)
        {
            LevelStyle style = new LevelStyle();
            style.setBackground(getDefaultBackground(level.toInt()));
            style.setForeground(getDefaultForeground(level.toInt()));
            style.setImage(getDefaultImage(level.toInt()));
            style.setImageDescriptor(getDefaultImageDescriptor(level.toInt()));
            style.setImageResource(getDefaultImageResource(level.toInt()));
            ret.put(level.toInt(), style);
        }
        
        return ret;
    }
    
    public LevelStyle getBookmarkStyle(int level)
    {
        LevelStyle style = new LevelStyle();
        style.setBackground(LevelStyles.BG_DRILL);
        style.setForeground(LevelStyles.FG_DRILL);
        style.setImage(getDefaultImage(level));
        style.setImageDescriptor(getDefaultImageDescriptor(level));
        style.setImageResource(getDefaultImageResource(level));
        
        return style;
    }
    
    /**
     * Returns true when any entry in newStyles differs from the current one, including keys with
     * no current style, since equals(null) is false. Keys dropped from newStyles do not count as a
     * change but are still removed by the clear below.
     */
    public boolean setStyles(Map<Integer, LevelStyle> newStyles)
    {
        boolean dirty = false;
        
        for (Integer key: newStyles.keySet())
        {
            if (!newStyles.get(key).equals(styles.get(key)))
            {
                dirty = true;
                break;
            }
        }
        
        // Stores clones so later edits to the caller's map do not leak in, then writes everything
        // to preferences.
        styles.clear();
        for (Integer key : newStyles.keySet())
        {
            styles.put(key, newStyles.get(key).clone());
        }

        persist();
        
        return dirty;
    }
    
    /**
     * Saves foreground, background and image path for each level from LfsLevels, under the same
     * keys the constructor reads.
     */
    public void persist()
    {
        List<Level> levels = LfsLevels.toList();

        for (Level level: levels)
        {
            persistColor(level.toInt(), true);
            persistColor(level.toInt(), false);
            persistImage(level.toInt());
        }
    }
    
    public LevelStyle getStyle(int level)
    {
        // Returns the live stored object, not a copy, so changes to it alter what later callers
        // see until the next setStyles.
        LevelStyle ret = styles.get(level);
        
        return (ret == null ? defaultStyle : ret);
    }
    
}
