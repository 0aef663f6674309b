/*
 * Keeps a registry of named severity levels keyed by name, holding eight built-in levels on the
 * Log4j numeric scale plus custom ones added at run time. Each constructor call registers itself
 * in LEVELS and refuses a duplicate name, so lookups by name and by number all read the same
 * shared map. toList and getCustomLevels return sorted or filtered snapshots, and toLog4jLevel
 * maps a level onto the Log4j Level of the same name.
 */
package com.braterio.logfaces.server.log4j;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.Level;

public class LfsLevel implements Serializable, Comparable {

  private static final long serialVersionUID = 1581082L;

  // must be initialized before the level constants below register themselves
  private final static ConcurrentMap LEVELS = new ConcurrentHashMap();

  public final static LfsLevel OFF = new LfsLevel("OFF", Integer.MAX_VALUE);
  public final static LfsLevel FATAL = new LfsLevel("FATAL", 50000);
  public final static LfsLevel ERROR = new LfsLevel("ERROR", 40000);
  public final static LfsLevel WARN = new LfsLevel("WARN", 30000);
  public final static LfsLevel INFO = new LfsLevel("INFO", 20000);
  public final static LfsLevel DEBUG = new LfsLevel("DEBUG", 10000);
  public final static LfsLevel TRACE = new LfsLevel("TRACE", 5000);
  public final static LfsLevel ALL = new LfsLevel("ALL", Integer.MIN_VALUE);

  public final static int OFF_INT = Integer.MAX_VALUE;
  public final static int FATAL_INT = 50000;
  public final static int ERROR_INT = 40000;
  public final static int WARN_INT = 30000;
  public final static int INFO_INT = 20000;
  public final static int DEBUG_INT = 10000;
  public final static int TRACE_INT = 5000;
  public final static int ALL_INT = Integer.MIN_VALUE;

  private final String name;
  private final int intLevel;

  private LfsLevel(String name, int intLevel) {
    if (name == null || name.isEmpty()) {
      throw new IllegalArgumentException("Illegal null or empty Level name.");
    }
    this.name = name;
    this.intLevel = intLevel;
    // putIfAbsent makes registration atomic: if two threads create the same name, only one wins
    // and the other gets the exception, which forName relies on.
    if (LEVELS.putIfAbsent(name, this) != null) {
      throw new IllegalStateException("Level " + name + " has already been defined.");
    }
  }

  public int compareTo(LfsLevel second) {
    if (this.intLevel < second.intLevel) {
      return -1;
    } else {
      return (this.intLevel > second.intLevel) ? 1 : 0;
    }
  }

  @Override
  public int hashCode() {
    return this.name.hashCode();
  }

  @Override
  public String toString() {
    return this.name;
  }

  public int intLevel() {
    return this.intLevel;
  }

  public String name() {
    return this.name;
  }

  /**
   * Returns the registered level for the name, or creates it, so the value is ignored when the
   * name already exists. If another thread registers the name between the lookup and the
   * constructor, the exception is caught and that thread's level is returned.
   */
  public static LfsLevel forName(String name, int value) {
    LfsLevel result = (LfsLevel) LEVELS.get(name);
    if (result != null) {
      return result;
    } else {
      try {
        return new LfsLevel(name, value);
      } catch (IllegalStateException ex) {
        return (LfsLevel) LEVELS.get(name);
      }
    }
  }

  public static LfsLevel getLevel(String name) {
    return (LfsLevel) LEVELS.get(name);
  }

  /**
   * Returns the first level with exactly this number and falls back to DEBUG when none matches.
   * For example, 20000 gives INFO, and 12345 gives DEBUG unless a custom level uses 12345. The map
   * has no order, so if two names share a number either one may come back.
   */
  public static LfsLevel toLevel(int value) {
    Iterator it = LEVELS.values().iterator();
    LfsLevel level;
    do {
      if (!it.hasNext()) {
        return DEBUG;
      }
      level = (LfsLevel) it.next();
    } while (level.intLevel() != value);
    return level;
  }

  public static LfsLevel toLevel(String sArg) {
    return toLevel(sArg, DEBUG);
  }

  public static Level toLog4jLevel(String sArg) {
    return Level.toLevel(sArg);
  }

  /**
   * Maps through the name, so a custom level whose name Log4j does not know comes back as Log4j's
   * DEBUG.
   */
  public static Level toLog4jLevel(int value) {
    LfsLevel equivLevel = toLevel(value);
    return Level.toLevel(equivLevel.name());
  }

  public static LfsLevel toLevel(String sArg, LfsLevel defaultLevel) {
    if (sArg == null) {
      return defaultLevel;
    } else {
      String s = sArg.trim();
      // Matching ignores case and surrounding spaces, so " warn " finds WARN.
      LfsLevel result = (LfsLevel) LEVELS.get(toUpperCase(s));
      return result == null ? defaultLevel : result;
    }
  }

  private static String toUpperCase(String str) {
    return str.toUpperCase(Locale.ENGLISH);
  }

  public static List<LfsLevel> toList() {
    List result = new ArrayList(LEVELS.values());
    Collections.sort(result, new LfsLevelComparator());
    return result;
  }

  /**
   * Unlike toLevel(String), an unknown name throws instead of falling back, and a null name throws
   * from trim.
   */
  public static LfsLevel valueOf(String name) {
    String level = toUpperCase(name.trim());
    LfsLevel result = (LfsLevel) LEVELS.get(level);
    if (result != null) {
      return result;
    } else {
      throw new IllegalArgumentException("Unknown level constant [" + level + "].");
    }
  }

  /**
   * Only custom numbers can be removed, so the eight built-ins stay registered. It removes the
   * first level found with that number and reports whether the map changed.
   */
  public static boolean removeLevel(int value) {
    if (!isCustomLevel(value)) {
      return false;
    } else {
      Iterator it = LEVELS.values().iterator();
      LfsLevel level;
      do {
        if (!it.hasNext()) {
          return false;
        }
        level = (LfsLevel) it.next();
      } while (level.intLevel != value);
      return LEVELS.remove(level.name) != null;
    }
  }

  public boolean isCustom() {
    return isCustomLevel(this.intLevel);
  }

  /**
   * True for any number no built-in level uses: 20000 gives false and 15000 gives true.
   */
  public static boolean isCustomLevel(int value) {
    if (OFF.intLevel == value) {
      return false;
    } else if (FATAL.intLevel == value) {
      return false;
    } else if (ERROR.intLevel == value) {
      return false;
    } else if (WARN.intLevel == value) {
      return false;
    } else if (INFO.intLevel == value) {
      return false;
    } else if (DEBUG.intLevel == value) {
      return false;
    } else if (TRACE.intLevel == value) {
      return false;
    } else {
      return ALL.intLevel != value;
    }
  }

  public static List getCustomLevels() {
    List result = new ArrayList();
    // With exactly eight entries only the built-ins can be present, because their names are
    // registered first and removeLevel cannot remove them.
    if (LEVELS.size() == 8) {
      return result;
    } else {
      Iterator it = LEVELS.values().iterator();
      while (true) {
        while (it.hasNext()) {
          LfsLevel level = (LfsLevel) it.next();
          int intLevel = level.intLevel;
          // A level counts as custom by its number, not its name, so a custom name given a
          // built-in number is left out.
          if (OFF.intLevel != intLevel
                  && FATAL.intLevel != intLevel
                  && ERROR.intLevel != intLevel
                  && WARN.intLevel != intLevel
                  && INFO.intLevel != intLevel
                  && DEBUG.intLevel != intLevel
                  && TRACE.intLevel != intLevel
                  && ALL.intLevel != intLevel) {
            result.add(level);
          }
        }
        return result;
      }
    }
  }

  /**
   * The map runs from number to name. Each Integer key goes with its name to forName, so a name
   * already registered keeps its existing number.
   */
  public static void addCustomLevels(Map customLevels) {
    Iterator it = customLevels.keySet().iterator();
    while (it.hasNext()) {
      int value = (Integer) it.next();
      forName((String) customLevels.get(value), value);
    }

  }

  @Override
  public int compareTo(Object o) {
    return compareTo((LfsLevel) o);
  }
}
