/*
 * Holds one attribute, operation and value that JexlCriteria renders into a JEXL comparison. The
 * attribute must be an EventAttribute, and both option lists depend on it, so they stay empty
 * until one is set.
 */
package com.braterio.logfaces.server.criteria;

import com.braterio.logfaces.server.log4j.LfsLevels;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;

public class JexlCondition implements Condition
{
  private EventAttribute attribute;
  private Operation operation;
  private Object value;

  public JexlCondition()
  {
  }

  public JexlCondition(EventAttribute attribute, Operation operation, Object value)
  {
    super();
    this.attribute = attribute;
    this.operation = operation;
    this.value = value;
  }

  @Override
  public Condition clone()
  {
    // Fields are copied by reference, so the clone shares the same value object.
    JexlCondition clone = new JexlCondition();
    clone.attribute = attribute;
    clone.operation = operation;
    clone.value = value;
    return clone;
  }

  @Override
  public Object getAttribute()
  {
    return attribute;
  }

  @Override
  public void setAttribute(Object attribute)
  {
    // Any other argument, including null, is ignored and the current attribute stays as it was.
    if (attribute instanceof EventAttribute)
    {
      this.attribute = (EventAttribute) attribute;
    }
  }

  @Override
  public Operation getOperation()
  {
    return operation;
  }

  @Override
  public void setOperation(Operation operation)
  {
    this.operation = operation;
  }

  @Override
  public Object getValue()
  {
    return value;
  }

  @Override
  public void setValue(Object value)
  {
    this.value = value;
  }

  @Override
  public List<Operation> getPossibleOperations()
  {
    List<Operation> list = new ArrayList<Operation>();
    if (attribute == null)
    {
      return list;
    }

    // thrown only supports equality and throwableInfo only text matching. loggerLevel adds
    // ordering comparisons because JexlCriteria turns level values into integers. Every other
    // attribute gets both equality and text matching.
    switch (attribute)
    {
      case thrown:
        list.add(Operation.is);
        list.add(Operation.isnot);
        break;
      case throwableInfo:
        list.add(Operation.contains);
        list.add(Operation.notcontains);
        list.add(Operation.regex);
        list.add(Operation.noregex);
        break;
      case loggerLevel:
        list.add(Operation.is);
        list.add(Operation.isnot);
        list.add(Operation.more);
        list.add(Operation.emore);
        list.add(Operation.less);
        list.add(Operation.eless);
        break;
      default:
        list.add(Operation.is);
        list.add(Operation.isnot);
        list.add(Operation.contains);
        list.add(Operation.notcontains);
        list.add(Operation.regex);
        list.add(Operation.noregex);
        break;
    }

    return list;
  }

  @Override
  public List<String> getPossibleValues()
  {
    List<String> list = new ArrayList<String>();
    if (attribute == null)
    {
      return list;
    }
    // Only thrown and loggerLevel have fixed choices: the two boolean strings, or the level names
    // from LfsLevels. Every other attribute yields an empty list.
    switch (attribute)
    {
      case thrown:
        list.add(Boolean.TRUE.toString());
        list.add(Boolean.FALSE.toString());
        break;
      case loggerLevel:
        List<Level> levels = LfsLevels.toList();
        for (Level level : levels)
        {
          list.add(level.toString());
        }
        break;
    }
    return list;
  }

  @Override
  public boolean isValid()
  {
    // JexlCriteria.prepare skips any condition that fails this check, so a half-filled condition
    // adds nothing to the expression.
    return attribute != null && operation != null && value != null;
  }
}
