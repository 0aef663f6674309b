package com.braterio.logfaces.server.criteria;

import java.io.Serializable;
import java.util.List;

/**
 * Filter that qualifies objects against a set of rules combined by the criteria type.
 * 
 *
 */
public interface CriteriaFilter extends Serializable
{
  void setType(CriteriaType type);

  CriteriaType getType();

  CriteriaFilter clone();
  
  /**
   * JexlCriteria qualifies nothing until this builds its expression, so call it again after rules
   * change.
   */
  void prepare();

  boolean qualify(Object object);

  List<Rule> getRules();

  void setRules(List<Rule> rules);

  Rule addRule();

  void removeRule(Rule item);

  void clear();
}
