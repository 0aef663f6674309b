/*
 * A callback that context models fire after their content changes.
 */
package com.braterio.logfaces.client.model;

public interface IContextListener
{
    public void contextChanged();
}
