/*
 * Names nine page kinds; ordinal() follows this declaration order, with none first.
 */
package com.braterio.logfaces.server.admin.models;

public enum PageType
{
    none,
    connectivity,
    security,
    database,
    context,
    notifications,
    tools,
    license,
    status
}
