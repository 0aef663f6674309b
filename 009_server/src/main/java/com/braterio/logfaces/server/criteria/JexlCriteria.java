package com.braterio.logfaces.server.criteria;

import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.MapContext;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Level;

/**
 * Implements {@link CriteriaFilter} by translating its rules into
 * a JEXL expression which in turn is used 
 * to filter incoming events. 
 * It is a container for {@link Rule}s. 
 * {@link Rule}s in turn contains {@link Condition}s.
 * JEXL expression is made up from these parts as follows:
 * ( rule1 [AND|OR] rule2 [AND|OR] rule3 ...)
 * Each rule is like:
 * ( condition1 [AND|OR] condition2 [AND|OR] condition3 ...)
 */
@SuppressWarnings("unchecked")
public class JexlCriteria implements CriteriaFilter
{

    /**
     * Joins rules to each other; the conditions inside a rule are joined with the inverse of this
     * type.
     */
    private CriteriaType type; 
    private List rules = new ArrayList();
    /**
     * Built by prepare(). It is null until then and again after clear(), and while it is null
     * qualify() rejects every event.
     */
    private transient Expression expression;
    private transient JexlContext context;
    private transient JexlEngine jexl; 
    
    
    /**
     * Defaults to OR between rules, which means AND between the conditions of each rule.
     */
    public JexlCriteria()
    {
        this(CriteriaType.OR);
    }

    public JexlCriteria(CriteriaType type)
    {
        this.type = type;
    }

    /**
     * The given list is kept as is. Later changes to it reach the expression only after prepare()
     * runs again.
     */
    public JexlCriteria(List rules)
    {
        this();                
        setRules(rules);
    }
    
    public JexlCriteria(List rules, CriteriaType type)
    {
        this(type);        
        setRules(rules);
    }
    
    public void setType(CriteriaType type)
    {
        this.type = type;
    }
    
    public CriteriaType getType()
    {
        return type;
    }
    
    public List getRules()
    {
        return rules;
    }
    
    public void setRules(List rules)
    {
        this.rules = rules;
    }

    /**
     * Rules are copied through Rule.clone(). The copy has no expression until its own prepare() is
     * called.
     */
    public CriteriaFilter clone()
    {
        JexlCriteria cf = new JexlCriteria();        
        for (Rule r : (List<Rule>)rules)
        {
            cf.getRules().add(r.clone());
        }        
        return cf;
    }
    
    /**
     * Rebuilds the engine, context and expression from the current rules and type, so it must run
     * after any change before qualify() reflects it. The engine is neither lenient nor silent, so
     * bad references throw, and qualify() turns that into false. Example with type OR: ( c1 AND c2
     * ) OR ( c3 ).
     */
    public synchronized void prepare()
    {
        jexl = new JexlEngine();
        jexl.setCache(512);
        jexl.setLenient(false);
        jexl.setSilent(false);
        context = new MapContext();

        StringBuffer sb = new StringBuffer();

        // now convert rules to JEXL expression.
        // syntax pattern is like: 
        // ( rule1 [AND|OR] rule2 [AND|OR] rule3 ...)
        // where each rule is like:
        // ( condition1 [AND|OR] condition2 [AND|OR] condition3 ...)
        // and each condition is like:
        // ( e.<attribute> <operator> "<value>" )
        for(int i=0; i < rules.size(); i++)
        {
            // Every rule yields a pair of parentheses, even when none of its conditions is valid.
            Rule rule = (Rule)rules.get(i);
            sb.append("(");
            List conditions = rule.getConditions();
            for(int j=0; j < conditions.size(); j++)
            {
                Condition c = (Condition)conditions.get(j);
                if (c.isValid())
                {
                    // The value is escaped or converted to a level number before it is placed
                    // between the quotes.
                    Object value = convertValue(c); 
                    // an MDC name given as text goes to its slot, e.g. e.mdc1
                    String attr = EventAttribute.fromString(String.valueOf(c.getAttribute())).name();
                    // add condition expression 
                    // e.g. ( e.userId == "admin" ) 
                    switch (c.getOperation())
                    {
                        case contains: 
                            // Operation.toExpression() gives no JEXL operator for contains, so a
                            // method call on the attribute is emitted instead.
                            sb.append(String.format("( e.%s.contains(\"%s\") )", 
                                            attr, value));
                            break;
                        case notcontains: 
                            sb.append(String.format("( !e.%s.contains(\"%s\") )", 
                                            attr, value));
                            break;
                        default:    
                            // Every value is quoted, levels included, e.g. ( e.loggerLevel >=
                            // "20000" ).
                            sb.append(String.format("( e.%s %s \"%s\" )", 
                                            attr, c.getOperation().toExpression(), value));                            
                    }
                    
                    // A joiner is added only when the next condition is valid. Invalid conditions
                    // add neither text nor a joiner.
                    if (j+1 < conditions.size())
                    {
                        Condition nextCondition = (Condition)conditions.get(j+1);
                        if (nextCondition.isValid())
                        {
                            sb.append(type.inverse().toExpression());
                        }
                    }
                }
            }
            sb.append(")");
            if (i+1 < rules.size())
            {
                sb.append(type.toExpression());
            }
        }
        expression = jexl.createExpression(sb.toString());
    }

    /**
     * A null value becomes an empty string. For loggerLevel, an Integer is kept, a Level gives its
     * int, a numeric string is parsed, and any other text is resolved by name through LfsLevel.
     * All other attributes are Java-escaped so that quotes and backslashes cannot end the literal,
     * e.g. a"b becomes a\"b.
     */
    private Object convertValue(Condition c)
    {
        Object value = c.getValue();
        if (value == null)
        {
            return "";
        }
        
        if (EventAttribute.fromString(String.valueOf(c.getAttribute())) == EventAttribute.loggerLevel)
        {
            // convert user-provided value of logger level to 
            // fit LfsLevel's numeric value so that
            // EqualComparator of JEXL can succeed
            if (value instanceof Integer)
            {
                return value;
            }
            else if (value instanceof Level)
            {
                return ((Level)value).toInt();
            }
            else if (value instanceof String)
            {
                try
                {
                    return Integer.parseInt(value.toString());
                }
                catch (NumberFormatException e)
                {
                    // level name was provided like Info, Warn etc.
                    // just fall-through to value converting code below
                }
            }
            return LfsLevel.toLevel(value.toString()).toInt();
        }
        else
        {
            // add escapes for each field to be on the safe side
            return StringEscapeUtils.escapeJava(value.toString());
        }
    }
    
    /**
     * Returns false for objects that are not events, before prepare() has run, and when evaluation
     * throws or yields no Boolean.
     */
    public boolean qualify(Object object)
    {
        if (!(object instanceof LoggingEventVO))
        {
            return false;
        }
        
        if (expression == null)
        {
            return false;
        }
        
        try
        {
            // One context is shared by all calls, and "e" is overwritten on each call.
            context.set("e", object);                                
            return (Boolean)expression.evaluate(context);
        }
        catch (Throwable t)
        {
            return false;
        }
    }
    
    public Rule addRule()
    {
        Rule rule = new JexlRule();
        rules.add(rule);
        return rule;
    }
    
    public void removeRule(Rule rule)
    {
        rules.remove(rule);
    }

    public void clear()
    {
        rules.clear();
        // need to nullify expression as it is now invalid
        expression = null;
    }
    
    /**
     * Shows the prepared expression text. equals() compares that text, so two unprepared criteria
     * are equal regardless of their rules.
     */
    public String toString()
    {
        return (expression != null) ? expression.getExpression() : "empty criteria";
    }
    
    public boolean equals(Object object)
    {
        if (object instanceof JexlCriteria)
        {
            return toString().equals(object.toString());
        }
        return false;
    }
}
