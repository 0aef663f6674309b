/*
 * Base of the context tree: each element has a name, a parent and a change notification.
 */
package com.braterio.logfaces.client.model;

import org.eclipse.core.runtime.PlatformObject;

public abstract class ContextElement extends PlatformObject
{
    public abstract String getName();
        
    public abstract ContextElement getParent();
    
    protected abstract void fireContextChanged();
}
