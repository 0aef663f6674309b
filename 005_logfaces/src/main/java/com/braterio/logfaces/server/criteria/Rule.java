/*
 * A group of conditions inside a criteria filter, with methods to build, replace, copy and remove
 * those conditions.
 */
package com.braterio.logfaces.server.criteria;

import java.io.Serializable;
import java.util.List;

public interface Rule extends Serializable
{
  Rule clone();

  List<Condition> getConditions();

  void setConditions(List<Condition> conditions);

  Rule addCondition(Object attribute, Object operation, Object expression);

  Condition newCondition();

  void removeCondition(Condition condition);
}
