/*
 * Wraps a list of objects as ListModelItem entries and tracks which ones are selected. The entries
 * are kept in a TreeMap keyed by each item's toString, so items with the same string keep only the
 * last one, and most getters return entries in ascending key order. The selection can be changed
 * by key with selectItems, deselectItems and selectAll, and read back as items, strings, a set or
 * comma-separated text.
 */
package com.braterio.logfaces.client.model;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

public class ListModel
{
    // map of items indexed by name
    private TreeMap items = new TreeMap();

    /**
     * Constructor
     * 
     * @param items - items
     */
    public ListModel(Object[] items)
    {
        // Each wrapped item gets this model as its first argument; a key already present is
        // replaced by the later item.
        for (int i = 0; i < items.length; i++)
        {
            ListModelItem item = new ListModelItem(this, items[i], false);
            this.items.put(item.toString(), item);
        }
    }
    
    /**
     * Constructor
     * 
     * @param items - items
     */
    public ListModel(Collection items)
    {
        for (Iterator iterator = items.iterator(); iterator.hasNext();)
        {
            ListModelItem item = new ListModelItem(this, iterator.next(), false);
            this.items.put(item.toString(), item);
        }
    }    
    
    /**
     * @return items
     */
    public ListModelItem[] getItems()
    {
        // The values come back in key order, which is also the order viewers show through the
        // adapter factory.
        return (ListModelItem[])items.values().toArray(new ListModelItem[items.size()]);
    }
    
    /**
     * @return selected items
     */
    public ListModelItem[] getSelection()
    {
        Vector selection = new Vector();
        for (Iterator iterator = items.values().iterator(); iterator.hasNext();)
        {
            ListModelItem item = (ListModelItem)iterator.next();
            if (item.isSelected())
            {
                selection.add(item);
            }
        }
        // Selected items keep the map's key order, and the result is an empty array when nothing
        // is selected.
        return (ListModelItem[])selection.toArray(new ListModelItem[selection.size()]); 
    }
    
    /**
     * @return selected items as array of strings
     */
    public String[] getSelectionAsString()
    {
        Vector selection = new Vector();
        for (Iterator iterator = items.values().iterator(); iterator.hasNext();)
        {
            ListModelItem item = (ListModelItem)iterator.next();
            if (item.isSelected())
            {
                // The string is taken from the wrapped object, not from the item key used in the
                // map.
                selection.add(item.getItem().toString());
            }
        }
        return (String[])selection.toArray(new String[selection.size()]); 
    }    
    
    /**
     * @return selected items as set of strings
     */
    public Set getSelectionAsSet()
    {
        // A HashSet has no order, and wrapped objects with equal strings count only once.
        Set result = new HashSet();
        for (Iterator iterator = items.values().iterator(); iterator.hasNext();)
        {
            ListModelItem item = (ListModelItem)iterator.next();
            if (item.isSelected())
            {
                result.add(item.getItem().toString());
            }
        }
        return result; 
    }    
    
    /**
     * @return selected items as csv
     */
    public String getSelectionAsCsv()
    {
        String result = "";
        for (Iterator iterator = items.values().iterator(); iterator.hasNext();)
        {
            ListModelItem item = (ListModelItem)iterator.next();
            if (item.isSelected())
            {
                // The separator goes only between entries: selected "a" and "b" give "a, b", and
                // no selection gives "".
                if (result.length() > 0)
                {
                    result += ", ";
                }
                result += item.getItem().toString();
            }
        }
        return result; 
    }     
    
    /**
     * Select specified set of items
     * 
     * @param inItems - items to select
     */
    public void selectItems(Object[] inItems)
    {
        // A null array clears every selection, while deselectItems ignores a null array.
        if (inItems == null)
        {
            this.selectAll(false);
            return;
        }
        
        // loop selecting given items
        for (int i = 0; i < inItems.length; i++)
        {
            // Lookup is by map key, so the entries must equal an item's toString; unknown keys are
            // skipped and current selections are kept.
            ListModelItem item = (ListModelItem)this.items.get(inItems[i]);
            if (item != null)
            {
                item.setSelected(true);
            }
        }
    }
    
    /**
     * Deselect specified set of items
     * 
     * @param outItems - items to deselect
     */
    public void deselectItems(Object[] outItems)
    {
        if (outItems == null)
        {
            return;
        }
        
        // loop deselecting given items
        for (int i = 0; i < outItems.length; i++)
        {
            // Keys that are not in the map are skipped, and items not named here keep their
            // selection.
            ListModelItem item = (ListModelItem)this.items.get(outItems[i]);
            if (item != null)
            {
                item.setSelected(false);
            }
        }
    }
    
    /**
     * Selected (or unselect) all items
     * 
     * @param selectedFlag - flag
     */
    public void selectAll(boolean selectedFlag)
    {
        for (Iterator iterator = items.values().iterator(); iterator.hasNext();)
        {
            ListModelItem item = (ListModelItem)iterator.next();
            item.setSelected(selectedFlag);
        }
    }
}
