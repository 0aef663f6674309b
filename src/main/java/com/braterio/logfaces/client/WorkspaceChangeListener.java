/*
 * Single-method callback interface; implementers get worspaceSwitched calls carrying one String
 * argument.
 */
package com.braterio.logfaces.client;

public interface WorkspaceChangeListener {

  public void worspaceSwitched(String ws);

}
