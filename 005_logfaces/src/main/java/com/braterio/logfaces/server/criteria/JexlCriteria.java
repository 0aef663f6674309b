/*
 * Compiles a list of rules into one JEXL boolean expression and evaluates it against logging
 * events. Rules are joined by the criteria type and conditions inside a rule by its inverse, so OR
 * criteria produce an OR of ANDs. prepare must run after rules and type are set, because qualify
 * returns false until an expression exists and later edits to the rules do not reach the compiled
 * expression. The engine, context and expression are transient, so a deserialized instance needs
 * prepare again.
 */
package com.braterio.logfaces.server.criteria;

import com.braterio.logfaces.server.log4j.LfsLevel;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.MapContext;
import org.apache.log4j.Level;

public class JexlCriteria implements CriteriaFilter
{
  private CriteriaType type;
  private List<Rule> rules = new ArrayList<Rule>();
  private transient Expression expression;
  private transient JexlContext context;
  private transient JexlEngine jexl;

  public JexlCriteria()
  {
    // Without a type, rules are ORed together.
    this(CriteriaType.OR);
  }

  public JexlCriteria(CriteriaType type)
  {
    super();
    this.type = type;
  }

  public JexlCriteria(List<Rule> rules)
  {
    this();
    this.setRules(rules);
  }

  public JexlCriteria(List<Rule> rules, CriteriaType type)
  {
    this(type);
    this.setRules(rules);
  }

  @Override
  public void setType(CriteriaType type)
  {
    this.type = type;
  }

  @Override
  public CriteriaType getType()
  {
    return type;
  }

  @Override
  public List<Rule> getRules()
  {
    return rules;
  }

  @Override
  public void setRules(List<Rule> rules)
  {
    this.rules = rules;
  }

  @Override
  public CriteriaFilter clone()
  {
    // Rules are deep-copied but the compiled expression is not, so the clone needs its own prepare
    // call.
    JexlCriteria clone = new JexlCriteria(type);
    for (Rule rule : rules)
    {
      clone.rules.add(rule.clone());
    }
    return clone;
  }

  @Override
  public synchronized void prepare()
  {
    // Each call builds a fresh engine and context. Strict, non-silent mode makes bad properties or
    // expressions throw instead of yielding null, and qualify turns such errors into false.
    this.jexl = new JexlEngine();
    jexl.setCache(512);
    jexl.setLenient(false);
    jexl.setSilent(false);
    this.context = new MapContext();

    // the expression refers to the event as 'e', which is bound to the
    // context in qualify()
    StringBuffer buff = new StringBuffer();
    // Example with type OR, rule one holding x is a and y is b, and rule two holding z is c: the
    // result is "(( e.x == 'a' ) && ( e.y == 'b' )) || (( e.z == 'c' ))".
    for (int b = 0; b < rules.size(); b++)
    {
      Rule rule = rules.get(b);
      buff.append("(");

      List<Condition> conditions = rule.getConditions();
      boolean rendered = false;

      for (int c = 0; c < conditions.size(); c++)
      {
        Condition condition = conditions.get(c);
        if (!condition.isValid())
          continue;

        // A joiner is written before each rendered condition except the first.
        if (rendered)
        {
          buff.append(type.inverse().toExpression());
        }
        rendered = true;

        String value = escapeLiteral(convertValue(condition));
        String attr = ((EventAttribute) condition.getAttribute()).name();
        switch (condition.getOperation())
        {
          case contains:
            // .contains('') doesn't work on null objects
            buff.append(String.format("( e.%s.contains('%s') )", attr, value));
            break;
          case notcontains:
            buff.append(String.format("( !e.%s.contains('%s') )", attr, value));
            break;
          default:
            buff.append(String.format("( e.%s %s '%s' )", attr, condition.getOperation().toExpression(), value));
        }

      }

      // A rule with nothing to render becomes the neutral value of the rule joiner.
      if (!rendered)
      {
        // An empty rule under OR becomes false, so it does not match every event. Under AND it
        // becomes true, so it does not block every event.
        buff.append(type == CriteriaType.OR ? "false" : "true");
      }
      buff.append(")");
      if (b + 1 < rules.size())
      {
        buff.append(this.type.toExpression());
      }
    }

    expression = jexl.createExpression(buff.toString());
  }

  // keeps the value inside its single-quoted JEXL string literal
  private static String escapeLiteral(Object value)
  {
    // Backslashes are doubled before quotes are escaped. So it's becomes it\'s, and a trailing
    // backslash cannot end the literal early.
    return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
  }

  private Object convertValue(Condition condition)
  {
    Object value = condition.getValue();
    if (value == null)
    {
      return "";
    }

    // Level values are compared as integers: an Integer is kept, a Level gives toInt, a numeric
    // string is parsed (for example "30000" gives 30000), and any other text is looked up by name
    // through LfsLevel.
    if (condition.getAttribute().equals(EventAttribute.loggerLevel))
    {
      if (value instanceof Integer)
      {
        return value;
      }
      else if (value instanceof Level)
      {
        return ((Level) value).toInt();
      }
      else if (value instanceof String)
      {
        try
        {
          return Integer.parseInt(value.toString());
        }
        catch (NumberFormatException e)
        {
        }
      }
      return LfsLevel.toLevel(value.toString()).toInt();
    }
    else
    {
      return value;
    }
  }

  @Override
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
      // Binds the event under the name e that every rendered condition uses.
      context.set("e", object);
      Boolean result = (Boolean) expression.evaluate(context);
      return result;
    }
    catch (Throwable t)
    {
      return false;
    }
  }

  @Override
  public Rule addRule()
  {
    Rule rule = new JexlRule();
    rules.add(rule);
    return rule;
  }

  @Override
  public void removeRule(Rule rule)
  {
    rules.remove(rule);
  }

  @Override
  public void clear()
  {
    this.rules.clear();
    // Dropping the expression makes qualify return false until prepare runs again.
    this.expression = null;
  }
  
  @Override
  public String toString()
  {
    if(this.expression!=null)
    return this.expression.getExpression();
    return "empty criteria";
  }
  
  @Override
  public boolean equals(Object other)
  {
    if(other instanceof JexlCriteria == false)
    {
      return false;
    }
    // Equality compares the compiled expression text, so two unprepared criteria are equal
    // whatever their rules.
    return this.toString().equals(other.toString());
  }
  

}
