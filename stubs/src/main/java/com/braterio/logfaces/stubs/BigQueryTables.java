package com.braterio.logfaces.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for BigQuery's storage: the datasets and tables of one project held in memory, with
 * the rows they were sent. Values are kept typed by the table's schema: STRING as String,
 * INTEGER as Long, FLOAT as Double, NUMERIC as BigDecimal, BOOLEAN as Boolean and TIMESTAMP as
 * Long microseconds since the epoch.
 */
public class BigQueryTables {

	/** one table: its schema fields in order, its partitioning and its rows */
	public static class Table {
		final String dataset;
		final String name;
		JsonArray fields;
		JsonObject timePartitioning;
		final List<Object[]> rows = new ArrayList<>();

		Table(String dataset, String name, JsonArray fields) {
			this.dataset = dataset;
			this.name = name;
			this.fields = fields;
		}

		int indexOf(String column) {
			for (int i = 0; i < fields.size(); i++) {
				if (fieldName(i).equalsIgnoreCase(column)) {
					return i;
				}
			}
			return -1;
		}

		String fieldName(int i) {
			return fields.get(i).getAsJsonObject().get("name").getAsString();
		}

		String fieldType(int i) {
			return fields.get(i).getAsJsonObject().get("type").getAsString().toUpperCase();
		}

		/** converts a JSON row to typed values; a field the schema lacks is an error */
		synchronized Object[] toRow(JsonObject json) {
			Object[] row = new Object[fields.size()];
			for (Map.Entry<String, JsonElement> e : json.entrySet()) {
				int i = indexOf(e.getKey());
				if (i < 0) {
					throw new IllegalArgumentException("no such field: " + e.getKey());
				}
				row[i] = e.getValue().isJsonNull() ? null : convert(fieldType(i), e.getValue().getAsString());
			}
			return row;
		}

		synchronized void add(Object[] row) {
			rows.add(row);
		}

		synchronized List<Object[]> snapshot() {
			return new ArrayList<>(rows);
		}
	}

	private final Map<String, String> datasets = new ConcurrentHashMap<>();
	private final Map<String, Table> tables = new ConcurrentHashMap<>();

	public boolean hasDataset(String dataset) {
		return datasets.containsKey(dataset);
	}

	public String getLocation(String dataset) {
		return datasets.get(dataset);
	}

	public void createDataset(String dataset, String location) {
		datasets.putIfAbsent(dataset, location == null || location.isEmpty() ? "US" : location);
	}

	public void dropDataset(String dataset) {
		datasets.remove(dataset);
		tables.keySet().removeIf(k -> k.startsWith(dataset + "."));
	}

	public Table getTable(String dataset, String table) {
		return tables.get(dataset + "." + table);
	}

	public Table createTable(String dataset, String table, JsonArray fields) {
		Table t = new Table(dataset, table, fields);
		tables.put(dataset + "." + table, t);
		return t;
	}

	public boolean dropTable(String dataset, String table) {
		return tables.remove(dataset + "." + table) != null;
	}

	/** a value in its stored form, from its text as JSON or SQL gives it */
	static Object convert(String type, String text) {
		switch (type) {
			case "INTEGER":
			case "INT64":
				return new BigDecimal(text).longValue();
			case "FLOAT":
			case "FLOAT64":
				return Double.parseDouble(text);
			case "NUMERIC":
			case "BIGNUMERIC":
				return new BigDecimal(text);
			case "BOOLEAN":
			case "BOOL":
				return Boolean.parseBoolean(text);
			case "TIMESTAMP":
				return timestampMicros(text);
			default:
				return text;
		}
	}

	/** ISO-8601 or "yyyy-MM-dd HH:mm:ss[.f]" text in UTC, or seconds since the epoch */
	static long timestampMicros(String text) {
		try {
			return new BigDecimal(text).movePointRight(6).longValue();
		} catch (NumberFormatException notNumber) {
			OffsetDateTime time;
			try {
				time = OffsetDateTime.parse(text);
			} catch (Exception notIso) {
				time = LocalDateTime.parse(text.replace(' ', 'T').replace("UTC", "").trim(), DateTimeFormatter.ISO_LOCAL_DATE_TIME)
						.atOffset(ZoneOffset.UTC);
			}
			return time.toEpochSecond() * 1000000L + time.getNano() / 1000;
		}
	}

	/** a stored value as the REST API writes it in a row */
	static String format(String type, Object value, boolean int64Timestamp) {
		if (value == null) {
			return null;
		}
		if ("TIMESTAMP".equals(type)) {
			long micros = (Long) value;
			return int64Timestamp ? Long.toString(micros) : BigDecimal.valueOf(micros).movePointLeft(6).toPlainString();
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		return value.toString();
	}
}
