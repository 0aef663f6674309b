/*
 * Wraps a map of query options and offers typed getters and setters over it. Setters store values
 * under fixed keys, and getters cast them back. Most getters catch a missing key or a value of the
 * wrong type and return a fallback instead, such as an hour either side of now for the time range
 * or ascending order. The map is shared, so anything written through a setter or put is seen by
 * whoever holds the map from the constructor or from getValues.
 */
package com.braterio.logfaces.server.database;

import com.google.common.collect.Maps;
import com.braterio.logfaces.server.core.Order;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.stats.StatCategory;
import com.braterio.logfaces.server.util.Util;

import java.util.Map;

import org.joda.time.Interval;

public class QueryParams {
	/**
	 * Raw-typed backing map, so any object can sit under any key, and each getter checks the type
	 * by casting.
	 */
	private Map values;

	public QueryParams() {
		this.values = Maps.newHashMap();
	}

	/**
	 * Keeps the given map itself rather than a copy, so later put calls write into the caller's
	 * map. A null map makes put and getName throw, while the guarded getters fall back to their
	 * defaults.
	 */
	public QueryParams(Map params) {
		this.values = params;
	}

	public void put(String key, Object value) {
		this.values.put(key, value);
	}

	public void setName(String name) {
		put("name", name);
	}

	public String getName() {
		// getOrDefault returns the fallback only when the key is absent; a key present with a null
		// value makes toString throw.
		return this.values.getOrDefault("name", "query").toString();
	}

	public int getPageSize(int defaultValue) {
		// The cast needs an Integer: a pageSize stored as Long 50 or as the String "50" throws
		// ClassCastException, which is swallowed so that defaultValue comes back. A key mapped to
		// null ends up here too, through the unboxing NullPointerException.
		try {
			return this.values.containsKey("pageSize") ? ((Integer) this.values.get("pageSize")).intValue()
					: defaultValue;
		} catch (Exception e) {
		}
		return defaultValue;
	}

	public void setPageSize(int pageSize) {
		put("pageSize", Integer.valueOf(pageSize));
	}

	public int getLimit(int defaultValue) {
		try {
			return this.values.containsKey("limit") ? ((Integer) this.values.get("limit")).intValue() : defaultValue;
		} catch (Exception e) {
		}
		return defaultValue;
	}

	public void setLimit(int limit) {
		put("limit", Integer.valueOf(limit));
	}

	public long getFromTime() {
		// Without fromTime the window starts 3600000 ms, one hour, before now, so with toTime also
		// absent getInterval spans two hours centred on the call. The value must be a Long, so an
		// Integer millisecond count also falls back to the default.
		try {
			return this.values.containsKey("fromTime") ? ((Long) this.values.get("fromTime")).longValue()
					: System.currentTimeMillis() - 3600000L;
		} catch (Exception e) {
		}
		return System.currentTimeMillis() - 3600000L;
	}

	public void setFromTime(long fromTime) {
		put("fromTime", Long.valueOf(fromTime));
	}

	public String getFromTimeString() {
		return Util.formatTimestamp(getFromTime());
	}

	public long getToTime() {
		// Defaults to one hour after now, read from the clock separately from getFromTime, so two
		// calls a moment apart give slightly different bounds.
		try {
			return this.values.containsKey("toTime") ? ((Long) this.values.get("toTime")).longValue()
					: System.currentTimeMillis() + 3600000L;
		} catch (Exception e) {
		}
		return System.currentTimeMillis() + 3600000L;
	}

	public void setToTime(long toTime) {
		put("toTime", Long.valueOf(toTime));
	}

	public String getToTimeString() {
		return Util.formatTimestamp(getToTime());
	}

	public boolean isCompress() {
		try {
			// Compression is on unless compress is stored as Boolean false; a missing or
			// non-Boolean value gives true, as fetchLocation does below.
			return this.values.containsKey("compress") ? ((Boolean) this.values.get("compress")).booleanValue() : true;
		} catch (Exception e) {
		}
		return true;
	}

	public void setCompress(boolean compress) {
		put("compress", Boolean.valueOf(compress));
	}

	public boolean isFetchThrowable() {
		try {
			return this.values.containsKey("fetchThrowable")
					? ((Boolean) this.values.get("fetchThrowable")).booleanValue() : false;
		} catch (Exception e) {
		}
		return false;
	}

	public void setFetchThrowable(boolean fetchThrowable) {
		put("fetchThrowable", Boolean.valueOf(fetchThrowable));
	}

	public boolean isFetchLocation() {
		try {
			return this.values.containsKey("fetchLocation")
					? ((Boolean) this.values.get("fetchLocation")).booleanValue() : true;
		} catch (Exception e) {
		}
		return true;
	}

	public void setFetchLocation(boolean fetchLocation) {
		put("fetchLocation", Boolean.valueOf(fetchLocation));
	}

	public boolean isEscapeSql() {
		try {
			// Both tests must pass, so only a stored Boolean true turns escaping on; anything
			// else, including a non-Boolean value, gives false.
			return (this.values.containsKey("escapeSql")) && (((Boolean) this.values.get("escapeSql")).booleanValue());
		} catch (Exception e) {
		}
		return false;
	}

	public void setEscapeSql(boolean escapeSql) {
		put("escapeSql", Boolean.valueOf(escapeSql));
	}

	public CriteriaFilter getCriteria() {
		try {
			return this.values.containsKey("criteria") ? (CriteriaFilter) this.values.get("criteria") : null;
		} catch (Exception e) {
		}
		return null;
	}

	public void setCriteria(CriteriaFilter criteria) {
		put("criteria", criteria);
	}

	public Order getOrder() {
		// An explicit order key wins over descendingOrder: {descendingOrder: true} alone gives
		// DESCENDING, but if order is also present Order.toOrder decides. No key, or a conversion
		// that throws, gives ASCENDING.
		try {
			if (this.values.containsKey("order")) {
				return Order.toOrder(this.values.get("order"));
			}
			if (this.values.containsKey("descendingOrder")) {
				return ((Boolean) this.values.get("descendingOrder")).booleanValue() ? Order.DESCENDING
						: Order.ASCENDING;
			}
		} catch (Exception e) {
		}
		return Order.ASCENDING;
	}

	public void setOrder(Order order) {
		put("order", order);
	}

	/**
	 * Reads the same limit key as getLimit, with the same Integer-only cast and fallback.
	 */
	public int getLimitOrDefault(int defaultValue) {
		try {
			return this.values.containsKey("limit") ? ((Integer) this.values.get("limit")).intValue() : defaultValue;
		} catch (Exception e) {
		}
		return defaultValue;
	}

	/**
	 * Writes the same key as setLimit.
	 */
	public void setLimitValue(int limitValue) {
		put("limit", Integer.valueOf(limitValue));
	}

	public StatCategory getStatCategory() {
		try {
			// A missing key makes get return null and toString throw; the catch turns that into
			// StatCategory.none, as it does for a name valueOf does not know.
			return StatCategory.valueOf(this.values.get("statcategory").toString());
		} catch (Exception e) {
		}
		return StatCategory.none;
	}

	public void setStatCategory(StatCategory statCategory) {
		put("statcategory", statCategory);
	}

	public long getStatRate() {
		try {
			// The default rate is 3600000 ms, one hour; the stored value must be a Long.
			return this.values.containsKey("statrate") ? ((Long) this.values.get("statrate")).longValue() : 3600000L;
		} catch (Exception e) {
		}
		return 3600000L;
	}

	public void setStatRate(long rateInMillis) {
		put("statrate", Long.valueOf(rateInMillis));
	}

	public EventAttribute getAttribute() {
		try {
			return this.values.containsKey("attribute") ? (EventAttribute) this.values.get("attribute") : null;
		} catch (Exception e) {
		}
		return EventAttribute.loggerLevel;
	}

	public void setAttribute(EventAttribute attribute) {
		put("attribute", attribute);
	}

	public Map getComponents() {
		try {
			// A stored components map is returned live. Without one, a fresh empty map is built on
			// each call and never stored, so changes to it are lost.
			if (this.values.containsKey("components")) {
				return (Map) this.values.get("components");
			}
		} catch (Exception e) {
		}
		return Maps.newHashMap();
	}

	public void setComponents(Map components) {
		put("components", components);
	}

	public String getMdc() {
		try {
			// An absent or non-String mdc gives the empty string.
			return this.values.containsKey("mdc") ? (String) this.values.get("mdc") : "";
		} catch (Exception e) {
		}
		return "";
	}

	public void setMdc(String mdc) {
		put("mdc", mdc);
	}

	public Map getTags() {
		try {
			if (this.values.containsKey("tags")) {
				return (Map) this.values.get("tags");
			}
		} catch (Exception e) {
		}
		return Maps.newHashMap();
	}

	public void setTags(Map tags) {
		put("tags", tags);
	}

	public String getRegex() {
		try {
			return this.values.containsKey("regex") ? (String) this.values.get("regex") : "";
		} catch (Exception e) {
		}
		return "";
	}

	public void setRegex(String regex) {
		put("regex", regex);
	}

	public String getRegexGroup() {
		try {
			return this.values.containsKey("regexGroup") ? (String) this.values.get("regexGroup") : "";
		} catch (Exception e) {
		}
		return "";
	}

	public void setRegexGroup(String regexGroup) {
		put("regexGroup", regexGroup);
	}

	public String getRegexName() {
		try {
			return this.values.containsKey("regexName") ? (String) this.values.get("regexName") : "";
		} catch (Exception e) {
		}
		return "";
	}

	public void setRegexName(String regexName) {
		put("regexName", regexName);
	}

	public String getProjection() {
		try {
			return this.values.containsKey("projection") ? (String) this.values.get("projection") : "";
		} catch (Exception e) {
		}
		return "";
	}

	public void setProjection(String projection) {
		put("projection", projection);
	}

	/**
	 * Stores the interval's bounds as fromTime and toTime, which getInterval reads back.
	 */
	public void setTimeRange(Interval interval) {
		setFromTime(interval.getStartMillis());
		setToTime(interval.getEndMillis());
	}

	public Interval getInterval() {
		// Joda's Interval rejects an end before its start, so a toTime earlier than fromTime is
		// caught here and a zero-length interval at epoch 0 is returned.
		try {
			return new Interval(getFromTime(), getToTime());
		} catch (Exception e) {
		}
		return new Interval(0L, 0L);
	}

	/**
	 * Returns the backing map itself, so callers see and can change every stored option.
	 */
	public Map getValues() {
		return this.values;
	}
}
