/*
 * Turns QueryParams into Hibernate Criteria restrictions over EventEntity. Both prepare methods
 * set caching and a row limit, then applyRangeAndOrder adds an inclusive timestamp range and sort
 * order and passes on to applyFilter, which nests the filter's rules and conditions into
 * junctions. createPropertyCriteria builds a separate one-row lookup of a single property by id.
 * The storage type from DatabaseManager2 affects only the MySQL fetch size.
 */
package com.braterio.logfaces.server.database;

import com.braterio.logfaces.server.criteria.Condition;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.CriteriaType;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.Rule;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.StatelessSession;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class CriteriaBuilder {

	/**
	 * Ignores the params; every query runs against EventEntity.
	 */
	public static Class getEntityClass(final QueryParams param) {
		return EventEntity.class;
	}

	public static void prepareScroll(Criteria criteria, QueryParams params, int autoCommit) {
		criteria.setCacheable(false);
		if (DbDialect.MYSQL == DatabaseManager2.getInstance().getStorage().getType()) {
			// Integer.MIN_VALUE tells the MySQL driver to stream rows one at a time instead of
			// buffering the whole result.
			criteria.setFetchSize(Integer.MIN_VALUE);
		}
		// -1 means no row limit; any other value is passed to setMaxResults.
		if (autoCommit != -1) {
			criteria.setMaxResults(autoCommit);
		}
		applyRangeAndOrder(criteria, params);		
	}

	public static void prepareIdQuery(Criteria criteria, QueryParams params, int autoCommit) {
		criteria.setCacheable(false);
		// Selects only the id column instead of whole entities.
		criteria.setProjection(Projections.id());
		if (autoCommit != -1) {
			criteria.setMaxResults(autoCommit);
		}
		applyRangeAndOrder(criteria, params);
	}

	private static void applyRangeAndOrder(Criteria cr, final QueryParams params) {
		// Both bounds are inclusive, so an event stamped exactly at getToTime is returned.
		cr.add(Restrictions.ge("loggerTimeStamp", params.getFromTime()));
		cr.add(Restrictions.le("loggerTimeStamp", params.getToTime()));
		// Any order other than the two below leaves the result unsorted.
		switch (params.getOrder()) {
		case DESCENDING:
			cr.addOrder(Order.desc("loggerTimeStamp"));
			break;
		case ASCENDING:
			cr.addOrder(Order.asc("loggerTimeStamp"));
			break;
		default:
			break;
		}
		applyFilter(cr, params.getCriteria(), params.isEscapeSql());
	}

	private static void applyFilter(Criteria cr, final CriteriaFilter filter, final boolean escapeSql) {
		if (filter == null) {
			return;
		}
		final CriteriaType rootType = filter.getType();

		// Rules are joined by the root type, and the conditions inside each rule by
		// rootType.inverse(). If the inverse of an OR root is not OR, rules [a, b] and [c] give (a
		// AND b) OR c.
		final Junction or = rootType.isOR() ? Restrictions.disjunction() : Restrictions.conjunction();
		for (Rule rule : (List<Rule>) filter.getRules()) {
			final Junction and = rootType.inverse().isOR() ? Restrictions.disjunction() : Restrictions.conjunction();
			for (Condition con : (List<Condition>) rule.getConditions()) {
				// Each condition gets its own junction holding one restriction, which only adds
				// grouping.
				final Junction in = rootType.inverse().isOR() ? Restrictions.disjunction() : Restrictions.conjunction();
				final String attr = EventAttribute.toColumnName(con.getAttribute());
				// A null value comes back as an empty string, so value.toString() below never
				// fails; an empty contains pattern matches anywhere.
				Object value = QueryUtils.toCriteriaValue(con);
				switch (con.getOperation()) {
				case is:
					in.add(Restrictions.eq(attr, value));
					break;
				case isnot:
					in.add(Restrictions.ne(attr, value));
					break;
				case contains:
				// regex shares the contains branch, so its value is matched as a case-insensitive
				// substring anywhere in the column.
				case regex:
					if (escapeSql) {
						in.add(new EscapedLikeExpression(attr, value.toString(), MatchMode.ANYWHERE, true));
					} else {
						in.add(Restrictions.ilike(attr, value.toString(), MatchMode.ANYWHERE));
					}
					break;
				case notcontains:
				case noregex:
					if (escapeSql) {
						in.add(Restrictions.not(new EscapedLikeExpression(attr, value.toString(),
								MatchMode.ANYWHERE, true)));
					} else {
						in.add(Restrictions.not(Restrictions.ilike(attr, value.toString(), MatchMode.ANYWHERE)));
					}
					break;
				case more:
					in.add(Restrictions.gt(attr, value));
					break;
				case emore:
					in.add(Restrictions.ge(attr, value));
					break;
				case less:
					in.add(Restrictions.lt(attr, value));
					break;
				case eless:
					in.add(Restrictions.le(attr, value));
					break;
				default:
					throw new IllegalArgumentException(String.format(
							"not supported operation '%s' in criteria condition", con.getOperation().name()));
				}
				and.add(in);
			}
			or.add(and);
		}

		cr.add(or);
	}

	public static Criteria createPropertyCriteria(StatelessSession session, long id, String propertyName) {
		Criteria cr = session.createCriteria(EventEntity.class);
		cr.setCacheable(false);
		// Fetch size and max results limit the lookup to one row that holds only the named
		// property.
		cr.setFetchSize(1);
		cr.setMaxResults(1);
		cr.setProjection(Projections.property(propertyName));
		cr.add(Restrictions.eq("id", id));
		return cr;
	}

}
