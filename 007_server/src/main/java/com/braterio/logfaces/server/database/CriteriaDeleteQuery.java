/*
 * Builds a SQL DELETE for a BigQuery table from QueryParams: an inclusive time window on the
 * logger timestamp, plus the criteria rules. Each condition goes through where, which adds it to
 * the DeleteQuery's top-level condition list; sqlbuilder joins that list with AND. toSql validates
 * the query and then renders it.
 */
package com.braterio.logfaces.server.database;

import com.google.cloud.bigquery.TableId;
import com.healthmarketscience.sqlbuilder.BinaryCondition;
import com.healthmarketscience.sqlbuilder.ComboCondition;
import com.healthmarketscience.sqlbuilder.Condition;
import com.healthmarketscience.sqlbuilder.CustomCondition;
import com.healthmarketscience.sqlbuilder.CustomSql;
import com.healthmarketscience.sqlbuilder.DeleteQuery;
import com.braterio.logfaces.server.criteria.CriteriaType;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.Rule;

import java.util.List;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class CriteriaDeleteQuery extends DeleteQuery {

	public CriteriaDeleteQuery(TableId table) {
		// The table is named as dataset.table, with no project and no quoting.
		super(String.format("%s.%s", table.getDataset(), table.getTable()));
	}

	public String toSql() {
		// validate makes sqlbuilder check the query's structure and throw on an invalid query
		// before any text is produced.
		return validate().toString();
	}
	
	public CriteriaDeleteQuery where(Condition condition) {
		super.addCondition(condition);
		return this;
	}

	public CriteriaDeleteQuery whereCriteria(QueryParams inputParams) {

		// Both bounds are printed as UTC ISO-8601 strings and wrapped in TIMESTAMP(), and both
		// comparisons are inclusive.
		DateTimeFormatter fmt = ISODateTimeFormat.dateTime().withZoneUTC();

		CustomSql fromUTC = new CustomSql(String.format("TIMESTAMP('%s')", fmt.print(inputParams.getFromTime())));
		this.where(new BinaryCondition(BinaryCondition.Op.GREATER_THAN_OR_EQUAL_TO, new CustomSql(EventAttribute.loggerTimeStamp.toMongoColumn()), fromUTC));

		CustomSql toUTC = new CustomSql(String.format("TIMESTAMP('%s')", fmt.print(inputParams.getToTime())));
		this.where(new BinaryCondition(BinaryCondition.Op.LESS_THAN_OR_EQUAL_TO, new CustomSql(EventAttribute.loggerTimeStamp.toMongoColumn()), toUTC));
	
		List<Rule> rules = inputParams.getCriteria().getRules();
		CriteriaType rootType = inputParams.getCriteria().getType();
		// A single rule under an OR root adds its conditions directly to the top-level list, so
		// they are ANDed with the time window.
		if (rules.size() == 1 && rootType.isOR()) {
			for (com.braterio.logfaces.server.criteria.Condition cnd : rules.get(0).getConditions()) {
				this.where(toBinaryCondition(cnd, inputParams));
			}
			
		} else {
			// rules are joined by the root type, conditions within a rule by its inverse
			ComboCondition orGroup = new ComboCondition(rootType.isOR() ? ComboCondition.Op.OR : ComboCondition.Op.AND);
			// The group is attached before it is filled; sqlbuilder reads it only at render time,
			// so the rules added below still appear. For example, an OR root with rules [a, b] and
			// [c] gives (a AND b) OR (c).
			this.where(orGroup);
			
			for (Rule rule : inputParams.getCriteria().getRules()) {
				ComboCondition andGroup = new ComboCondition(rootType.isOR() ? ComboCondition.Op.AND : ComboCondition.Op.OR);
				for (com.braterio.logfaces.server.criteria.Condition cnd : rule.getConditions()) {
					andGroup.addCondition(toBinaryCondition(cnd, inputParams));
				}
				orGroup.addCondition(andGroup);
			}
		}

		return this;
	}

	private Condition toBinaryCondition(final com.braterio.logfaces.server.criteria.Condition cnd, QueryParams inputParams) {

		String column = EventAttribute.toBQColumnName(cnd.getAttribute());
		Object value = QueryUtils.toCriteriaValue(cnd);

		switch (cnd.getOperation()) {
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
			// LIKE wildcards in the value are escaped only when params ask for it; otherwise % and
			// _ in the value act as wildcards.
			if (inputParams.isEscapeSql()) {
				value = EscapedLikeExpression.escapeLike(value.toString());
			}
			// %% in the format string is a literal %, so the value err becomes the pattern %err%.
			return BinaryCondition.like(new CustomSql(column), String.format("%%%s%%", value));
		case notcontains:
			if (inputParams.isEscapeSql()) {
				value = EscapedLikeExpression.escapeLike(value.toString());
			}
			return BinaryCondition.notLike(new CustomSql(column), String.format("%%%s%%", value));

		case regex: {
			// Regex conditions are written as raw SQL, so the value is escaped by toStringLiteral
			// before being placed inside single quotes.
			String expr = String.format("REGEXP_CONTAINS(%s, '%s')", column, toStringLiteral(value));
			return new CustomCondition(new CustomSql(expr));
		}
		case noregex: {
			String expr = String.format("NOT REGEXP_CONTAINS(%s, '%s')", column, toStringLiteral(value));
			return new CustomCondition(new CustomSql(expr));
		}

		default:
			// Any operation not listed above falls back to equality.
			return BinaryCondition.equalTo(new CustomSql(column), value);
		}
	}

	private static String toStringLiteral(Object value) {
		// Backslashes are doubled first and quotes are escaped second; in the reverse order, the
		// backslash added before each quote would also be doubled. For example, a'b\ becomes
		// a\'b\\.
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
	}

	@Override
	public DeleteQuery addCondition(Condition cond) {
		// where calls super.addCondition, so routing this override through where does not recurse.
		return this.where(cond);
	}

}
