/*
 * Supplies IWorkbenchAdapter views of the client's model objects so generic workbench viewers can
 * show them as trees with labels and icons. getAdapter checks the requested type and the object's
 * class and hands back one of six adapter instances held in fields. Three of them serve root
 * models: they have no parent, use the fixed label "root-p" and the domain icon, and take their
 * children from the model. The other three serve leaf items: they report their parent and name and
 * have no children. The adapters keep no state and receive the object on each call, so one
 * instance serves every object of its type.
 */
package com.braterio.logfaces.client.model;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Adapter factory
 * 
 */
public class ContextAdapterFactory implements IAdapterFactory
{
    /**
     * Root adapter for LogPerspectivesModel; its children are the perspectives returned by
     * getEntries.
     */
    private IWorkbenchAdapter perspectivesAdapter = new IWorkbenchAdapter()
    {
        public Object getParent(Object o)
        {
            return null;
        }

        public String getLabel(Object o)
        {
            return "root-p";
        }

        public ImageDescriptor getImageDescriptor(Object object)
        {
            return AbstractUIPlugin.imageDescriptorFromPlugin("com.braterio.logfaces.client.plugin", "icons/domain.gif");
        }

        public Object[] getChildren(Object o)
        {
            // The cast means this adapter must only be given a LogPerspectivesModel, which
            // getAdapter guarantees.
            return ((LogPerspectivesModel)o).getEntries();
        }
    };
    
    /**
     * Leaf adapter for a single PerspectiveVO, labelled with the perspective name and shown with
     * the feed icon.
     */
    private IWorkbenchAdapter perspAdapter = new IWorkbenchAdapter()
    {
        public Object getParent(Object o)
        {
            return ((PerspectiveVO)o).getParent();
        }

        public String getLabel(Object o)
        {
            return ((PerspectiveVO)o).getName();
        }

        public ImageDescriptor getImageDescriptor(Object object)
        {
            return AbstractUIPlugin.imageDescriptorFromPlugin("com.braterio.logfaces.client.plugin", "icons/feed.gif");
        }

        public Object[] getChildren(Object o)
        {
            // Perspectives are leaves, so an empty array rather than null is returned for viewers
            // that ask for children.
            return new Object[0];
        }
    };    
    
    /**
     * Root adapter for QueryModel, built like the perspectives root but with the saved queries as
     * children.
     */
    private IWorkbenchAdapter queryModelAdapter = new IWorkbenchAdapter()
    {
        public Object getParent(Object o)
        {
            return null;
        }

        public String getLabel(Object o)
        {
            return "root-p";
        }

        public ImageDescriptor getImageDescriptor(Object object)
        {
            return AbstractUIPlugin.imageDescriptorFromPlugin("com.braterio.logfaces.client.plugin", "icons/domain.gif");
        }

        public Object[] getChildren(Object o)
        {
            return ((QueryModel)o).getEntries();
        }
    };
    
    /**
     * Leaf adapter for QueryVO, labelled with the query name and shown with the query icon.
     */
    private IWorkbenchAdapter queryAdapter = new IWorkbenchAdapter()
    {
        public Object getParent(Object o)
        {
            return ((QueryVO)o).getParent();
        }

        public String getLabel(Object o)
        {
            return ((QueryVO)o).getName();
        }

        public ImageDescriptor getImageDescriptor(Object object)
        {
            return AbstractUIPlugin.imageDescriptorFromPlugin("com.braterio.logfaces.client.plugin", "icons/query.gif");
        }

        public Object[] getChildren(Object o)
        {
            return new Object[0];
        }
    };    
    
    /**
     * Root adapter for ListModel; its children are the ListModelItem objects in key order from
     * getItems.
     */
    private IWorkbenchAdapter listModelAdapter = new IWorkbenchAdapter()
    {
        public Object getParent(Object o)
        {
            return null;
        }

        public String getLabel(Object o)
        {
            return "root-p";
        }

        public ImageDescriptor getImageDescriptor(Object object)
        {
            return AbstractUIPlugin.imageDescriptorFromPlugin("com.braterio.logfaces.client.plugin", "icons/domain.gif");
        }

        public Object[] getChildren(Object o)
        {
            return ((ListModel)o).getItems();
        }
    };
    
    private IWorkbenchAdapter listModelItemAdapter = new IWorkbenchAdapter()
    {
        public Object getParent(Object o)
        {
            return ((ListModelItem)o).getParent();
        }

        public String getLabel(Object o)
        {
            // The label is the item's toString, which is also the key ListModel stores it under.
            return ((ListModelItem)o).toString();
        }

        public ImageDescriptor getImageDescriptor(Object object)
        {
            return AbstractUIPlugin.imageDescriptorFromPlugin("com.braterio.logfaces.client.plugin", "icons/query.gif");
        }

        public Object[] getChildren(Object o)
        {
            return new Object[0];
        }
    };    
    
    /* (non-Javadoc)
     * @see org.eclipse.core.runtime.IAdapterFactory#getAdapter(java.lang.Object, java.lang.Class)
     */
    public Object getAdapter(Object adaptableObject, Class adapterType)
    {
        // Model
        if (adapterType == IWorkbenchAdapter.class && adaptableObject instanceof LogPerspectivesModel)
        {
            // Each check needs both the IWorkbenchAdapter type and a matching model class; any
            // other pair falls through to null.
            return perspectivesAdapter;
        }

        if (adapterType == IWorkbenchAdapter.class && adaptableObject instanceof PerspectiveVO)
        {
            return perspAdapter;
        }
        
        if (adapterType == IWorkbenchAdapter.class && adaptableObject instanceof QueryModel)
        {
            return queryModelAdapter;
        }
        
        if (adapterType == IWorkbenchAdapter.class && adaptableObject instanceof QueryVO)
        {
            return queryAdapter;
        }
        
        if (adapterType == IWorkbenchAdapter.class && adaptableObject instanceof ListModelItem)
        {
            return listModelItemAdapter;
        }
        
        if (adapterType == IWorkbenchAdapter.class && adaptableObject instanceof ListModel)
        {
            return listModelAdapter;
        }
        
        // Null tells the platform that this factory has no adapter for the given object and type.
        return null;
    }

    /* (non-Javadoc)
     * @see org.eclipse.core.runtime.IAdapterFactory#getAdapterList()
     */
    public Class[] getAdapterList()
    {
        // Only IWorkbenchAdapter is advertised, which matches the single adapter type getAdapter
        // can return.
        return new Class[] { IWorkbenchAdapter.class };
    }
}
