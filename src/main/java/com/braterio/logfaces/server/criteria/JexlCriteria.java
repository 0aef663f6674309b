/*
 * Filters events with a JEXL boolean expression built from a list of rules, each of which holds
 * conditions. Conditions inside a rule are joined with the inverse of the criteria type, and the
 * rules are joined with the type itself. prepare compiles the expression into a new engine and
 * context, and qualify evaluates it with the event bound as "e". Rules round-trip through a dom4j
 * "criteria" element, with load recompiling at the end, and resolve fills ${attr} placeholders
 * from condition values.
 */
package com.braterio.logfaces.server.criteria;

import com.google.common.collect.Lists;
import com.braterio.logfaces.server.core.LogEvent;
import com.braterio.logfaces.server.log4j.LfsLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.MapContext;
import org.apache.commons.lang3.Strings;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * matches an event with a set of criteria.<br>
 *
 * rules are combined with the main operation (either AND or OR), while within
 * each rule specific conditions are combines with the reverse operation than
 * the main one.
 *
 *
 */
public class JexlCriteria implements CriteriaFilter, Cloneable {

    private CriteriaType type;

    private List rules = new ArrayList();

    /**
     * These are null until prepare builds them.
     */
    private transient Expression expression;

    private transient JexlContext context;

    private transient JexlEngine jexl;

    public JexlCriteria() {
        this(CriteriaType.OR);
    }

    public JexlCriteria(CriteriaType type) {
        super();
        this.type = type;
    }

    public JexlCriteria(Element e) {
        this();
        load(e);
    }

    public JexlCriteria(List rules) {
        this();
        setRules(rules);
    }

    public JexlCriteria(List rules, CriteriaType type) {
        this(type);
        setRules(rules);
    }

    /**
     * creates criteria filter with one rule for minimum log level. {@link LfsLevel#TRACE}   *
     * @return criteria filter which essentially allows everything
     */
    public static CriteriaFilter makeAllInclusiveCriteria() {
        // A single rule with one condition, log level emore TRACE.
        final JexlCriteria criteria = new JexlCriteria();
        criteria
            .addRule()
            .addCondition(EventAttribute.loggerLevel,
                Operation.emore,
                LfsLevel.TRACE);
        return criteria;
    }

    @Override
    public void setType(CriteriaType type) {
        this.type = type;
    }

    @Override
    public CriteriaType getType() {
        return this.type;
    }

    @Override
    public List getRules() {
        return rules;
    }

    @Override
    public void setRules(List rules) {
        // The list is stored by reference and not recompiled here, so prepare must run again
        // before qualify reflects the change.
        this.rules = rules;
    }

    @Override
    public void addRules(List rules) {
        this.rules.addAll(rules);
    }

    @Override
    public CriteriaFilter clone() {
        // The clone keeps the same type but has no compiled expression; prepare() must run
        // before qualify() on it.
        final JexlCriteria clone = new JexlCriteria(type);
        for (Rule rule : (List<Rule>) rules)
            clone.rules.add(rule.clone());
        return clone;
    }

    @Override
    public Collection getAttrNames() {
        // A TreeSet, so the names come back sorted and without duplicates.
        final Collection all = new TreeSet();
        for (Rule rule : (List<Rule>) rules)
            for (Condition condition : rule.getConditions())
                all.add(String.valueOf(condition.getAttribute()));
        return all;
    }

    @Override
    public void isolate(List attributes) {
        for (Rule rule : (List<Rule>) Lists.newArrayList(rules)) {
            for (Condition condition : (List<Condition>) Lists.newArrayList(rule.getConditions()))
                if (!attributes.contains(condition.getAttribute()))
                    rule.removeCondition(condition);
            if (rule.getConditions().isEmpty()) {
                for (String attr : (List<String>) attributes)
                    rule.addCondition(attr, Operation.isnot, "");
            }
        }
    }

    /**
     *
     * substitutes attributes in string with list of values from all rules.<br>
     * handles is, contains and regex operations.
     *
     */
    @Override
    public String resolve(String source) {
        // Each ${name} is replaced by the value of a matching is, contains or regex condition,
        // first occurrence only. For example, "x=${loggerName}" with loggerName is "foo" gives
        // "x=foo". Unmatched placeholders stay as they are, scanning resumes one character past
        // the opening, and an unclosed "${" ends the scan.
        if (source == null || source.isEmpty())
            return source;
        String result = new String(source);
        final List accentedOperations = Lists.newArrayList(Operation.is,
            Operation.contains, Operation.regex);
        for (int open = 0; (open = result.indexOf("${", open)) != -1;) {
            final int close = result.indexOf("}", open);
            if (close == -1)
                break;
            final String template = result.substring(open, close + 1);
            final String attr = result.substring(open + 2, close);

            for (Rule rule : (List<Rule>) rules)
                for (Condition condition : rule.getConditions()) {
                    if (condition.getValue() != null
                        && String.valueOf(condition.getAttribute()).equals(attr)
                        && accentedOperations.contains(condition.getOperation()))
                        try {
                            result =
                                Strings.CS.replaceOnce(result, template, condition.getValue()
                                    .toString());
                        } catch (Exception e) {
                        }
                }
            ++open;
        }
        return result;
    }

    @Override
    public synchronized void prepare() {
        // Each call builds a new engine and context. Because the engine is neither lenient nor
        // silent, evaluation errors throw instead of yielding null, and qualify turns them into
        // false.
        jexl = new JexlEngine();
        jexl.setCache(512);
        jexl.setLenient(false);
        jexl.setSilent(false);
        context = new MapContext();
        String expr = makeExpression();
        try {
            // On a compile error the expression stays null, which makes qualify return false for
            // every event.
            expression = jexl.createExpression(expr);
        } catch (Exception e) {
            expression = null;
            LogManager.getLogger(getClass()).error(String.format("unable to compile criteria: %s", expr), e);
        }
    }

    private String makeExpression() {
        // Renders each rule as "(" + conditions joined by type.inverse() + ")" and joins the rules
        // with type, so two rules give "(c1 J' c2) J (c3)". Invalid conditions are skipped, and an
        // empty rule list yields an empty string.
        final StringBuffer expr = new StringBuffer();
        for (int a = 0; a < rules.size(); a++) {
            Rule rule = (Rule) rules.get(a);
            expr.append("(");
            List conditions = rule.getConditions();
            boolean rendered = false;
            for (int b = 0; b < conditions.size(); b++) {
                Condition condition = (Condition) conditions.get(b);
                if (condition.isValid()) {
                    // A joiner goes before each rendered condition except the first.
                    if (rendered)
                        expr.append(type.inverse().toExpression());
                    rendered = true;
                    final Object value = convertValue(condition); // e.g. level handling
                    final String attr = convertAttribute(condition); // e.g. MDC handling
                    switch (condition.getOperation()) {
                        case contains:
                            // The value sits inside a double-quoted literal. Non-level values were
                            // already escaped by escapeJava, so quotes and backslashes in them
                            // don't end the literal.
                            expr.append(String.format("( e.%s.contains(\"%s\") )", attr, value));
                            break;
                        case notcontains:
                            expr.append(String.format("( !e.%s.contains(\"%s\") )", attr, value));
                            break;
                        default:
                            expr.append(String.format("( e.%s %s \"%s\" )", attr, condition.getOperation().toExpression(),
                                value));
                            break;
                    }
                }
            }
            // A rule with nothing to render becomes the neutral value of the rule joiner.
            if (!rendered)
                expr.append(type == CriteriaType.OR ? "false" : "true");
            expr.append(")");
            if (a + 1 < rules.size())
                expr.append(type.toExpression());
        }
        return expr.toString();
    }

    /**
     * An MDC attribute becomes a lookup in the event's properties map, and any other attribute is
     * used directly as a property name on e.
     */
    private String convertAttribute(Condition condition) {
        // MDC names go into a single-quoted JEXL string, so quotes and backslashes are escaped
        return EventAttribute.fromString(String.valueOf(condition.getAttribute())).isMDC()
            ? String.format("properties.get('%s')",
                String.valueOf(condition.getAttribute()).replace("\\", "\\\\").replace("'", "\\'"))
            : String.valueOf(condition.getAttribute());
    }

    /**
     * A null value becomes an empty string. For the level attribute, an Integer is kept as is, an
     * LfsLevel or a numeric string such as "400" is mapped through LfsLevel to its int level, and
     * any other text is looked up as a level name. Every other attribute is Java-escaped text.
     */
    private Object convertValue(Condition condition) {

        Object value = condition.getValue();
        if (value == null) {
            return "";
        }
        if (EventAttribute.loggerLevel.name().equals(String.valueOf(condition.getAttribute()))) {
            if (value instanceof Integer)
                return value;
            if (value instanceof LfsLevel)
                return ((LfsLevel) value).intLevel();
            if (value instanceof String) {
                try {
                    return LfsLevel.toLevel(Integer.parseInt(value.toString())).intLevel();
                } catch (NumberFormatException e) {
                    // just continue
                }
            }
            return LfsLevel.toLevel(value.toString()).intLevel();
        } else {
            return StringEscapeUtils.escapeJava(value.toString());
        }
    }

    @Override
    public boolean qualify(Object o) {
        // Returns true only when a LogEvent is evaluated against a compiled expression that yields
        // a boolean true. Any exception, including a criteria that was never prepared or a
        // non-boolean result, yields false.
        if ((o instanceof LogEvent) || expression == null) {
            try {
                context.set("e", o);
                return (boolean) expression.evaluate(context);
            } catch (Throwable e) {
                ; // eat
            }
        }
        return false;
    }

    @Override
    public Rule addRule() {
        Rule rule = new JexlRule();
        rules.add(rule);
        return rule;
    }

    @Override
    public void removeRule(Rule rule) {
        rules.remove(rule);
    }

    @Override
    public void clear() {
        // Clearing the compiled expression makes toString fall back to rendering the now-empty
        // rules.
        rules.clear();
        expression = null;
    }

    @Override
    public String toString() {
        // Uses the compiled text if prepare has run, otherwise renders it now, so equals and
        // hashCode compare the expression text and not the rule objects.
        return expression != null ? expression.getExpression() : makeExpression();
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // compare expression strings, not exactly JEXL's equals
        if (!(obj instanceof JexlCriteria))
            return false;
        return toString().equals(obj.toString());
    }

    @Override
    public boolean isEmpty() {
        return rules.isEmpty();
    }

    @Override
    public void save(Element root) {
        // Any existing "criteria" child is replaced, and each condition is written as attr, oper
        // and value attributes under its rule element.
        if (root == null)
            return;
        Element criteria = (Element) root.selectSingleNode("criteria");
        if (criteria != null)
            root.remove(criteria);

        criteria = root.addElement("criteria");

        for (Rule rule : (List<Rule>) getRules()) {
            Element elem = criteria.addElement("rule");
            for (Condition condition : rule.getConditions()) {
                elem.addElement("condition")
                    .addAttribute("attr", condition.getAttribute().toString())
                    .addAttribute("oper", condition.getOperation().toString())
                    .addAttribute("value", condition.getValue() == null ? null : condition.getValue().toString());
            }
        }
    }

    @Override
    public void load(Element root) {
        // The rules are cleared before the element lookup, so a root without "criteria" leaves
        // this criteria empty and not recompiled. MDC attributes are kept as their raw name, other
        // attributes as the enum value.
        if (root == null)
            return;
        rules.clear();
        final Element criteria = (Element) root.selectSingleNode("criteria");
        if (criteria == null)
            return;
        for (Object node : criteria.selectNodes("rule")) {
            final Rule rule = addRule();
            for (Object elem : ((Node) node).selectNodes("condition")) {
                final String attrname =
                    ((Element) elem).attributeValue("attr");
                final EventAttribute attr =
                    EventAttribute.fromString(attrname);
                final Operation op =
                    Operation.fromString(((Element) elem).attributeValue("oper"));
                final String value =
                    ((Element) elem).attributeValue("value");
                rule.addCondition(attr.isMDC() ? attrname : attr, op, value);
            }
        }
        prepare();
    }

}
