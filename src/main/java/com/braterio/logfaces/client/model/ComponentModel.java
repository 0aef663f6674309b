package com.braterio.logfaces.client.model;

import com.braterio.logfaces.client.Persistent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.ui.IMemento;

/**
 * Model for a component made of packages.
 */
public class ComponentModel extends ContextElement implements Persistent {

    private String name;

    private ContextElement parent;

    private List<ComponentPackageModel> packages;

    /**
     * Constructor.
     *
     * @param name
     *            name
     */
    public ComponentModel(String name) {
        this.name = name;
        // The parent is always the ComponentsModel singleton, so package changes reach its
        // listeners.
        this.parent = ComponentsModel.getInstance();
        packages = new ArrayList<>();
    }

    /**
     * Constructor.
     *
     * @param memento
     *            memento
     */
    public ComponentModel(IMemento memento) {
        // packages must exist before load, because load appends to it.
        this.parent = ComponentsModel.getInstance();
        packages = new ArrayList<>();
        load(memento);
    }

    /**
     * Get the model name.
     *
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * Get the parent model.
     *
     * @return parent.
     */
    public ContextElement getParent() {
        return parent;
    }

    @Override
    protected void fireContextChanged() {
        // Forwards to the parent so that ComponentsModel listeners hear about package changes.
        parent.fireContextChanged();
    }

    /**
     * Get packages as models.
     *
     * @return package names
     */
    public ComponentPackageModel[] getPackages() {
        return packages.toArray(new ComponentPackageModel[packages.size()]);
    }

    /**
     * Get package names.
     *
     * @return package names
     */
    public String[] getPackageNames() {
        List<String> ret = new ArrayList<>();
        for (ComponentPackageModel model : packages) {
            ret.add(model.getName());
        }
        return ret.toArray(new String[ret.size()]);
    }

    /**
     * Get package names.
     *
     * @return names
     */
    public List<String> getPackageNamesList() {
        List<String> ret = new ArrayList<>();
        for (ComponentPackageModel model : packages) {
            ret.add(model.getName());
        }
        return ret;
    }

    /**
     * Get full qualified class names.
     *
     * @return class names
     */
    public String[] getFullLoggerNames() {
        // Matches loggers whose package (the text before the last dot) is exactly one of the
        // packages: "a.b.C" matches "a.b" but not "a". A logger without a dot is compared whole.
        List<String> ret = new ArrayList<>();
        List<String> packs = getPackageNamesList();
        for (String logger : RepositoryModel.getInstance().getLoggerNames()) {
            int index = logger.lastIndexOf('.');
            String lpn = logger;
            if (index != -1) {
                lpn = logger.substring(0, index);
            }
            if (packs.contains(lpn)) {
                ret.add(logger);
            }
        }
        return ret.toArray(new String[ret.size()]);
    }

    /**
     * Set packages.
     *
     * @param names
     *            package names
     */
    public void setPackages(String[] names) {
        // Replaces all packages. The package lookup in ComponentsModel is not updated here; rehash
        // does that.
        packages.clear();
        for (String name : names) {
            packages.add(new ComponentPackageModel(name, this));
        }
        fireContextChanged();
    }

    /**
     * Set packages.
     *
     * @param names
     *            package names
     * @param append
     *            if false, replace packages
     */
    public void setPackages(Collection<String> names, boolean append) {
        // With append true the existing packages stay, and duplicate names are not filtered out.
        if (!append) {
            packages.clear();
        }
        for (String name : names) {
            packages.add(new ComponentPackageModel(name, this));
        }
        fireContextChanged();
    }

    /**
     * Remove package.
     *
     * @param pm
     *            package
     */
    public void removePackage(ComponentPackageModel pm) {
        packages.remove(pm);
        fireContextChanged();
    }

    /**
     * Set the component name.
     *
     * @param name
     *            name
     */
    public void setName(String name) {
        // Changes only this field. ComponentsModel.renameComponent also rekeys its maps.
        this.name = name;
    }

    @Override
    public void load(IMemento memento) {
        // Appends to the existing packages and fires no change event.
        this.name = memento.getString("name");
        for (IMemento pmm : memento.getChildren("package")) {
            packages.add(new ComponentPackageModel(pmm.getString("name"), this));
        }
    }

    @Override
    public void save(IMemento memento) {
        // Writes one "component" child with a "package" child per name, the layout that load reads
        // back.
        IMemento cm = memento.createChild("component");
        cm.putString("name", getName());
        for (String pack : getPackageNames()) {
            IMemento pm = cm.createChild("package");
            pm.putString("name", pack);
        }
    }

}
