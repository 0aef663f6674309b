/*
 * Empty marker interface that declares no methods.
 */
package com.braterio.logfaces.server.alerts;

public interface PerspectiveMarker {
}
