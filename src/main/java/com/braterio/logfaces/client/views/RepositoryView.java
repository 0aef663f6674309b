/*
 * An Eclipse view that shows the singleton RepositoryModel as a tree of domains, packages and
 * loggers, with two filter text fields above it. On every key release a filter field's text is
 * saved to preferences and the tree is refreshed; changes in the model also trigger a refresh. A
 * context menu can attach selected packages to components or remove selected entries. Toolbar
 * actions collapse the tree and re-expand it to a fixed depth. As a post-selection listener, the
 * view selects the logger node that matches a log event picked in another part. The listeners
 * added in createPartControl are removed again in dispose.
 */
package com.braterio.logfaces.client.views;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.actions.ReloadRepositoryAction;
import com.braterio.logfaces.client.editors.LogEditor;
import com.braterio.logfaces.client.jobs.DeleteRepositoryDataJob;
import com.braterio.logfaces.client.model.ComponentModel;
import com.braterio.logfaces.client.model.ComponentsModel;
import com.braterio.logfaces.client.model.ContextListener;
import com.braterio.logfaces.client.model.EventStyles;
import com.braterio.logfaces.client.model.RepositoryDomainModel;
import com.braterio.logfaces.client.model.RepositoryElement;
import com.braterio.logfaces.client.model.RepositoryLoggerModel;
import com.braterio.logfaces.client.model.RepositoryModel;
import com.braterio.logfaces.client.model.RepositoryPackageModel;
import com.braterio.logfaces.client.utils.ContextMenuBuilder;
import com.braterio.logfaces.server.vo.LoggingEventVO;
import com.braterio.logfaces.server.vo.RepositoryEntryVO;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.part.ViewPart;
import org.osgi.service.prefs.BackingStoreException;

public class RepositoryView extends ViewPart implements IPartListener, ISelectionListener {

	{ instanceID = 1; }

	@Override
	public void saveState(IMemento memento) {
		// Stored under the same key that init reads, so the number survives a workbench restart.
		memento.putInteger("lastInstance", this.instanceID);
	}

	public void init(IViewSite site, IMemento memento) throws PartInitException {
		// Both checks are needed: a new view has no memento, and an older memento may lack the
		// key.
		if (memento != null && memento.getInteger("lastInstance") != null) {
			instanceID = memento.getInteger("lastInstance");
		}
		super.init(site, memento);
		// The shell is cached here, before createPartControl, because refresh and the action
		// classes use it to reach the display and to parent dialogs.
		this.shell = site.getShell();
	}

	public static final String ID = "com.braterio.logfaces.client.navigationView";

	private TreeViewer viewer;
	private ContextListener contextListener;
	private IWorkbenchPartSite site;
	private Text domainFilter;
	private Text packageFilter;
	private int instanceID;
	private Shell shell;

	/**
	 * Read once when the view is built; the filter listeners write to and flush this node, while
	 * createPartControl reads the initial filter values through Application.getPrefs() again.
	 */
	private IEclipsePreferences prefs = Application.getPrefs();

	public RepositoryView() {
		super();
	}

	public void createPartControl(Composite parent) {
		this.site = this.getSite();

		// Two columns: each filter row is a right-aligned label plus a text field that grabs extra
		// width, and the tree below spans both columns and takes the remaining height.
		GridLayout gl = new GridLayout();
		gl.numColumns = 2;
		parent.setLayout(gl);
		Label label = new Label(parent, SWT.NONE);
		label.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
		label.setText("Domain filter:");
		this.domainFilter = new Text(parent, SWT.BORDER);
		this.domainFilter.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		this.domainFilter.setText(Application.getPrefs().get("REPO_DOMAIN_FILTER", ""));
		this.domainFilter.addKeyListener(new DomainListener());
		
		label = new Label(parent, SWT.NONE);
		label.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
		label.setText("Package filter:");
		this.packageFilter = new Text(parent, SWT.BORDER);
		this.packageFilter.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		this.packageFilter.setText(Application.getPrefs().get("REPO_PACKAGE_FILTER", ""));
		this.packageFilter.addKeyListener(new PackageListener());
		
		// SWT.MULTI allows several nodes to be selected at once, which the package-attach and
		// delete actions rely on.
		this.viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		// Publishing the viewer as the site's selection provider lets other parts see its
		// selection; selectionChanged ignores events that come from this view.
		site.setSelectionProvider(viewer);
		this.viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		this.viewer.setContentProvider(new BaseWorkbenchContentProvider());
		this.viewer.setLabelProvider(new WorkbenchLabelProvider());
		// The workbench content and label providers get children, text and images through adapters
		// on the model elements.
		this.viewer.setInput(RepositoryModel.getInstance());
		this.viewer.getTree().setFocus();
		this.viewer.getControl().setBackground(EventStyles.BG_LFS);

		// Model notifications may arrive on any thread, so they go through refresh, which posts
		// the work to the UI thread.
		contextListener = new ContextListener() {
			public void contextChanged() {
				refresh();
			}
		};
		RepositoryModel.getInstance().addContextListener(contextListener);

		IToolBarManager tManager = this.getViewSite().getActionBars().getToolBarManager();

		// Reload is offered only outside server mode.
		if (!Application.isServerMode())
			tManager.add(new ReloadRepositoryAction(site.getShell()));

		tManager.add(new Separator("additions"));
		// expandToLevel(2) shows domains with their packages, and level 3 also shows the loggers
		// under each package.
		tManager.add(new ExpandAction(2, "Packages", MainPlugin.getImageDescriptor("/icons/package_obj.gif")));
		tManager.add(new ExpandAction(3, "Loggers", MainPlugin.getImageDescriptor("icons/class.gif")));

		this.hookContextMenu();

		site.getWorkbenchWindow().getSelectionService().addPostSelectionListener(this);
	}
	
	/**
	 * Uses keyReleased so that getText already includes the effect of the key. The value is saved
	 * and flushed on each keystroke; if flush throws, the stack trace is printed and the refresh
	 * is skipped.
	 */
	class DomainListener implements KeyListener {
		public void keyPressed(KeyEvent e) {
		}
		public void keyReleased(KeyEvent e) {
			try {
				prefs.put("REPO_DOMAIN_FILTER", domainFilter.getText());
				prefs.flush();
				refresh();
			} catch (BackingStoreException exception) {
				exception.printStackTrace();
			}
		}
	}

	/**
	 * Same flow as DomainListener, but for the package filter and its own preference key.
	 */
	class PackageListener implements KeyListener {
		public void keyPressed(KeyEvent e) {
		}
		public void keyReleased(KeyEvent e) {
			try {
				prefs.put("REPO_PACKAGE_FILTER", packageFilter.getText());
				prefs.flush();
				refresh();
			} catch (BackingStoreException exception) {
				exception.printStackTrace();
			}
		}
	}
	
	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("perspectivePopup");
		// The menu is emptied and rebuilt each time it opens, so its entries always match the
		// current selection; an empty selection gives an empty menu.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
				if (selection.isEmpty())
					return;
				ContextMenuBuilder.buildForSelection(manager, selection);
				// The component submenu appears only when every selected node is a package. It
				// lists one entry per existing component and ends with an entry whose null name
				// means "create new".
				if (isPackageSelection(selection)) {
					manager.add(new Separator("additions"));
					MenuManager subMenu = new MenuManager("Attach to component...");
					for (String component : ComponentsModel.getInstance().getComponentNames()) {
						subMenu.add(new AddToComponentAction(component, selection));
					}
					subMenu.add(new Separator("additions"));
					subMenu.add(new AddToComponentAction(null, selection));					
					manager.add(subMenu);
				}
				manager.add(new Separator("additions"));
				// This menu offers only the variant that removes entries and keeps log data.
				manager.add(new DeleteAction(false));
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		// Registering the menu lets other plug-ins add contributions at the "additions"
		// separators.
		site.registerContextMenu(menuMgr, viewer);
	}

	/**
	 * Returns true for an empty selection, but the menu code has already returned in that case.
	 */
	private boolean isPackageSelection(IStructuredSelection selection) {
		for (Object object : selection.toArray()) {
			if (!(object instanceof RepositoryPackageModel)) {
				return false;
			}
		}
		return true;
	}
	
	private void refresh() {
		// getDisplay would fail on a disposed shell, so the method stops early.
		if (this.shell.isDisposed())
			return;

		this.shell.getDisplay().asyncExec(new Runnable() {
			public void run() {
				// The view may be closed between posting and running, so the tree is checked again
				// on the UI thread.
				if (!viewer.getTree().isDisposed()) {
					viewer.refresh();
				}
			}
		});
	}

	public void dispose() {
		// Undoes both registrations made in createPartControl, so that neither the model nor the
		// selection service keeps calling a disposed view.
		RepositoryModel.getInstance().removeContextListener(contextListener);
		this.site.getWorkbenchWindow().getSelectionService().removePostSelectionListener(this);
		super.dispose();
	}

	public void setFocus() {
		this.viewer.getControl().setFocus();
	}

	/**
	 * Captures the selection when the menu is built. A null component name makes run prompt for a
	 * new component instead of updating an existing one.
	 */
	class AddToComponentAction extends Action {
		String componentName;
		IStructuredSelection selection;		
		public AddToComponentAction(String componentName, IStructuredSelection selection) {
			this.componentName = componentName;
			this.selection = selection;
			if (componentName == null) {
				this.setText("Create new component");
				this.setImageDescriptor(MainPlugin.getImageDescriptor("icons/add.gif"));
			} else {
				this.setText(componentName);
				this.setImageDescriptor(MainPlugin.getImageDescriptor("icons/component.gif"));
			}
			this.setId(this.getClass().getName());
		}

		public void run() {
			Set<String> packages = new HashSet<String>();
			// The unchecked iterator cast holds because the menu adds this action only when every
			// selected element is a RepositoryPackageModel. Package names go into a set, so
			// duplicates collapse.
			Iterator<RepositoryPackageModel> it = this.selection.iterator();
			while (it.hasNext()) {
				packages.add(it.next().getName());
			}
			
			if (this.componentName == null) {
				InputDialog input = new InputDialog(shell, "How would you like to call new component ?", "Component name:", "", null);
				input.open();
				// If the dialog is cancelled or the name is left empty, nothing is created.
				if (input.getReturnCode() != InputDialog.OK) {
					return;
				}
				// After this assignment a second run of this same instance would take the
				// existing-component branch; each menu opening creates fresh actions.
				this.componentName = input.getValue();
				if (this.componentName.length() == 0)
					return;

				ComponentsModel.getInstance().addComponent(this.componentName, packages);
			} else {
				ComponentModel component = ComponentsModel.getInstance().getComponent(this.componentName);
				component.setPackages(packages, true);
			}
		}

	}

	class ExpandAction extends Action {
		private int level;

		public ExpandAction(int level, String text, ImageDescriptor image) {
			this.level = level;
			this.setText(text);
			this.setToolTipText(text);
			this.setImageDescriptor(image);
			this.setId(this.getClass().getName());
		}

		public void run() {
			if (shell.isDisposed())
				return;

			shell.getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (!viewer.getTree().isDisposed()) {
						// Collapsing first removes deeper expansion left from an earlier run. For
						// example, after Loggers (level 3), pressing Packages collapses everything
						// and re-expands to level 2, so the loggers are hidden again.
						viewer.collapseAll();
						viewer.expandToLevel(level);
					}
				}
			});
		}
	}
	
	class DeleteAction extends Action {
		private boolean includeData;

		public DeleteAction(boolean includeData) {
			this.includeData = includeData;
			this.setText(includeData ? "Remove entries and data" : "Remove entries");
			this.setImageDescriptor(MainPlugin.getImageDescriptor(includeData ? "icons/eclipse3_clear.gif" : "icons/close.gif"));
			this.setId(this.getClass().getName());
		}

		public void run() {
			if (shell.isDisposed())
				return;

			shell.getDisplay().asyncExec(new Runnable() {
				public void run() {
					// The selection is read when the action runs, not when it is constructed. Each
					// mode shows its own confirmation, and declining either one cancels the
					// delete.
					IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
					if (selection.isEmpty())
						return;

					if (includeData && !MessageDialog.openQuestion(shell, "Please confirm", "This will remove selected items AND all related log data from repository. " 
							+ "Depending on the amount of data, the operation may take some time to complete." + "\n\nProceed?"))
						return;
					
					if (!includeData && !MessageDialog.openQuestion(shell, "Please confirm", "This will remove selected items from repository. " 
							+ "Related log data will NOT be removed." + "\n\nProceed?"))
						return;

					// In server mode each element deletes itself and the tree is redrawn and
					// reopened to package depth. Otherwise the entries are sent to a background
					// job that is marked as user-initiated.
					if (Application.isServerMode()) {
						List<RepositoryElement> list = selection.toList();
						for (RepositoryElement element : list) {
							element.deleteMe();
						}
						viewer.refresh();
						viewer.expandToLevel(2);
					} else {
						RepositoryEntryVO[] entries = makeRepositoryEntries(selection);
						DeleteRepositoryDataJob job = new DeleteRepositoryDataJob(entries, includeData);
						job.setUser(true);
						job.schedule();
					}
				}
			});
		}

	}

	/**
	 * Turns the selected nodes into value objects whose middle field is always empty. A domain "d"
	 * gives ("d","",""), a package "p" in it gives ("d","","p"), and a logger gives its domain and
	 * full name. Other node types are skipped.
	 */
	private RepositoryEntryVO[] makeRepositoryEntries(IStructuredSelection selection) {
		Set<RepositoryEntryVO> list = new HashSet<RepositoryEntryVO>();
		for (Object object : selection.toArray()) {
			if (object instanceof RepositoryDomainModel) {
				RepositoryDomainModel model = (RepositoryDomainModel)object;
				list.add(new RepositoryEntryVO(model.getName(), "", ""));
				
			} else if (object instanceof RepositoryPackageModel) {
				RepositoryPackageModel model = (RepositoryPackageModel) object;
				list.add(new RepositoryEntryVO(model.getDomainName(), "", model.getName()));
			}
			if (object instanceof RepositoryLoggerModel) {
				RepositoryLoggerModel model = (RepositoryLoggerModel) object;
				list.add(new RepositoryEntryVO(model.getDomainName(), "", model.getFullName()));
			}
			
		}
		return list.toArray(new RepositoryEntryVO[list.size()]);
	}

	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		// Only structured selections from other parts are handled, and only when their first
		// element is a log event.
		if (selection.isEmpty() || !(selection instanceof IStructuredSelection) || part.equals(this))
			return;
		
		Object obj = ((IStructuredSelection)selection).getFirstElement();
		if (!(obj instanceof LoggingEventVO)) 
			return;
		
		LoggingEventVO event = (LoggingEventVO) obj;

		// Walks the existing tree items, matching text level by level: domain name, then the
		// logger's package, then the logger's short name. On the first full match it expands the
		// path, selects and reveals the logger, and returns. If nothing matches, the tree
		// selection is left unchanged.
		Tree tree = this.viewer.getTree();
		for (TreeItem domain : tree.getItems()) {
			if (domain.getText().equals(event.getDomainName())) {
				for (TreeItem pack : domain.getItems()) {
					if (pack.getText().equals(event.getLoggerNamePackage())) {
						for (TreeItem logger : pack.getItems()) {
							if (logger.getText().equals(event.getLoggerNameShort())) {
								domain.setExpanded(true);
								pack.setExpanded(true);
								this.viewer.getTree().setSelection(logger);
								this.viewer.reveal(logger);
								return;
							}
						}
					}
				}
			}
		}
	}

	public void partActivated(IWorkbenchPart part) {
		if (part instanceof LogEditor) {
			LogEditor myEditor = (LogEditor) part;
			myEditor.getTitle();
		}
	}

	public void partBroughtToTop(IWorkbenchPart part) {
	}

	public void partClosed(IWorkbenchPart part) {
	}

	public void partDeactivated(IWorkbenchPart part) {
	}

	public void partOpened(IWorkbenchPart part) {
	}

}
