package com.braterio.logfaces.server.criteria;

import com.braterio.logfaces.server.conf.MdcMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Enumeration of all possible criteria attributes.
 *
 */
public enum EventAttribute
{
  /**
   * mdc1 to mdc5 must stay contiguous, since an MDC slot is the ordinal minus mdc1's ordinal (mdc3
   * gives slot 2).
   */
  loggerTimeStamp, sequenceNumber, domainName, hostName, loggerName, loggerLevel, message, threadName, throwableInfo, thrown, locLineNumber, locFileName, locClassName, locMethodName, ndc, mdc1, mdc2, mdc3, mdc4, mdc5;

  /**
   * Converts String to one of the attributes in the list of attributes. Also, unknown attributes are transformed to
   * their MDC equivalents.
   * 
   * @param value Name of the attribute.
   * @return Attribute or null if the String was empty or null.
   */
  static public EventAttribute fromString(String value)
  {
    if (value == null || value.isEmpty())
    {
      return null;
    }
    for (EventAttribute attr : values())
    {
      // Matching uses toString(), so a named MDC slot matches its configured name rather than
      // "mdc1".
      if (value.equalsIgnoreCase(attr.toString()))
      {
        return attr;
      }
    }
    // A name matching no constant is never answered with null here but is handed to MdcMap.
    return MdcMap.toAttribute(value);
  }

  @Override
  public String toString()
  {
    if (this.ordinal() >= mdc1.ordinal() && this.ordinal() <= mdc5.ordinal())
    {
      String mdc = MdcMap.getName(this.ordinal() - mdc1.ordinal());
      if (mdc != null && mdc.length() > 0)
      {
        return mdc;
      }
    }

    return name();
  }

  /**
   * @return List of really used attributes (recognized ones with prepared MDC names).
   */
  public static List<EventAttribute> toList()
  {
    List<EventAttribute> list = new ArrayList<EventAttribute>();
    for (EventAttribute attr : values())
    {
      // MDC slots without a configured name are left out, and every other constant is always
      // listed.
      if (attr.ordinal() >= mdc1.ordinal() && attr.ordinal() <= mdc5.ordinal())
      {
        String mdc = MdcMap.getName(attr.ordinal() - mdc1.ordinal());
        if (mdc != null && mdc.length() > 0)
        {
          list.add(attr);
        }
      }
      else
      {
        list.add(attr);
      }
    }
    return list;
  }

  /**
   * @see EventAttribute#toString()
   * @see EventAttribute#toList()
   * @return List of attributes in their string representation.
   */
  public static List<String> toDisplayList()
  {
    List<String> list = new ArrayList<String>();
    for (EventAttribute v : toList())
    {
      list.add(v.toString());
    }
    return list;
  }

  public String toMongoColumn()
  {
    // Each constant maps to a distinct column name of one or two letters.
    switch (this)
    {
      case loggerTimeStamp:
        return "t";
      case sequenceNumber:
        return "q";
      case domainName:
        return "a";
      case hostName:
        return "h";
      case loggerName:
        return "g";
      case loggerLevel:
        return "p";
      case message:
        return "m";
      case threadName:
        return "r";
      case throwableInfo:
        return "i";
      case thrown:
        return "w";
      case locLineNumber:
        return "l";
      case locFileName:
        return "f";
      case locClassName:
        return "c";
      case locMethodName:
        return "e";
      case ndc:
        return "n";
      case mdc1:
        return "m1";
      case mdc2:
        return "m2";
      case mdc3:
        return "m3";
      case mdc4:
        return "m4";
      case mdc5:
        return "m5";
    }
    return null;
  }
}
