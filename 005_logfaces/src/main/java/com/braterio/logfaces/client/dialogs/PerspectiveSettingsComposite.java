/*
 * Builds an SWT panel that shows the repository tree of domains, packages and loggers, with extra
 * columns for a host list and a message pattern, and lets the user edit per-logger filter entries
 * kept in a PerspectiveVO's settings. Every context-menu action walks the current tree selection
 * down to logger items, finds or creates a FilterEntryVO through getFilterEntryFromSelection,
 * changes it, and then updates that item's icon or column text directly instead of relabelling
 * through the viewer. applyDecorations rebuilds the same visuals from the settings whenever
 * settings are supplied, either in the constructor or in setSettings. The settings object is the
 * shared state behind all of this. Only the checkbox visibility and the MDC button guard against
 * it being null, so the context-menu actions expect settings to have been supplied.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.model.ChoiceModel;
import com.braterio.logfaces.client.model.PerspectiveVO;
import com.braterio.logfaces.client.model.RepositoryDomainModel;
import com.braterio.logfaces.client.model.RepositoryElement;
import com.braterio.logfaces.client.model.RepositoryLoggerModel;
import com.braterio.logfaces.client.model.RepositoryModel;
import com.braterio.logfaces.client.model.RepositoryPackageModel;
import com.braterio.logfaces.server.vo.FilterEntryVO;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Level;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;

/**
 * A two-column grid. The tree spans the full width, with the severity checkbox and the MDC button
 * on one row beneath it.
 */
public class PerspectiveSettingsComposite extends Composite {
	/**
	 * Viewer over the RepositoryModel singleton. Each TreeItem's data is a repository model
	 * object, and every action branches on its type with instanceof.
	 */
	private TreeViewer viewer;
	
	private ImageHolder images = ImageHolder.getInstance();
	
	/**
	 * These five actions are built once by makeAction and added again each time the menu is
	 * rebuilt. Severity actions, by contrast, are created fresh on every show.
	 */
	private ExceptionAction exceptionAction;
	private HostAction hostAction;
	private ClearHostAction clearHostAction;
	private TextAction textAction;
	private ClearTextAction clearTextAction;

	/**
	 * Used to register the context menu and to supply shells for the dialogs.
	 */
	private IWorkbenchPartSite site;
	/**
	 * May be null. Filters are always read and written through getSettings() on this object.
	 */
	private PerspectiveVO settings;
	/**
	 * Inverted mapping: checked means thresholds, which is stored as useExactSeverity == false.
	 */
	private Button severityButton;
	private Button mdcButton;

	/**
	 * Reuses the parent's style bits. site and settings must be stored before initGUI runs,
	 * because initGUI reads settings.
	 */
	public PerspectiveSettingsComposite(Composite parent, IWorkbenchPartSite _site, PerspectiveVO _settings) {
		super(parent, parent.getStyle());
		
		this.site = _site;
		this.settings = _settings;
		initGUI();
	}

	private void initGUI() {
		GridLayout composite1Layout = new GridLayout();
		composite1Layout.numColumns = 2;
		this.setLayout(composite1Layout);

		// MULTI allows several items to be selected; every action loops over the whole selection.
		this.viewer = new TreeViewer(this, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		Tree tree = viewer.getTree();
		// Spans both grid columns so the buttons created next fall onto the row below the tree.
		GridData gridData = new GridData(SWT.FILL,SWT.FILL,true,true,2,1);
		gridData.heightHint = 300;
		tree.setLayoutData(gridData);
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		
		severityButton = new Button(this, SWT.CHECK);
		severityButton.setLayoutData(new GridData(SWT.FILL,GridData.CENTER,false,false,1,1));
		severityButton.setText("Use log severities as thresholds");
		// Without settings the checkbox has nothing to reflect, so it stays hidden until
		// setSettings supplies some.
		if(settings!=null) {
			severityButton.setSelection(!settings.getSettings().isUseExactSeverity());
		} else {
			severityButton.setVisible(false);
		}
		severityButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Writes the negation of the checkbox, keeping the inverted mapping set above.
				settings.getSettings().setUseExactSeverity(!severityButton.getSelection());
			}
		});
		
		mdcButton = new Button(this, SWT.NONE);
		mdcButton.setLayoutData(new GridData(SWT.BEGINNING,GridData.CENTER,false,false,1,1));
		mdcButton.setText("Mapped Diagnostic Context");
		mdcButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// With no settings there is no MDC map to edit.
				if(settings==null) {
					return;
				}
				// The dialog edits a separate map sorted by key, so cancelling leaves the
				// settings' MDC as it was.
				Map<String,String> mdc = new TreeMap<String,String>();
				mdc.putAll(settings.getSettings().getMdc());
				MappedMdcDlg dlg = new MappedMdcDlg(getParent().getShell(), mdc);
				dlg.open();
				if(dlg.getReturnCode()!=Dialog.OK) {
					return;
				}
				// Reached only on OK. The dialog's map replaces the stored one.
				settings.getSettings().setMdc(dlg.getMdc());
			}
		});
		
		// Column 0 shows element names from the label provider, column 1 the hosts CSV, and column
		// 2 the regex. The decoration code addresses them by these indexes.
		TreeColumn column = new TreeColumn(tree,SWT.LEFT);
		column.setText("Repository loggers");
		column.setWidth(350);
		
		column = new TreeColumn(tree,SWT.LEFT);
		column.setText("Host list");
		column.setWidth(100);
		
		column = new TreeColumn(tree,SWT.LEFT);
		column.setText("Pattern match");
		column.setWidth(100);
		
		viewer.setContentProvider(new BaseWorkbenchContentProvider());
		viewer.setLabelProvider(new RepositoryLabelProvider());
		// expandAll makes JFace create TreeItems for every node. The decoration code walks
		// TreeItems rather than model objects, so nodes never expanded would not be decorated.
		viewer.setInput(RepositoryModel.getInstance());
		viewer.expandAll();
		
		if(settings!=null) {
			applyDecorations();
		}
		// After decorating, the tree is collapsed back to show domains and their direct children.
		// The items created above stay in place.
		viewer.collapseAll();
		viewer.expandToLevel(2);
		
		// Actions must exist before the menu is filled, because fillContextMenu adds these fields.
		makeAction();
		hookContextMenu();
		this.layout();
	}
	
	private void makeAction() {
		this.exceptionAction = new ExceptionAction();
		this.hostAction = new HostAction();
		this.clearHostAction = new ClearHostAction();
		this.textAction = new TextAction();
		this.clearTextAction = new ClearTextAction();
	}
	
	/**
	 * Returns the filter for a logger item, looked up by domain name and full logger name. For
	 * non-logger items it returns null, and likewise for a missing entry when createNew is false.
	 * With createNew, a missing entry is created at TRACE, the item gets the TRACE icon, and the
	 * entry is registered with setFilter. For example, logger "a.b.C" in domain "app" with no
	 * entry yields a new app/a.b.C filter at TRACE_INT.
	 */
	private FilterEntryVO getFilterEntryFromSelection(TreeItem item, boolean createNew) {
		if(item.getData() instanceof RepositoryLoggerModel) {
			RepositoryLoggerModel logger = (RepositoryLoggerModel)item.getData();
			FilterEntryVO filter = settings.getSettings().getFilter(true, logger.getDomainName(), logger.getFullName());
			if(filter==null&&createNew) {
				filter = new FilterEntryVO();
				filter.setApplication(logger.getDomainName());
				filter.setLogger(logger.getFullName());
				filter.setSeverity(org.apache.log4j.Level.TRACE_INT);
				item.setImage(images.getSeverityIcon(org.apache.log4j.Level.TRACE_INT));
				settings.getSettings().setFilter(filter);
			}
			return filter;
		}
		return null;
	}	

	private void hookContextMenu() {
		// setRemoveAllWhenShown empties the manager before each show, so fillContextMenu
		// repopulates it every time the menu opens.
		MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		// Registering with the site lets workbench contributions add items at the "additions"
		// separators.
		site.registerContextMenu(menuMgr, viewer);
	}
	
	/**
	 * Groups, in order: Ignore (OFF), the six severities from TRACE to FATAL, thrown-only, hosts,
	 * and pattern.
	 */
	private void fillContextMenu(IMenuManager manager) {
		manager.add(new Separator("additions"));
		manager.add(new SeverityAction(org.apache.log4j.Level.OFF));
		manager.add(new Separator("additions"));
		manager.add(new SeverityAction(org.apache.log4j.Level.TRACE));
		manager.add(new SeverityAction(org.apache.log4j.Level.DEBUG));
		manager.add(new SeverityAction(org.apache.log4j.Level.INFO));
		manager.add(new SeverityAction(org.apache.log4j.Level.WARN));
		manager.add(new SeverityAction(org.apache.log4j.Level.ERROR));
		manager.add(new SeverityAction(org.apache.log4j.Level.FATAL));
		manager.add(new Separator("additions"));
		manager.add(exceptionAction);
		manager.add(new Separator("additions"));
		manager.add(hostAction);
		manager.add(clearHostAction);
		manager.add(new Separator("additions"));
		manager.add(textAction);
		manager.add(clearTextAction);
	}
	
	/**
	 * On expansion, decorates the children of the expanded item from the current settings.
	 */
	class MyTreeListener implements TreeListener {
		public void treeCollapsed(TreeEvent e) {
		}

		public void treeExpanded(TreeEvent e) {
			TreeItem item = (TreeItem)e.item;
			applyDecorations(item.getItems());
		}
	}
	
	/**
	 * Clears every item's decorations, then refreshes the tree structure. The false argument tells
	 * the viewer not to relabel existing items.
	 */
	public void clearDecorations() {
		clearDecorations(viewer.getTree().getItems());
		viewer.refresh(false);
	}
	
	/**
	 * Recursive over all descendants. It blanks the text in columns 1 and 2 and the images in all
	 * three columns.
	 */
	private void clearDecorations(TreeItem[] items) {
		for (TreeItem item : items) {
			item.setText(1, "");
			item.setText(2, "");
			item.setImage(0, null);
			item.setImage(1, null);
			item.setImage(2, null);
			clearDecorations(item.getItems());
		}
	}
	
	/**
	 * Clears first, so icons and text from earlier settings do not linger on loggers that no
	 * longer have a filter.
	 */
	private void applyDecorations() {
		clearDecorations(viewer.getTree().getItems());
		applyDecorations(viewer.getTree().getItems());
	}
	
	
	/**
	 * Pre-order walk: a package item is reset to the empty-package icon before its children are
	 * visited. Any descendant logger with a filter then switches the package to package_obj.
	 */
	private void applyDecorations(TreeItem[] items) {
		for (TreeItem item : items) {
			Object data = item.getData();
			if(data instanceof RepositoryDomainModel) {
				item.setText(1, "");
				item.setText(2, "");
				item.setImage(images.getImage("icons/domain.gif"));
			} else if(data instanceof RepositoryPackageModel) {
				item.setText(1, "");
				item.setText(2, "");
				item.setImage(images.getImage("/icons/package_empty.gif"));
			} else if(data instanceof RepositoryLoggerModel) {
				String domain = ((RepositoryLoggerModel)data).getDomainName();
				String logger = ((RepositoryLoggerModel)data).getFullName();
				// The first argument is always true across these lookups; loggers without an entry
				// keep the blank state set by clearDecorations.
				FilterEntryVO filter = settings.getSettings().getFilter(true, domain, logger);
				if(filter!=null) {
					org.apache.log4j.Level severity = org.apache.log4j.Level.toLevel(filter.getSeverity());
					// Converts the stored int back to a log4j Level and takes its int again to
					// pick the severity icon.
					item.setImage(images.getSeverityIcon(severity.toInt())); 
					item.setText(1, filter.getHostsCsv()!=null?filter.getHostsCsv():"");
					item.setText(2, filter.getRegex()!=null?filter.getRegex():"");
					
					// Set after the severity icon on the same column-0 image, so the exception
					// icon wins when thrown is set.
					if(filter.isThrown()) {
						item.setImage(images.getImage("icons/exc_catch.gif"));
					}
					// A dotted full name means the logger sits under a package item, so that
					// parent is marked as holding filters.
					if( (logger!=null) && (logger.contains(".")) ) {
						item.getParentItem().setImage( images.getImage("/icons/package_obj.gif") );
					}
				}
			}
			applyDecorations( item.getItems() );
		}
	}
	
	/**
	 * Applies one level to every selected item. A domain is expanded to its packages and direct
	 * loggers, and a package to its loggers. OFF removes a logger's filter and clears its row. Any
	 * other level finds or creates the filter, sets the severity, turns off thrown-only, stores
	 * it, and shows the level's icon. Levels are compared by their string form.
	 */
	private void applySeverity(org.apache.log4j.Level severity) {
		Tree tree = viewer.getTree();
		TreeItem[] items = tree.getSelection();
		Image image = images.getSeverityIcon(severity.toInt());
		
		for (int i=0; i<items.length; i++) {
			if( items[i].getData() instanceof RepositoryDomainModel ) {
				TreeItem[] _items = items[i].getItems();
				for(int j=0; j<_items.length; j++) {
					if( _items[j].getData() instanceof RepositoryPackageModel ) {
						// Reset first; a package goes back to package_obj only once one of its
						// loggers receives a non-OFF level below.
						_items[j].setImage( images.getImage("/icons/package_empty.gif"));
						TreeItem[] _items2 = _items[j].getItems();
						for(int l=0; l<_items2.length; l++) {
							// Children of a package item are cast to loggers; package children are
							// expected to hold only loggers.
							RepositoryLoggerModel logger = (RepositoryLoggerModel)_items2[l].getData();
							if(severity.toString().equals(org.apache.log4j.Level.OFF.toString())) {
								FilterEntryVO _filter = settings.getSettings().getFilter(true, logger.getDomainName(), logger.getFullName());
								if(_filter!=null) {
									settings.getSettings().removeFilter(_filter);
								}
								_items2[l].setImage(0,null);
								_items2[l].setText(1,"");
								_items2[l].setText(2,"");
								_items2[l].setImage(3,null);
							} else {
								FilterEntryVO filter = getFilterEntryFromSelection(_items2[l], true);
								filter.setSeverity(severity.toInt());
								// Choosing a severity ends thrown-only mode, matching the
								// replacement of the exception icon by the severity icon.
								filter.setThrown(false);
								// setFilter runs after the change whether the entry was just
								// created or already existed.
								settings.getSettings().setFilter(filter);
								_items2[l].setImage( image );
								_items[j].setImage( images.getImage("/icons/package_obj.gif"));
							}

						}
					} else if( _items[j].getData() instanceof RepositoryLoggerModel ) {
						RepositoryLoggerModel logger = (RepositoryLoggerModel)_items[j].getData();
						if(severity.toString().equals(org.apache.log4j.Level.OFF.toString())) {
							FilterEntryVO _filter = settings.getSettings().getFilter(true, logger.getDomainName(), logger.getFullName());
							if(_filter!=null) {
								settings.getSettings().removeFilter(_filter);
							}
							_items[j].setImage(0,null);
							_items[j].setText(1,"");
							_items[j].setText(2,"");
							_items[j].setImage(3,null);
						} else {
							FilterEntryVO filter = getFilterEntryFromSelection(_items[j], true);
							filter.setSeverity(severity.toInt());
							filter.setThrown(false);
							settings.getSettings().setFilter(filter);
							_items[j].setImage( image );
						}
					}
				}
			} else if( items[i].getData() instanceof RepositoryPackageModel ) {
				items[i].setImage( images.getImage("/icons/package_empty.gif") );
				TreeItem[] _items = items[i].getItems();
				for(int j=0; j<_items.length; j++) {
					RepositoryLoggerModel logger = (RepositoryLoggerModel)_items[j].getData();
					if(severity.toString().equals(org.apache.log4j.Level.OFF.toString())) {
						FilterEntryVO _filter = settings.getSettings().getFilter(true, logger.getDomainName(), logger.getFullName());
						if(_filter!=null) {
							settings.getSettings().removeFilter(_filter);
						}
						_items[j].setImage(0,null);
						_items[j].setText(1,"");
						_items[j].setText(2,"");
						_items[j].setImage(3,null);
					} else {
						FilterEntryVO filter = getFilterEntryFromSelection(_items[j], true);
						filter.setSeverity(severity.toInt());
						filter.setThrown(false);
						settings.getSettings().setFilter(filter);
						_items[j].setImage( image );
						items[i].setImage( images.getImage("/icons/package_obj.gif") );
					}
				}
			} else if( items[i].getData() instanceof RepositoryLoggerModel ) {
				RepositoryLoggerModel logger = (RepositoryLoggerModel)items[i].getData();
				if(severity.toString().equals(org.apache.log4j.Level.OFF.toString())) {
					FilterEntryVO _filter = settings.getSettings().getFilter(true, logger.getDomainName(), logger.getFullName());
					settings.getSettings().removeFilter(_filter);
					items[i].setImage(0,null);
					items[i].setText(1,"");
					items[i].setText(2,"");
					items[i].setImage(3,null);
					// After removing one logger's filter, the parent reverts to the empty icon
					// only if no sibling still has a filter.
					checkPackageEmpty(items[i].getParentItem());
				} else {
					FilterEntryVO filter = getFilterEntryFromSelection(items[i], true );
					filter.setThrown(false);
					filter.setSeverity(severity.toInt());
					settings.getSettings().setFilter(filter);
					items[i].setImage( image );
					// Same dotted-name rule as applyDecorations for deciding that the parent item
					// is a package.
					if( logger.getFullName().contains(".") ) {
						items[i].getParentItem().setImage( images.getImage("/icons/package_obj.gif"));
					}
				}
			}
		}
	}
	
	/**
	 * A null item, meaning a root item with no parent, is ignored. The method returns at the first
	 * child that still has a filter, so the icon changes only when none do.
	 */
	private void checkPackageEmpty(TreeItem packageItem) {
		if(packageItem==null) {
			return ;
		}
		TreeItem[] children = packageItem.getItems();
		for (TreeItem item : children) {
			RepositoryLoggerModel logger = (RepositoryLoggerModel)item.getData();
			FilterEntryVO filter = settings.getSettings().getFilter(true, logger.getDomainName(), logger.getFullName());
			if(filter!=null) {
				return ;
			}
		}
		packageItem.setImage( images.getImage("/icons/package_empty.gif"));
	}
	
	/**
	 * The menu text is "Ignore" for OFF and otherwise "<LEVEL> severity and worse", for example
	 * "WARN severity and worse". Each of the seven levels gets its own icon.
	 */
	class SeverityAction extends Action {
		Level level;
		
		public SeverityAction(org.apache.log4j.Level level) {
			super();
			this.level = level;
			if(level.equals(org.apache.log4j.Level.OFF)) {
				setText("Ignore");
			} else {
				setText(level.toString() + " severity and worse");
			}
			if(level.equals(org.apache.log4j.Level.TRACE)) {
				setImageDescriptor(MainPlugin.getImageDescriptor("icons/trace.gif"));
			} else if(level.equals(org.apache.log4j.Level.DEBUG)) {
				setImageDescriptor(MainPlugin.getImageDescriptor("icons/level_debug3.gif"));
			} else if(level.equals(org.apache.log4j.Level.INFO)) {
				setImageDescriptor(MainPlugin.getImageDescriptor("icons/message_info.gif"));
			} else if(level.equals(org.apache.log4j.Level.WARN)) {
				setImageDescriptor(MainPlugin.getImageDescriptor("icons/task_warning_misc.gif"));
			} else if(level.equals(org.apache.log4j.Level.ERROR)) {
				setImageDescriptor(MainPlugin.getImageDescriptor("icons/message_error.gif"));
			} else if(level.equals(org.apache.log4j.Level.FATAL)) {
				setImageDescriptor(MainPlugin.getImageDescriptor("icons/level_fatal2.gif"));
			} else if(level.equals(org.apache.log4j.Level.OFF)) {
				setImageDescriptor(MainPlugin.getImageDescriptor("icons/close.gif"));
			}
		}
		
		/**
		 * Runs against whatever is selected when the menu item is chosen.
		 */
		public void run() {
			applySeverity(level);
		}
	}
	
	/**
	 * Sets the allowed hosts on every logger under the selection, using the same
	 * domain/package/logger walk as applySeverity.
	 */
	class HostAction extends Action {
		public HostAction() {
			super();
			setText("Set matching hosts");
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/host.gif"));
		}
		
		public void run() {
			// The choices offered are the hosts known to the repository model.
			ChoiceModel model = new ChoiceModel(RepositoryModel.getInstance().getHosts());
			ListSelectionDialog dialog = new ListSelectionDialog(site, "Hosts", "icons/host.gif", model);
			// Nothing changes unless the dialog ends with OK.
			if(dialog.open()!=Dialog.OK) {
				return ;
			}
			TreeItem[] sel = viewer.getTree().getSelection();
			for (int i=0; i<sel.length; i++) {
				if( sel[i].getData() instanceof RepositoryDomainModel ) {
					TreeItem[] packs = sel[i].getItems();
					for(int p=0; p<packs.length; p++) {
						if( packs[p].getData() instanceof RepositoryPackageModel ) {
							TreeItem[] loggers = packs[p].getItems();
							for(int l=0; l<loggers.length; l++) {
								// createNew is true, so loggers without a filter gain one at TRACE
								// before their hosts are set.
								FilterEntryVO filter = getFilterEntryFromSelection(loggers[l],true);
								filter.setHosts(model.getSelectionAsSet());
								// Column 1 shows the same selection as CSV, which is what
								// applyDecorations reads back from getHostsCsv.
								loggers[l].setText(1, model.getSelectionAsCsv());
							}
						} else if( packs[p].getData() instanceof RepositoryLoggerModel ) {
							FilterEntryVO filter = getFilterEntryFromSelection(packs[p],true);
							filter.setHosts(model.getSelectionAsSet());
							packs[p].setText(1,model.getSelectionAsCsv());
						}
					}
				} else if( sel[i].getData() instanceof RepositoryPackageModel ) {
					TreeItem[] loggers = sel[i].getItems();
					for(int l=0; l<loggers.length; l++) {
						FilterEntryVO filter = getFilterEntryFromSelection(loggers[l],true);
						filter.setHosts(model.getSelectionAsSet());
						loggers[l].setText(1, model.getSelectionAsCsv());
					}
				} else if( sel[i].getData() instanceof RepositoryLoggerModel ) {
					FilterEntryVO filter = getFilterEntryFromSelection(sel[i],true);
					filter.setHosts(model.getSelectionAsSet());
					sel[i].setText(1,model.getSelectionAsCsv());
					// The parent package of a selected logger is marked as having filters, since a filter
					// now exists for this logger.
					if(sel[i].getParentItem().getData() instanceof RepositoryPackageModel) {
						sel[i].getParentItem().setImage( images.getImage("/icons/package_obj.gif"));
					}
				}
			}
		}
	}
	
	/**
	 * Clears the host restriction by setting a null set under the selection. It also uses
	 * createNew, so unfiltered loggers get a TRACE filter.
	 */
	class ClearHostAction extends Action {
		public ClearHostAction() {
			super();
			setText("Ignore hosts");
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/eclipse3_clear.gif"));
		}
		
		public void run() {
			TreeItem[] sel = viewer.getTree().getSelection();
			for (int i=0; i<sel.length; i++) {
				if( sel[i].getData() instanceof RepositoryDomainModel ) {
					TreeItem[] packs = sel[i].getItems();
					for(int p=0; p<packs.length; p++) {
						if( packs[p].getData() instanceof RepositoryPackageModel ) {
							TreeItem[] loggers = packs[p].getItems();
							for(int l=0; l<loggers.length; l++) {
								FilterEntryVO filter = getFilterEntryFromSelection(loggers[l],true);
								// The cast picks the Set overload of setHosts for the null
								// argument.
								filter.setHosts((Set<String>)null);
								loggers[l].setText(1, "");
							}
						} else if( packs[p].getData() instanceof RepositoryLoggerModel ) {
							FilterEntryVO filter = getFilterEntryFromSelection(packs[p],true);
							filter.setHosts((Set<String>)null);
							packs[p].setText(1,"");
						}
					}
				} else if( sel[i].getData() instanceof RepositoryPackageModel ) {
					TreeItem[] loggers = sel[i].getItems();
					for(int l=0; l<loggers.length; l++) {
						FilterEntryVO filter = getFilterEntryFromSelection(loggers[l],true);
						filter.setHosts((Set<String>)null);
						loggers[l].setText(1, "");
					}
				} else if( sel[i].getData() instanceof RepositoryLoggerModel ) {
					FilterEntryVO filter = getFilterEntryFromSelection(sel[i],true);
					filter.setHosts((Set<String>)null);
					sel[i].setText(1,"");
				}
			}
		}
	}

	/**
	 * Sets one regex on every logger under the selection. The dialog is prefilled from the first
	 * selected item's existing pattern.
	 */
	class TextAction extends Action {
		public TextAction() {
			super();
			setText("Match message pattern (regex)");
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/eclipse3_font.gif"));			
		}
		
		/**
		 * Returns the first non-empty regex found on a logger at or under sel, or "" if there is
		 * none. createNew is false so that merely looking never creates filters. In the package
		 * branch, break leaves the loop with the found regex, which is then returned the same way.
		 */
		private String getRegexFromSelection(TreeItem sel) {
			String regex = "";
			
			if( sel.getData() instanceof RepositoryDomainModel) {
				TreeItem[] packs = sel.getItems();
				for(int p=0; p<packs.length; p++) {
					if( packs[p].getData() instanceof RepositoryPackageModel ) {
						TreeItem[] loggers = packs[p].getItems();
						for(int l=0; l<loggers.length; l++) {
							FilterEntryVO filter = getFilterEntryFromSelection(loggers[l],false);
							if(filter!=null) {
								regex = filter.getRegex();
								if(regex!=null && regex.length()>0) {
									return regex;
								}
								regex = "";
							}
						}
					} else if( packs[p].getData() instanceof RepositoryLoggerModel ) {
						FilterEntryVO filter = getFilterEntryFromSelection(packs[p],false);
						if(filter!=null) {
							regex = filter.getRegex();
							if(regex!=null && regex.length()>0) {
								return regex;
							}
							regex = "";
						}
					}
				}
			} else if( sel.getData() instanceof RepositoryPackageModel ) {
				TreeItem[] loggers = sel.getItems();
				for(int l=0; l<loggers.length; l++) {
					FilterEntryVO filter = getFilterEntryFromSelection(loggers[l],false);
					if(filter!=null) {
						regex = filter.getRegex();
						if(regex!=null && regex.length()>0) {
							break;
						}
						regex = "";
					}
				}
			} else if( sel.getData() instanceof RepositoryLoggerModel ) {
				FilterEntryVO filter = getFilterEntryFromSelection(sel,false);
				if(filter!=null) {
					regex = filter.getRegex();
					if(regex!=null && regex.length()>0) {
						return regex;
					}
					regex = "";
				}
			}
			return regex;
		}
		
		public void run() {
			TreeItem[] sel = viewer.getTree().getSelection();
			// Only the first selected item supplies the default; an empty selection starts the
			// dialog with "".
			String defaultRegex = sel.length>0 ? getRegexFromSelection(sel[0]) : "";
			InputDialog dialog = new InputDialog(site.getShell(), "Message text matching", 
					"Specify below regular expression pattern to match\nOnly messages which match this pattern will be included", defaultRegex, null);
			dialog.open();
			if(dialog.getReturnCode()!=Dialog.OK) {
				return ;
			}
			for (int i=0; i<sel.length; i++) {
				if( sel[i].getData() instanceof RepositoryDomainModel ) {
					TreeItem[] packs = sel[i].getItems();
					for(int p=0; p<packs.length; p++) {
						if( packs[p].getData() instanceof RepositoryPackageModel ) {
							TreeItem[] loggers = packs[p].getItems();
							for(int l=0; l<loggers.length; l++) {
								FilterEntryVO filter = getFilterEntryFromSelection(loggers[l],true);
								// The same dialog value is written to every affected logger and to
								// column 2.
								filter.setRegex(dialog.getValue());
								loggers[l].setText(2, dialog.getValue());
							}
						} else if( packs[p].getData() instanceof RepositoryLoggerModel ) {
							FilterEntryVO filter = getFilterEntryFromSelection(packs[p],true);
							filter.setRegex(dialog.getValue());
							packs[p].setText(2,dialog.getValue());
						}
					}
				} else if( sel[i].getData() instanceof RepositoryPackageModel ) {
					TreeItem[] loggers = sel[i].getItems();
					for(int l=0; l<loggers.length; l++) {
						FilterEntryVO filter = getFilterEntryFromSelection(loggers[l],true);
						filter.setRegex(dialog.getValue());
						loggers[l].setText(2, dialog.getValue());
					}
				} else if( sel[i].getData() instanceof RepositoryLoggerModel ) {
					FilterEntryVO filter = getFilterEntryFromSelection(sel[i],true);
					filter.setRegex(dialog.getValue());
					sel[i].setText(2,dialog.getValue());
					// A logger whose parent is a package marks that package as holding filters.
					if(sel[i].getParentItem().getData() instanceof RepositoryPackageModel) {
						sel[i].getParentItem().setImage( images.getImage("/icons/package_obj.gif"));
					}
				}
			}
		}
	}
	
	/**
	 * Stores "" rather than null as the pattern. applyDecorations shows both as blank in column 2.
	 */
	class ClearTextAction extends Action {
		public ClearTextAction() {
			super();
			setText("Ignore message pattern");
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/eclipse3_clear.gif"));
		}
		
		public void run() {
			TreeItem[] sel = viewer.getTree().getSelection();
			for (int i=0; i<sel.length; i++) {
				if( sel[i].getData() instanceof RepositoryDomainModel ) {
					TreeItem[] packs = sel[i].getItems();
					for(int p=0; p<packs.length; p++) {
						if( packs[p].getData() instanceof RepositoryPackageModel ) {
							TreeItem[] loggers = packs[p].getItems();
							for(int l=0; l<loggers.length; l++) {
								FilterEntryVO filter = getFilterEntryFromSelection(loggers[l],true);
								filter.setRegex("");
								loggers[l].setText(2, "");
							}
						} else if( packs[p].getData() instanceof RepositoryLoggerModel ) {
							FilterEntryVO filter = getFilterEntryFromSelection(packs[p],true);
							filter.setRegex("");
							packs[p].setText(2,"");
						}
					}
				} else if( sel[i].getData() instanceof RepositoryPackageModel ) {
					TreeItem[] loggers = sel[i].getItems();
					for(int l=0; l<loggers.length; l++) {
						FilterEntryVO filter = getFilterEntryFromSelection(loggers[l],true);
						filter.setRegex("");
						loggers[l].setText(2, "");
					}
				} else if( sel[i].getData() instanceof RepositoryLoggerModel ) {
					FilterEntryVO filter = getFilterEntryFromSelection(sel[i],true);
					filter.setRegex("");
					sel[i].setText(2,"");
				}
			}
		}
	}
	
	/**
	 * Marks loggers under the selection as thrown-only and swaps their column-0 icon for the
	 * exception icon. The stored severity is left as is, and a later severity action sets thrown
	 * back to false.
	 */
	class ExceptionAction extends Action {
		public ExceptionAction() {
			super();
			setText("Thrown exceptions only");
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/exc_catch.gif"));
		}
		
		public void run() {
			TreeItem[] sel = viewer.getTree().getSelection();
			for (int i=0; i<sel.length; i++) {
				if( sel[i].getData() instanceof RepositoryDomainModel ) {
					TreeItem[] packs = sel[i].getItems();
					for(int p=0; p<packs.length; p++) {
						if( packs[p].getData() instanceof RepositoryPackageModel ) {
							TreeItem[] loggers = packs[p].getItems();
							for(int l=0; l<loggers.length; l++) {
								FilterEntryVO filter = getFilterEntryFromSelection(loggers[l],true);
								filter.setThrown(true);
								loggers[l].setImage( images.getImage("icons/exc_catch.gif"));
							}
						} else if( packs[p].getData() instanceof RepositoryLoggerModel ) {
							FilterEntryVO filter = getFilterEntryFromSelection(packs[p],true);
							filter.setThrown(true);
							packs[p].setImage(images.getImage("icons/exc_catch.gif"));							
						}
					}
				} else if( sel[i].getData() instanceof RepositoryPackageModel ) {
					TreeItem[] loggers = sel[i].getItems();
					for(int l=0; l<loggers.length; l++) {
						FilterEntryVO filter = getFilterEntryFromSelection(loggers[l],true);
						filter.setThrown(true);
						loggers[l].setImage( images.getImage("icons/exc_catch.gif"));
					}
				} else if( sel[i].getData() instanceof RepositoryLoggerModel ) {
					FilterEntryVO filter = getFilterEntryFromSelection(sel[i],true);
					filter.setThrown(true);
					sel[i].setImage( images.getImage("icons/exc_catch.gif"));
					if(sel[i].getParentItem().getData() instanceof RepositoryPackageModel) {
						sel[i].getParentItem().setImage( images.getImage("/icons/package_obj.gif"));
					}
				}
			}
		}
	}	
	/**
	 * Base labels: icons only for domains and packages, names for all repository elements. Logger
	 * icons come solely from the decoration code.
	 */
	class RepositoryLabelProvider implements ILabelProvider {

		public Image getImage(Object element) {
			if( element instanceof RepositoryDomainModel ) {
				return images.getImage("icons/domain.gif");
			}
			if( element instanceof RepositoryPackageModel ) {
				return images.getImage("/icons/package_obj.gif");
			}
			return null;
		}

		public String getText(Object element) {
			if( element instanceof RepositoryElement ) {
				RepositoryElement elem = (RepositoryElement)element;
				return elem.getName();
			}
			return null;
		}

		public void addListener(ILabelProviderListener listener) {
		}

		public void dispose() {
		}

		/**
		 * Returning true makes the viewer relabel an element on any property change.
		 */
		public boolean isLabelProperty(Object element, String property) {
			return true;
		}

		public void removeListener(ILabelProviderListener listener) {
		}
		
	}

	/**
	 * Returns the same object the actions have been editing.
	 */
	public PerspectiveVO getSettings() {
		return settings;
	}

	/**
	 * A null argument stores null but leaves the current decorations and checkbox untouched. A
	 * non-null one redecorates every existing item and re-shows the checkbox with the inverted
	 * severity mapping.
	 */
	public void setSettings(PerspectiveVO settings) {
		this.settings = settings;
		if(settings!=null) {
			applyDecorations();
			severityButton.setVisible(true);
			severityButton.setSelection(!settings.getSettings().isUseExactSeverity());
		}
	}


	/**
	 * Affects only the tree control; the checkbox and MDC button keep their visibility.
	 */
	public void makeVisible(boolean show) {
		viewer.getControl().setVisible(show);
		
	}
	


}
