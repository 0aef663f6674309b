/*
 * Declares a getter and setter for one long value.
 */
package com.braterio.logfaces.server;

public interface LongValueHolder
{
    long getValue();

    void setValue (long value);
}
