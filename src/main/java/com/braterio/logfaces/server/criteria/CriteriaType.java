/*
 * Chooses how rules combine: toExpression gives the JEXL joiner, and inverse gives the opposite
 * type, which joins conditions inside a rule.
 */
package com.braterio.logfaces.server.criteria;

public enum CriteriaType
{
  OR, AND;

  public boolean isOR()
  {
    return this.equals(OR);
  }

  public boolean isAND()
  {
    return this.equals(AND);
  }

  public String toExpression()
  {
    return isOR() ? " || " : " && ";
  }
  
  public CriteriaType inverse()
  {
    return isOR() ? AND : OR;
  }
}
