/*
 * Holds an ordered list of conditions that JexlCriteria joins with the inverse of its criteria
 * type. addCondition casts its arguments to EventAttribute and Operation, so other types throw
 * ClassCastException. It returns the rule so calls can be chained, while newCondition appends an
 * empty condition for the caller to fill.
 */
package com.braterio.logfaces.server.criteria;

import java.util.ArrayList;
import java.util.List;

public class JexlRule implements Rule
{
  private List<Condition> conditions = new ArrayList<Condition>();

  public JexlRule()
  {
    super();
  }

  @Override
  public Rule clone()
  {
    JexlRule clone = new JexlRule();
    for (Condition condition : conditions)
    {
      // Each condition is cloned, so editing the copy leaves this rule unchanged.
      clone.conditions.add(condition.clone());
    }
    return clone;
  }

  @Override
  public List<Condition> getConditions()
  {
    return conditions;
  }

  @Override
  public void setConditions(List<Condition> conditions)
  {
    this.conditions = conditions;
  }

  @Override
  public Rule addCondition(Object attribute, Object operation, Object expression)
  {
    conditions.add(new JexlCondition((EventAttribute) attribute, (Operation) operation, expression));
    return this;
  }

  @Override
  public Condition newCondition()
  {
    Condition cond = new JexlCondition();
    conditions.add(cond);
    return cond;
  }

  @Override
  public void removeCondition(Condition condition)
  {
    conditions.remove(condition);
  }
}
