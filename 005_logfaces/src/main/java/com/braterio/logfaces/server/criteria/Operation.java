package com.braterio.logfaces.server.criteria;

public enum Operation
{

  none, is, isnot, contains, notcontains, regex, noregex, more, less, emore, eless;

  @Override
  public String toString()
  {
    // These display names are what fromString matches, so "is not" parses but "isnot" does not.
    switch (this)
    {
      case is:
        return "is";
      case isnot:
        return "is not";
      case contains:
        return "contains";
      case notcontains:
        return "contains not";
      case regex:
        return "matches regex";
      case noregex:
        return "no match regex";
      case more:
        return "higher";
      case less:
        return "lower";
      case emore:
        return "higher or equals";
      case eless:
        return "lower or equals";
    }
    // Reached only for none.
    return null;
  }

  /**
   * Returns a valid JEXL expression equivalent for this operation.<br/>
   * Note that some operations don't have general one, for example {@link Operation#contains}.
   * 
   * @return A valid JEXL expression of this operation.
   */
  public String toExpression()
  {
    switch (this)
    {
      case is:
        return "==";
      case isnot:
        return "!=";
      case contains:
        // contains and notcontains have no JEXL operator, and JexlCriteria renders them as method
        // calls instead.
        return this.toString();
      case notcontains:
        return this.toString();
      case regex:
        return "=~";
      case noregex:
        return "!~";
      case more:
        return ">";
      case less:
        return "<";
      case emore:
        return ">=";
      case eless:
        return "<=";
    }
    // none yields null.
    return null;
  }

  /**
   * @param operationName Name of operation to search for.
   * @return Corresponding operation or {@link Operation#none}. Null is never returned.
   */
  static public Operation fromString(String operationName)
  {
    if (operationName == null || operationName.isEmpty())
    {
      return Operation.none;
    }
    for (Operation operation : values())
    {
      // none never matches, because its toString() is null.
      if (operationName.equalsIgnoreCase(operation.toString()))
      {
        return operation;
      }
    }
    return Operation.none;
  }

}
