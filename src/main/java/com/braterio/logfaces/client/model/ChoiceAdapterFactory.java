/*
 * Supplies Eclipse workbench adapters so that ChoiceModel and ChoiceModelItem objects can be shown
 * in workbench viewers as a two-level tree. A ChoiceModel adapts to a root node with a fixed
 * label, no parent and an icon from the plugin, whose children are its items. Each item adapts to
 * a leaf whose parent and label come from the item itself. Every object of a type gets the same
 * shared adapter instance.
 */
package com.braterio.logfaces.client.model;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class ChoiceAdapterFactory implements IAdapterFactory {

    
    private IWorkbenchAdapter listModelAdapter = new IWorkbenchAdapter() {
        
        @Override
        public Object getParent(Object o) {
            return null;
        }
        
        @Override
        public String getLabel(Object o) {
            return "root-p";
        }
        
        @Override
        public ImageDescriptor getImageDescriptor(Object object) {
            return AbstractUIPlugin.imageDescriptorFromPlugin(
                    "com.braterio.logfaces.client.plugin", "icons/domain.gif");
        }
        
        @Override
        public Object[] getChildren(Object o) {
            // The cast holds because getAdapter hands this adapter out only for ChoiceModel
            // instances.
            return ((ChoiceModel) o).getItems();
        }
    };
  
    private IWorkbenchAdapter listModelItemAdapter = new IWorkbenchAdapter() {
        
        @Override
        public Object getParent(Object o) {
            return ((ChoiceModelItem) o).getParent();
        }
        
        @Override
        public String getLabel(Object o) {
            return ((ChoiceModelItem) o).toString();
        }
        
        @Override
        public ImageDescriptor getImageDescriptor(Object object) {
            return null;
        }
        
        @Override
        public Object[] getChildren(Object o) {
            // Items have no children, so they show as leaves.
            return new Object[]{};
        }
    };

	@Override
    @SuppressWarnings("unchecked")
    public Object getAdapter(Object adaptableObject, Class adapterType) {
        // The adapter is chosen by the runtime type of the object, and each object gets the
        // instance shared by all objects of that type.
        if (adapterType==IWorkbenchAdapter.class && adaptableObject instanceof ChoiceModelItem) {
            return listModelItemAdapter;
        }
        else if (adapterType==IWorkbenchAdapter.class && adaptableObject instanceof ChoiceModel) {
            return listModelAdapter;
        }
        
        // Any other adapter type or object type yields null, meaning no adapter.
        return null;
    }

	@Override
    @SuppressWarnings("unchecked")
    public Class[] getAdapterList() {
		return new Class[] { IWorkbenchAdapter.class };
	}

}
