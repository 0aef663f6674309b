/*
 * Builds BigQuery SELECT statements over a log table with the sqlbuilder library. The constructors
 * set the FROM table, and the QueryParams constructor adds the event columns, then the time range,
 * criteria, ordering and limit. A single rule's conditions are added straight to the WHERE clause;
 * several rules become an OR of per-rule AND groups. Each criteria condition maps to one
 * comparison, LIKE or REGEXP_CONTAINS, and toSql validates and renders the result.
 */
package com.braterio.logfaces.server.database;

import com.google.cloud.bigquery.TableId;
import com.healthmarketscience.sqlbuilder.BinaryCondition;
import com.healthmarketscience.sqlbuilder.ComboCondition;
import com.healthmarketscience.sqlbuilder.ComboCondition.Op;
import com.healthmarketscience.sqlbuilder.Condition;
import com.healthmarketscience.sqlbuilder.CustomCondition;
import com.healthmarketscience.sqlbuilder.CustomSql;
import com.healthmarketscience.sqlbuilder.OrderObject;
import com.healthmarketscience.sqlbuilder.SelectQuery;
import com.healthmarketscience.sqlbuilder.custom.postgresql.PgLimitClause;
import com.braterio.logfaces.server.conf.MdcMapping;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.Rule;

import java.util.List;

import org.joda.time.format.ISODateTimeFormat;

/**
 * BigQuery enabled query implementation
 */
public class EventQuery extends SelectQuery {

	public EventQuery(TableId baseTable) {
		this(baseTable, false);
	}

	public EventQuery(TableId baseTable, QueryParams params) {
		this(baseTable, false);
		addAttributeColumns(params);
		applyOptions(params);
	}

	public EventQuery(TableId baseTable, boolean distinct) {
		super(distinct);
		// The FROM name is dataset.table only; the project is not part of it.
		addCustomFromTable(String.format("%s.%s", baseTable.getDataset(), baseTable.getTable()));
		// Sets a JVM-wide system property on every construction, so sqlbuilder renders boolean
		// values as literals.
		System.setProperty("com.healthmarketscience.sqlbuilder.useBooleanLiterals", "true");
	}

	@Override
	public EventQuery addAllColumns() {
		super.addAllColumns();
		return this;
	}

	@Override
	public EventQuery addCustomColumns(Object... columns) {
		super.addCustomColumns(columns);
		return this;
	}

	@Override
	public EventQuery addCondition(Condition condition) {
		super.addCondition(condition);
		return this;
	}

	public EventQuery addAttributeColumns(QueryParams params) {
		// The _id column always comes first, whatever the params say.
		addCustomColumns(new CustomSql("_id"));
		for (var attrib : EventAttribute.values()) {
			if (attrib == EventAttribute.throwableInfo && !params.isFetchThrowable()) {
				continue;
			}
			if (attrib.isLocation() && !params.isFetchLocation()) {
				continue;
			}
			// mdc is left out here because it expands below into one numbered column per mapped
			// index.
			if (attrib != EventAttribute.mdc) {
				addCustomColumns(new CustomSql(attrib.toMongoColumn()));
			}
		}
		var mdc = EventAttribute.mdc.toMongoColumn();
		for (Integer i : MdcMapping.getIndices()) {
			// Indices are zero-based and the column names one-based, so index 0 yields the mdc
			// column name followed by 1.
			addCustomColumns(new CustomSql(mdc + (i + 1)));
		}
		return this;
	}

	public EventQuery addColumn(EventAttribute col) {
		addCustomColumns(new CustomSql(col.toMongoColumn()));
		return this;
	}

	public EventQuery addColumnNames(List<String> names) {
		for (var name : names) {
			addCustomColumns(new CustomSql(name));
		}
		return this;
	}

	public EventQuery addCountColumn(String countClause) {
		// For example, a clause of "*" yields COUNT(*).
		super.addCustomColumns(new CustomSql(String.format("COUNT(%s)", countClause)));
		return this;
	}

	public EventQuery setLimit(int max) {
		// Zero or a negative max adds no LIMIT.
		if (max > 0) {
			addCustomization(new PgLimitClause(max));
		}
		return this;
	}

	public EventQuery addTimeRange(long start, long end) {
		// Bounds render as UTC ISO timestamps; for example, 0 becomes
		// TIMESTAMP('1970-01-01T00:00:00.000Z').
		var dateFormat = ISODateTimeFormat.dateTime().withZoneUTC();
		CustomSql toTime, fromTime;
		// Long.MIN_VALUE and Long.MAX_VALUE mark open bounds, so either side of the range can be
		// omitted.
		if (start != Long.MIN_VALUE) {
			toTime = new CustomSql(String.format("TIMESTAMP('%s')", dateFormat.print(start)));
			addCondition(BinaryCondition.greaterThanOrEq(new CustomSql(EventAttribute.loggerTimeStamp.toMongoColumn()), toTime));
		}
		if (end != Long.MAX_VALUE) {
			fromTime = new CustomSql(String.format("TIMESTAMP('%s')", dateFormat.print(end)));
			addCondition(BinaryCondition.lessThanOrEq(new CustomSql(EventAttribute.loggerTimeStamp.toMongoColumn()), fromTime));
		}
		return this;
	}

	public EventQuery applyOptions(QueryParams params) {
		addTimeRange(params.getFromTime(), params.getToTime());
		List rules = params.getCriteria().getRules();
		// With one rule, its conditions join the query's WHERE clause directly, which ANDs them;
		// otherwise one OR group holds an AND group per rule.
		if (rules.size() == 1) {
			for (var c : ((Rule) rules.get(0)).getConditions()) {
				addCondition(buildCondition(c, params));
			}
		} else {
			var orCombo = new ComboCondition(Op.OR);
			addCondition(orCombo);
			for (var r : params.getCriteria().getRules()) {
				var partCombo = new ComboCondition(Op.AND);
				for (var c : r.getConditions()) {
					partCombo.addCondition(buildCondition(c, params));
				}
				orCombo.addCondition(partCombo);
			}
		}
		// Results are always ordered by the logger timestamp; only the direction comes from
		// params.
		addCustomOrdering(EventAttribute.loggerTimeStamp.toMongoColumn(), params.getOrder().isDecsending() ? OrderObject.Dir.DESCENDING : OrderObject.Dir.ASCENDING);
		// The default of -1 means that no LIMIT clause is added unless params hold a positive
		// limit.
		if (params.getLimitOrDefault(-1) > 0) {
			addCustomization(new PgLimitClause(params.getLimitOrDefault(-1)));
		}
		return this;
	}

	private Condition buildCondition(com.braterio.logfaces.server.criteria.Condition c, QueryParams params) {
		var column = EventAttribute.toBQColumnName(c.getAttribute());
		Object value = QueryUtils.normalizeValue(c);
		switch (c.getOperation()) {
		case is:
			return BinaryCondition.equalTo(new CustomSql(column), value);
		case isnot:
			return BinaryCondition.notEqualTo(new CustomSql(column), value);
		case more:
			return BinaryCondition.greaterThan(new CustomSql(column), value);
		case emore:
			return BinaryCondition.greaterThanOrEq(new CustomSql(column), value);
		case less:
			return BinaryCondition.lessThan(new CustomSql(column), value);
		case eless:
			return BinaryCondition.lessThanOrEq(new CustomSql(column), value);
		case contains:
			if (params.isEscapeSql()) {
				value = escapeLike(value.toString());
			}
			// Escaping happens first, so user % and _ match literally; "err" becomes the pattern
			// %err%.
			return BinaryCondition.like(new CustomSql(column), String.format("%%%s%%", value));
		case notcontains:
			if (params.isEscapeSql()) {
				value = escapeLike(value.toString());
			}
			return BinaryCondition.notLike(new CustomSql(column), String.format("%%%s%%", value));
		case regex:
			// The pattern is spliced into a quoted literal, so quotes and backslashes are escaped
			// first; a'b becomes 'a\'b'.
			String formattedString = String.format("REGEXP_CONTAINS(%s, '%s')", column, escapeStringLiteral(String.valueOf(value)));
			return new CustomCondition(new CustomSql(formattedString));
		case noregex:
			String formattedString2 = String.format("NOT REGEXP_CONTAINS(%s, '%s')", column, escapeStringLiteral(String.valueOf(value)));
			return new CustomCondition(new CustomSql(formattedString2));
		// Any other operation falls back to equality.
		default:
			return BinaryCondition.equalTo(new CustomSql(column), value);
		}
	}

	/**
	 * BigQuery's LIKE takes a backslash before a literal %, _ or backslash, written doubled in a
	 * string literal.
	 */
	private static String escapeLike(String value) {
		// Backslashes are replaced first; otherwise the backslashes added for % and _ would be
		// doubled again. For example, 50% becomes 50\\% in the SQL text, which the literal reads
		// as 50\% for LIKE.
		return value.replace("\\", "\\\\\\\\").replace("%", "\\\\%").replace("_", "\\\\_");
	}

	/**
	 * Escapes backslashes and single quotes for a quoted BigQuery string literal.
	 */
	private static String escapeStringLiteral(String value) {
		// Backslashes go first so that the backslash added before a quote is not itself doubled.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	public String toSql() {
		// validate() runs sqlbuilder's consistency check on the query before it is rendered.
		return validate().toString();
	}

}
