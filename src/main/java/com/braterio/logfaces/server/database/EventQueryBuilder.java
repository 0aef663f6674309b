/*
 * Builds JPA criteria queries over EventEntity with the CriteriaBuilder of a Hibernate session or
 * stateless session. It makes full-event queries ordered by timestamp, multi-column stats queries,
 * and a single-column lookup by id. The event and stats queries share buildPredicate, which
 * restricts to the request's time window and adds the filter rules. buildConditionPredicate turns
 * each condition into one comparison or LIKE.
 */
package com.braterio.logfaces.server.database;

import com.google.common.collect.Lists;

import com.braterio.logfaces.server.criteria.Condition;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.JexlCriteria;
import com.braterio.logfaces.server.criteria.Rule;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.StatelessSession;

public class EventQueryBuilder {

    private CriteriaBuilder criteriaBuilder;

    public EventQueryBuilder(Session session) {
        criteriaBuilder = session.getCriteriaBuilder();
    }

    public EventQueryBuilder(StatelessSession session) {
        criteriaBuilder = session.getCriteriaBuilder();
    }

    /**
     * Sorts by timestamp descending only for DESCENDING; any other order value, including null,
     * sorts ascending.
     */
    public CriteriaQuery buildEventQuery(QueryParams criteria) {

        CriteriaQuery query = criteriaBuilder.createQuery(EventEntity.class);
        Root root = query.from(EventEntity.class);
        Path date = root.get(EventAttribute.loggerTimeStamp.name());

        query.orderBy(new Order[] { criteria.getOrder() == com.braterio.logfaces.server.core.Order.DESCENDING ? criteriaBuilder.desc(date) : criteriaBuilder.asc(date) });

        query.where(buildPredicate(root, criteria));

        return query;
    }

    /**
     * Each entry in columns must be an EventEntity attribute name; rows come back as Object[] in
     * the same order as the list.
     */
    public CriteriaQuery buildStatsQuery(QueryParams criteria, List columns) {

        CriteriaQuery query = criteriaBuilder.createQuery(Object[].class);
        Root root = query.from(EventEntity.class);

        query.where(buildPredicate(root, criteria));

        List fields = Lists.newArrayList();

        for (String name : (List<String>) columns) {
            fields.add(root.get(name));
        }

        return query.multiselect(fields);
    }

    /**
     * Selects one attribute from the entity whose id equals eventId, typed as plain Object.
     */
    public CriteriaQuery buildSingleQuery(Object eventId, String column) {

        CriteriaQuery query = criteriaBuilder.createQuery(Object.class);
        Root root = query.from(EventEntity.class);
        List fields = Lists.newArrayList();

        fields.add(root.get(column));

        query.where( criteriaBuilder.equal(root.get("id"), eventId));

        return query.multiselect(fields);
    }

    /**
     * Both time bounds are inclusive, and when criteria carries no filter a new JexlCriteria
     * stands in; if the filter has no rules, only the time window applies.
     */
    protected Predicate buildPredicate(Root root, QueryParams criteria) {

        Path date = root.get(EventAttribute.loggerTimeStamp.name());
        CriteriaFilter filter = criteria.getCriteria() != null ? criteria.getCriteria() : new JexlCriteria();

        List andPred = Lists.newArrayList();
        List orPred = Lists.newArrayList();

        andPred.add( criteriaBuilder.greaterThanOrEqualTo(date, criteria.getFromTime()));
        andPred.add( criteriaBuilder.lessThanOrEqualTo(date, criteria.getToTime()));

        // conditions of a rule are AND-ed, the rules themselves are OR-ed
        List orExpr = Lists.newArrayList();

        // e.g. rules [level >= x, thrown = true] and [logger contains y] give time AND ((level >=
        // x AND thrown = true) OR logger LIKE %y%).
        for (Rule rule : filter.getRules()) {

            List andExpr = Lists.newArrayList();
            for (Condition condition : rule.getConditions()) {

                Predicate predicate = buildConditionPredicate(root, condition, criteria);
                andExpr.add(predicate);
            }

            // A rule with no conditions becomes an empty conjunction, which JPA treats as true, so
            // that rule matches every event in the window.
            orExpr.add( criteriaBuilder.and((Predicate[]) andExpr.toArray(new Predicate[0])));
        }

        if (!orExpr.isEmpty()) {
            orPred.add( criteriaBuilder.or((Predicate[]) orExpr.toArray(new Predicate[0])));
        }

        List allPred = Lists.newArrayList();
        allPred.add( criteriaBuilder.and((Predicate[]) andPred.toArray(new Predicate[0])));
        if (!orPred.isEmpty()) {
            allPred.add( criteriaBuilder.and((Predicate[]) orPred.toArray(new Predicate[0])));
        }

        return criteriaBuilder.and((Predicate[]) allPred.toArray(new Predicate[0]));
    }

    /**
     * column name comes from the attribute, and the value is first converted to the column's type
     * by QueryUtils.normalizeValue.
     */
    protected Predicate buildConditionPredicate(Root root, Condition condition, QueryParams criteria) {

        String as = EventAttribute.toColumnName(condition.getAttribute());
        Object dm = QueryUtils.normalizeValue(condition);

        // more, emore, less and eless cast the value to Comparable, so it must be one; an
        // operation not listed in the switch falls through to the equality at the end.
        switch (condition.getOperation()) {

            case is:

                return criteriaBuilder.equal(root.get(as), dm);
            case isnot:

                return criteriaBuilder.notEqual(root.get(as), dm);
            case more:

                return criteriaBuilder.greaterThan(root.get(as), (Comparable) dm);
            case emore:

                return criteriaBuilder.greaterThanOrEqualTo(root.get(as), (Comparable) dm);
            case less:

                return criteriaBuilder.lessThan(root.get(as), (Comparable) dm);
            case eless:

                return criteriaBuilder.lessThanOrEqualTo(root.get(as), (Comparable) dm);
            case contains:
            // contains and regex both become a substring LIKE; with escaping on, the value passes
            // through SqlDialect.escapeLikePattern before it is wrapped.
            case regex:

                // With escaping on, backslash is registered as the LIKE escape character; either
                // way the value is wrapped, e.g. abc becomes the pattern %abc%.
                if (criteria.isEscapeSql()) {
                    dm = SqlDialect.escapeLikePattern(dm.toString());
                    return criteriaBuilder.like(root.get(as), String.format("%%%s%%", dm), '\\');
                }

                return criteriaBuilder.like(root.get(as), String.format("%%%s%%", dm));
            case notcontains:
            case noregex:

                // Same wrapping and escaping as contains, negated with notLike.
                if (criteria.isEscapeSql()) {
                    dm = SqlDialect.escapeLikePattern(dm.toString());
                    return criteriaBuilder.notLike(root.get(as), String.format("%%%s%%", dm), '\\');
                }

                return criteriaBuilder.notLike(root.get(as), String.format("%%%s%%", dm));
        }

        return criteriaBuilder.equal(root.get(as), dm);
    }
}
