/*
 * Adapts the four repository tree node types (the root model, domains, packages and loggers) to
 * IWorkbenchAdapter, so Eclipse viewers can ask any node for its label, icon, parent and children.
 * getAdapter looks at the node's runtime type and returns one of four stateless adapter instances
 * held in fields and shared by all nodes of that type. Each adapter casts its argument to its own
 * node type, so it only works on objects of the type it was returned for. Any other adapter type,
 * or any other object, gets null.
 */
package com.braterio.logfaces.client.model;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * A factory which is used to adapt the model case to workspace case.
 * 
 */
public class RepositoryAdapterFactory implements IAdapterFactory
{
    /**
     * The root has no parent and a fixed label, and its children are the domains returned by
     * RepositoryModel.getEntries.
     */
    private IWorkbenchAdapter rootAdapter = new IWorkbenchAdapter()
    {
        public Object getParent(Object o)
        {
            // Returning null marks this node as the top of the tree.
            return null;
        }

        public String getLabel(Object o)
        {
            return "root";
        }

        public ImageDescriptor getImageDescriptor(Object object)
        {
            // The icon is looked up by plugin id and path, and imageDescriptorFromPlugin returns
            // null if the bundle or file cannot be found.
            return AbstractUIPlugin.imageDescriptorFromPlugin("com.braterio.logfaces.client.plugin",
                    "icons/domain.gif");
        }

        public Object[] getChildren(Object o)
        {
            // The cast fails with ClassCastException for any object that is not a RepositoryModel,
            // which getAdapter never passes here.
            return ((RepositoryModel) o).getEntries();
        }
    };

    private IWorkbenchAdapter domainAdapter = new IWorkbenchAdapter()
    {
        public Object getParent(Object o)
        {
            return ((RepositoryDomainModel) o).getParent();
        }

        public String getLabel(Object o)
        {
            return ((RepositoryDomainModel) o).getName();
        }

        public ImageDescriptor getImageDescriptor(Object object)
        {
            return AbstractUIPlugin.imageDescriptorFromPlugin("com.braterio.logfaces.client.plugin",
                    "icons/domain.gif");
        }

        public Object[] getChildren(Object o)
        {
            // Domain children are its packages and its loggers without a package, merged and
            // sorted by name.
            return ((RepositoryDomainModel) o).getEntries();
        }
    };

    private IWorkbenchAdapter packageAdapter = new IWorkbenchAdapter()
    {
        public Object getParent(Object o)
        {
            return ((RepositoryPackageModel) o).getParent();
        }

        public String getLabel(Object o)
        {
            return ((RepositoryPackageModel) o).getName();
        }

        public ImageDescriptor getImageDescriptor(Object object)
        {
            return AbstractUIPlugin.imageDescriptorFromPlugin("com.braterio.logfaces.client.plugin",
                    "/icons/package_obj.gif");
        }

        public Object[] getChildren(Object o)
        {
            return ((RepositoryPackageModel) o).getEntries();
        }
    };

    private IWorkbenchAdapter loggerAdapter = new IWorkbenchAdapter()
    {
        public Object getParent(Object o)
        {
            return ((RepositoryLoggerModel) o).getParent();
        }

        public String getLabel(Object o)
        {
            return ((RepositoryLoggerModel) o).getName();
        }

        public ImageDescriptor getImageDescriptor(Object object)
        {
            return AbstractUIPlugin.imageDescriptorFromPlugin("com.braterio.logfaces.client.plugin",
                    "icons/category.gif");
        }

        public Object[] getChildren(Object o)
        {
            // Loggers are leaves, so this returns an empty array instead of calling getEntries,
            // which returns null for loggers.
            return new Object[0];
        }
    };

    /**
     * @see org.eclipse.core.runtime.IAdapterFactory#getAdapter(java.lang.Object, java.lang.Class)
     */
    public Object getAdapter(Object adaptableObject, Class adapterType)
    {
        // Example: a RepositoryDomainModel with IWorkbenchAdapter.class gets domainAdapter, while
        // the same node with any other class falls through to null.
        if (adapterType == IWorkbenchAdapter.class && adaptableObject instanceof RepositoryModel)
            return rootAdapter;
        else if (adapterType == IWorkbenchAdapter.class
                && adaptableObject instanceof RepositoryDomainModel)
            return domainAdapter;
        else if (adapterType == IWorkbenchAdapter.class
                && adaptableObject instanceof RepositoryPackageModel)
            return packageAdapter;
        else if (adapterType == IWorkbenchAdapter.class
                && adaptableObject instanceof RepositoryLoggerModel)
            return loggerAdapter;
        else
            return null;
    }

    /**
     * @see org.eclipse.core.runtime.IAdapterFactory#getAdapterList()
     */
    public Class[] getAdapterList()
    {
        // Must list every type getAdapter can return.
        return new Class[] { IWorkbenchAdapter.class };
    }
}
