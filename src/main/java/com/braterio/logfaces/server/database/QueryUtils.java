/*
 * Static helpers for the query code: releasing Hibernate sessions, result sets and file writers;
 * normalizing condition values to the types the stores compare against; adding a time window to a
 * MongoDB query; building column lists from a distribution and an access filter; turning a result
 * row into a MongoDB document; and reading line-based files. No state is kept, and apart from
 * readLines(File) delegating to readLines(String) the helpers do not call one another.
 */
package com.braterio.logfaces.server.database;

import com.google.common.collect.Lists;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.braterio.logfaces.server.access.AccessFilter;
import com.braterio.logfaces.server.conf.MdcMapping;
import com.braterio.logfaces.server.criteria.Condition;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.stats.Distribution;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.ScrollableResults;
import org.hibernate.Transaction;

public class QueryUtils {

	private static final Logger log = LogManager.getLogger(QueryUtils.class);

	/**
	 * close hibernate resources and flush file
	 * @param session
	 * @param rs
	 * @param fileWriter
	 */
	public static void closeResources(Object session, ScrollableResults rs, Writer fileWriter) {

		// close file writer
		try {
			// Each resource is released in its own try block, so a failure on one is logged and
			// the others are still closed, in the order file, result set, session.
			if (fileWriter != null) {
				fileWriter.flush();
				fileWriter.close();
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		// close scrollable resultset
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		// session is typed as Object so either a Session or a StatelessSession can be passed;
		// anything else is left untouched.
		if (session != null) {

			// commit and close session
			if (session instanceof org.hibernate.Session) {
				final org.hibernate.Session s = (org.hibernate.Session) session;
				Transaction tx = s.getTransaction();
				// An active transaction is committed, not rolled back, before the session closes.
				if (tx != null && tx.isActive()) {
					try {
						tx.commit();
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
				try {
					s.close();
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			} else	if (session instanceof org.hibernate.StatelessSession) {
				final org.hibernate.StatelessSession s = (org.hibernate.StatelessSession) session;
				Transaction tx = s.getTransaction();
				if (tx != null && tx.isActive()) {
					try {
						tx.commit();
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
				try {
					s.close();
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * normalize condition value type as might be an integer or string
	 */
	public static Object normalizeValue(Condition condition) {

		// Attributes are compared by their String.valueOf form, so an enum or a plain string both
		// match and a null attribute matches none of the cases.
		Object v = condition.getValue();

		if (v == null) {
			// A null value becomes an empty string and is returned as is.
			v = "";

		} else if (EventAttribute.loggerLevel.name().equals(String.valueOf(condition.getAttribute()))) {

			if (v instanceof Integer) {
				return v;

			} else if (v instanceof LfsLevel) {
				return ((LfsLevel) v).intLevel();

			} else if (v instanceof String) {

				try {
					// A numeric string such as '400' becomes the integer 400; other strings fall
					// through to lookup by level name.
					return Integer.parseInt(v.toString());
				} catch (NumberFormatException e) {
				}
			}

			// Level names and any other value types are resolved through LfsLevel.toLevel on their
			// text form.
			return LfsLevel.toLevel(v.toString()).intLevel();

		} else if (EventAttribute.thrown.name().equals(String.valueOf(condition.getAttribute()))) {

			if (v instanceof Boolean) {
				return v;

			} else if (v instanceof String) {
				// parseBoolean yields true only for 'true' in any letter case, false for every
				// other string; other value types are returned unchanged.
				return Boolean.parseBoolean(v.toString());

			}

		} else if (EventAttribute.sequenceNumber.name().equals(String.valueOf(condition.getAttribute()))) {

			if (v instanceof String) {
				// sequence number given as string, keep it if not numeric
				try {
					// Example: '42' becomes the Long 42 while 'abc' stays a string; non-string
					// values are returned unchanged.
					return Long.parseLong(v.toString());
				} catch (NumberFormatException e) {
				}
			}

		}

		return v;
	}

	/**
	 * apply time range to mongodb query
	 * 
	 * @param query
	 * @param partition
	 */
	public static void applyTimeRange(DBObject query, Partition partition) {

		// Both ends of the interval are inclusive.
		Date from = partition.getInterval().getStart().toDate();
		Date to = partition.getInterval().getEnd().toDate();

		// The query must already hold a DBObject under the timestamp column; its $gte and $lte
		// entries are overwritten with the partition's interval.
		DBObject constraints = (DBObject) query.get(EventAttribute.loggerTimeStamp.toMongoColumn());
		constraints.put("$gte", from);
		constraints.put("$lte", to);

	}

	/**
	 * build column names list
	 * 
	 * @param event
	 * @param filter
	 */
	public static List buildColumnNames(Distribution event, AccessFilter filter) {

		// Order is kept: the distribution's columns first, then filter columns not already listed.
		List columns = Lists.newArrayList(event.columns());

		if (filter != null) {
			for (String col : filter.getColumns()) {
				if (!columns.contains(col)) {
					columns.add(col);
				}
			}
		}

		List dbColumns = Lists.newArrayList();
		
		for (String column : (List<String>) columns) {

			column = EventAttribute.toColumnName(column);

			// skip "mdc0" column
			if ("mdc0".equals(column)) {
				continue;
			}

			dbColumns.add(column);
		}

		return dbColumns;
	}

	/**
	 * build JSON object
	 * 
	 * @param row
	 * @param params
	 * @return
	 */
	public static DBObject buildDbObject(Object[] row, List params) {

		DBObject event = new BasicDBObject();

		for (int i = 0; i < row.length; i++) {
			try {

				// Row values pair with params by index; a missing or invalid entry throws, is
				// logged, and only that field is left out.
				String param = (String) params.get(i);

				EventAttribute a = EventAttribute.fromString(param);

				if (a.isMDC()) {
					// MDC attributes are renamed through MdcMapping before conversion to a Mongo
					// column name.
					event.put(EventAttribute.toMongoColumn(MdcMapping.getMappedName(param)), row[i]);

				} else {
					event.put(EventAttribute.toMongoColumn(param), row[i]);
				}

			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}

		return event;
	}

	/**
	 * read file to lines
	 * 
	 * @param file
	 * @return
	 */
	public static List readLines(File file) {
		try {
			// Any failure, including a missing file, yields an empty list here, while the String
			// overload throws.
			return readLines(file.getCanonicalPath());
		} catch (Exception e) {}
		return Lists.newArrayList();
	}

	/**
	 * read lines, skipping empty lines and comments
	 * 
	 * @param filename
	 * @return
	 */
	public static List readLines(String filename) {

		try {

			List list = Lists.newArrayList();

			// The file is read with the platform's default charset and closed by
			// try-with-resources.
			try (BufferedReader inputStream = new BufferedReader(
					new InputStreamReader(new FileInputStream(filename)))) {

				String l;
				while ((l = inputStream.readLine()) != null) {
					l = l.trim();
					// Lines are trimmed first, so indented comments and whitespace-only lines are
					// skipped too.
					if (l.startsWith("#") || l.length() <= 0) {
						continue;
					}
					list.add(l);
				}
			}

			return list;

		} catch(Throwable e) {
				// I/O errors reach the caller unchecked through rethrow.
				throw rethrow(e);
		}

	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
