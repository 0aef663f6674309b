/*
 * One test of an event attribute against a value through an operation; implementations also list
 * the operations and values that suit the chosen attribute.
 */
package com.braterio.logfaces.server.criteria;

import java.io.Serializable;
import java.util.List;

public interface Condition extends Serializable
{
  Condition clone();
  
  Object getAttribute();

  void setAttribute(Object attribute);

  Operation getOperation();

  void setOperation(Operation operation);

  Object getValue();

  void setValue(Object value);

  boolean isValid();
  
  List<Operation> getPossibleOperations();
  
  List<String> getPossibleValues();
}
