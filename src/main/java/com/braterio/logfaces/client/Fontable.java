/*
 * Reports a string identifier for the font a component uses.
 */
package com.braterio.logfaces.client;

public interface Fontable {
  public String getFontID();
}
