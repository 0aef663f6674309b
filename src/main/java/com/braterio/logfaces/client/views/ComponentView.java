/*
 * Shows the ComponentsModel singleton as an Eclipse tree view of components and their packages,
 * and lets the user add, rename, repackage and delete them. createPartControl wires the tree
 * viewer, an in-place name editor, a model listener, toolbar actions and a context menu. Actions
 * change the model, and the model's context listener triggers a viewer refresh on the UI thread.
 * Renaming uses the cell editor, which opens only when RenameAction asks for it. Delete actions
 * act on the viewer's current selection rather than on the element they were built with.
 */
package com.braterio.logfaces.client.views;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.dialogs.ListSelectionDialog;
import com.braterio.logfaces.client.model.ChoiceModel;
import com.braterio.logfaces.client.model.ComponentModel;
import com.braterio.logfaces.client.model.ComponentPackageModel;
import com.braterio.logfaces.client.model.ComponentsModel;
import com.braterio.logfaces.client.model.ContextListener;
import com.braterio.logfaces.client.model.EventStyles;
import com.braterio.logfaces.client.model.RepositoryModel;
import com.braterio.logfaces.client.utils.ContextMenuBuilder;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.part.ViewPart;

/**
 * A view on components. Component item has message packages
 * as its children.
 * 
 */
public class ComponentView extends ViewPart {
	private TreeViewer viewer;
	private IWorkbenchPartSite site;
	/**
	 * The same singleton is used as the viewer input, so edits through this field show up in the
	 * tree after a refresh.
	 */
	private ComponentsModel model;
	public static final String ID = "com.braterio.logfaces.client.componentsView"; //$NON-NLS-1$

	
	public void createPartControl(Composite parent) {
		site = getSite();
		model = ComponentsModel.getInstance();
		
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		parent.setLayout(gridLayout);
		
		// SWT.MULTI allows multi-selection, which the multi-item menu branches and delete actions
		// rely on.
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		//set a property to get it work correctly
		viewer.setColumnProperties(new String[]{"col1"});

		
		// Publishing the viewer as selection provider lets other workbench parts see what is
		// selected here.
		site.setSelectionProvider(viewer);
		viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				true, true, 1, 1));

		
		// Both workbench providers get children, labels and icons through each element's workbench
		// adapter, so model objects must adapt to it.
		viewer.setContentProvider(new BaseWorkbenchContentProvider());
		viewer.setLabelProvider(new WorkbenchLabelProvider());
		viewer.setInput(ComponentsModel.getInstance());
		
		viewer.getControl().setBackground(EventStyles.BG_LFS);
		viewer.getTree().setFocus();
		
		//editing
		final TextCellEditor textEditor = new TextCellEditor(viewer.getTree());
		// A single text editor for the single column property "col1". NameModifier decides which
		// elements accept it.
		viewer.setCellEditors(new CellEditor[]{textEditor});
		viewer.setCellModifier(new NameModifier());
	
		ComponentsModel.getInstance().addContextListener(new ContextListener(){
			public void contextChanged() {
				refresh();
			}
			});
		
		//the viewer editor part
	      /*
	       * Cell editors are activated only programmatically,
	       * by an extended editor activation strategy.
	       */
		TreeViewerEditor.create(viewer, new ColumnViewerEditorActivationStrategy(viewer) {
	          // Only programmatic activation counts, so clicks and keystrokes never open the
	          // editor; RenameAction opens it through editElement.
	          protected boolean isEditorActivationEvent(
	              ColumnViewerEditorActivationEvent event) {
	            if (event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC) {
	              return true;
	            }
	            return false;
	          }
	        },
	        ColumnViewerEditor.DEFAULT);
	      
	      IToolBarManager tManager = getViewSite().getActionBars()
	      		.getToolBarManager();
	      	    	
	      tManager.add(new AddAction());
	      tManager.add(new DeleteAllAction());
	    //context menu
	      hookContextMenu();
	}

	public void setFocus() {
		viewer.getControl().setFocus();
	}

    private void refresh()
    {
    	// asyncExec runs the refresh on the UI thread whichever thread the model notifies from.
    	// The disposed check skips it if the view closed before the runnable ran.
    	getSite().getShell().getDisplay().asyncExec(
    			new Runnable()
    			{
    				public void run()
    				{
    					if (!viewer.getTree().isDisposed())
    					{
    						viewer.refresh();
    					}
    				}
    			});
    }
    
	/**
	 * Looks up for selected item -- a name of component or of the package
	 * and applies corresponding context menu
	 */
	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("perspectivePopup"); //$NON-NLS-1$
		// The menu is emptied before each showing and rebuilt by menuAboutToShow from the current
		// selection.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				IStructuredSelection selection = (IStructuredSelection) viewer
						.getSelection();
				// An empty selection leaves the menu empty.
				if (selection.isEmpty())
					return;
				
				// There are four cases. A mixed selection of components and packages matches none
				// of them and gets an empty menu.
				if (selection.size() == 1 && selection.getFirstElement() instanceof ComponentModel)
				{
					manager.add(
							new RenameAction((ComponentModel)selection.getFirstElement()));
					manager.add(
							new RepackageAction((ComponentModel)selection.getFirstElement()));
					
					manager.add(new Separator("additions")); //$NON-NLS-1$
					
					ContextMenuBuilder.buildForSelection(manager, selection);				

					manager.add(new Separator("additions")); //$NON-NLS-1$
					manager.add(new Separator("additions")); //$NON-NLS-1$
					manager.add(
							new DeleteComponentAction((ComponentModel)selection.getFirstElement()));
					return;
				}
				else 
				if (selection.size() == 1 && selection.getFirstElement() instanceof ComponentPackageModel){
					ContextMenuBuilder.buildForSelection(manager, selection);				

					manager.add(new Separator("additions")); //$NON-NLS-1$
					manager.add(new DeletePackageAction());
					return;
				} else 
				if (selection.size() > 1 && isComponentSelection(selection)){
					ContextMenuBuilder.buildForSelection(manager, selection);				
					manager.add(new Separator("additions")); //$NON-NLS-1$
					manager.add(
						new DeleteComponentAction((ComponentModel)selection.getFirstElement()));
					return;
				} else 
				if (selection.size() > 1 && isPackageSelection(selection)){
					ContextMenuBuilder.buildForSelection(manager, selection);
					manager.add(new Separator("additions")); //$NON-NLS-1$
					manager.add(new DeletePackageAction());
					return;
				}
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		// Registering the menu with the site lets other plug-ins contribute to the "additions"
		// group.
		getSite().registerContextMenu(menuMgr, viewer);
	}

	/**
	 * Tells whether all selected items are component packages
	 */
	private boolean isPackageSelection(IStructuredSelection selection)
	{
		// An empty selection returns true, but callers reach this only when size is above 1.
		Object [] objects = selection.toArray();
		for (Object o:objects)
		{
			if (!(o instanceof ComponentPackageModel))
				return false;
		}
		return true;
	}

	/**
	 * Tells whether all selected items are components
	 */
	private boolean isComponentSelection(IStructuredSelection selection)
	{
		Object [] objects = selection.toArray();
		
		for (Object o:objects)
		{
			if (!(o instanceof ComponentModel))
				return false;
		}
		return true;
	}

	class DeleteComponentAction extends Action{
		public DeleteComponentAction(ComponentModel componentModel){
			super();
			this.setText("Delete");
			this.setToolTipText("Delete selected components");
			this.setImageDescriptor(MainPlugin.getImageDescriptor("icons/close.gif"));
			setId(this.getClass().getName());
		}
		
		public void run() {
			if (! MessageDialog
					.openQuestion(
							site.getShell(),
							"Please confirm",
							"Delete selected components?"))
			{
				return;
			}
			IStructuredSelection selection = (IStructuredSelection) viewer
			.getSelection();
			// Unchecked cast. The menu offers this action only for selections made entirely of
			// components.
			List<ComponentModel> list = selection.toList();
			for (ComponentModel cm:list)
			{
				// Components are removed by name, so the model is keyed by component name.
				model.removeComponent(cm.getName());
			}
		}
		
	}
	
	class DeleteAllAction extends Action{
		public DeleteAllAction(){
			super();
			this.setText("Delete all components");
			this.setToolTipText("Remove all components");
			this.setImageDescriptor(MainPlugin.getImageDescriptor("icons/eclipse3_clear.gif"));
			setId(this.getClass().getName());
		}
		
		public void run() {
			
			// Confirmation is asked only when components exist. With none, clear runs without a
			// prompt.
			if (model .getComponentNames().size() > 0 
					&&  
					! MessageDialog
					.openQuestion(
							site.getShell(),
							"Please confirm",
							"Delete ALL compnents?"))
			{
				return;
			}
			model.clear();
		}
		
	}
	
	/**
	 * Add new component
	 */
	class AddAction extends Action{
		public AddAction(){
			super();
			this.setText("Add new component");
			this.setToolTipText("Add new component");
			this.setImageDescriptor(MainPlugin.getImageDescriptor("icons/add.gif"));
			setId(this.getClass().getName());
		}
		
		public void run() {
			ChoiceModel choice = new ChoiceModel(RepositoryModel
					.getInstance().getPackageNames());
			ListSelectionDialog dialog = new ListSelectionDialog(
					"Select packages for new component",
					"/icons/package_obj.gif", choice);
			// A return code of 0 is OK; any other code means the dialog was cancelled and nothing
			// is added.
			if (dialog.open() != 0)
				return;
			
			InputDialog input = new InputDialog(site.getShell(),
					"How would you like to call this component ?",
					"Component name:", "",null);
			input.open();
			if (input.getReturnCode() != 0)
				return;
			
			String name = input.getValue();
			// The dialog has no validator, so an empty name is rejected here. A name made only of
			// spaces still passes.
			if (name.length() == 0)
				return;
			
			// The chosen packages are passed as one string built by ChoiceModel, possibly empty if
			// none were ticked.
			model.addComponent(name,
					choice.getSelectionAsString());			
		}
	}

	/**
	 * Rename the component 
	 */
	class RenameAction extends Action{
		ComponentModel componentModel;
		
		public RenameAction(ComponentModel componentModel){
			super();
			this.componentModel = componentModel;
			
			this.setText("Rename this component");
			this.setToolTipText("Rename component");
			this.setImageDescriptor(MainPlugin.getImageDescriptor("icons/eclipse3_edit.gif"));
			setId(this.getClass().getName());
		}
		
		public void run() {
        	// editElement raises a PROGRAMMATIC activation, the only kind the activation strategy
        	// accepts.
        	viewer.editElement(componentModel,0);			
		}
	}
	
	/**
	 * Change the list of packages for the component
	 */
	class RepackageAction extends Action{
		ComponentModel componentModel; 
		
		public RepackageAction(ComponentModel componentModel){
			this.setText("Repackage this component");
			this.setToolTipText("Repackage this component");
			this.setImageDescriptor(MainPlugin.getImageDescriptor("/icons/package_obj.gif"));
			setId(this.getClass().getName());
			this.componentModel = componentModel;
		}
		
		public void run() {
	
			ChoiceModel choice = new ChoiceModel(RepositoryModel
					.getInstance().getPackageNames());
			// The component's current packages are pre-ticked, so closing with OK and no changes
			// keeps them.
			choice.selectItems(componentModel.getPackageNames());
			
			ListSelectionDialog dialog = new ListSelectionDialog(
					"Select packages for this component",
					"/icons/package_obj.gif", choice);
	
			if (dialog.open() != 0)
				return;
			
			// The component is changed in place first and the model is told afterwards through
			// rehash. DeletePackageAction follows the same order.
			componentModel.setPackages(choice.getSelectionAsString());
			model.rehash(componentModel);
		}
	}
	/**
	 * Delete packages
	 */
	class DeletePackageAction extends Action{
		public DeletePackageAction(){
			super();
			this.setText("Delete");
			this.setToolTipText("Delete selected");
			this.setImageDescriptor(MainPlugin.getImageDescriptor("icons/close.gif"));
			setId(this.getClass().getName());
		}
		
		public void run() {
			IStructuredSelection selection = (IStructuredSelection) viewer
			.getSelection();
			List<ComponentPackageModel> list = selection.toList();
			// Each selected package is removed from its parent component, and rehash runs once per
			// package, so a component losing three packages is rehashed three times.
			for (ComponentPackageModel pm:list)
			{
				ComponentModel cm = (ComponentModel)pm.getParent();
				cm.removePackage(pm);
				model.rehash(cm);
			}
		}
		
	}
	/**
	 * A cell editor/modifier applied for component's name. 
	 * Invokes model's rename method 
	 */
	class NameModifier implements ICellModifier{

		/**
		 * Only component nodes are editable; package nodes never open the editor.
		 */
		public boolean canModify(Object element, String property) {
			return element instanceof ComponentModel;
		}

		public Object getValue(Object element, String property) {
			if (!(element instanceof ComponentModel))
			{
				return null;
			}

			return ((ComponentModel)element).getName();
		}

		public void modify(Object element, String property, Object value) {
			// For tree viewers JFace passes the TreeItem rather than the model element, so the
			// component is read from its data.
			TreeItem ti = (org.eclipse.swt.widgets.TreeItem) element;
			ComponentModel component = (ComponentModel)ti.getData();
			
			// The old name is read before renaming, since the model looks components up by name.
			model.renameComponent(component.getName(),(String)value);
		}
		
	}
}
