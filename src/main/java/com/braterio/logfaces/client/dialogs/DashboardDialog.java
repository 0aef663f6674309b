/*
 * Modal editor for the dashboard's list of counters. A table bound to the shared CountersModel
 * singleton sits beside a CriteriaComposite that shows the filter criteria of the chosen counter.
 * Toolbar buttons and context-menu entries both create the same inner Action classes, which change
 * CountersModel, refresh the table and then show or hide the header label and criteria composite
 * to match. Selecting a row goes through CounterSelectedListener, which loads that counter's
 * criteria into the composite. The shell captured in configureShell is the parent for the name
 * prompts, so add and rename rely on the dialog already being open.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.model.CounterModel;
import com.braterio.logfaces.client.model.CountersModel;
import com.braterio.logfaces.client.model.PerspectiveVO;
import com.braterio.logfaces.client.prefs.PersistentCounter;
import com.braterio.logfaces.client.widgets.CriteriaComposite;
import com.braterio.logfaces.server.criteria.CriteriaFilter;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class DashboardDialog extends Dialog {

	private IWorkbenchPartSite site;
	/**
	 * Shared image cache, used for the button and window icons, which are looked up by path.
	 */
	private ImageHolder images = ImageHolder.getInstance();
	private TableViewer counters;
	private CriteriaComposite criteriaComposite;
	private Label counterHeader;
	/**
	 * Set in configureShell and used as the parent of the InputDialogs opened by the add and
	 * rename actions.
	 */
	private Shell shell;

	public DashboardDialog(IWorkbenchPartSite site) {
		super(site.getShell());
		// Application modal and resizable, with a title bar, border and close box.
		setShellStyle(SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.RESIZE);
		this.site = site;
	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		// Six columns: the five buttons and the header label fill the first row; the next row has
		// the table spanning five columns and the criteria composite in the sixth.
		gridLayout.numColumns = 6;
		container.setLayout(gridLayout);

		Button button = new Button(container, SWT.NONE);
		button.setImage(images.getImage("icons/add.gif"));
		button.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				new AddCounterAction().run();
			}
		});

		button = new Button(container, SWT.NONE);
		button.setImage(images.getImage("icons/close.gif"));
		button.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				new RemoveCounterAction().run();
			}
		});

		button = new Button(container, SWT.NONE);
		button.setImage(images.getImage("icons/eclipse3_edit.gif"));
		button.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				new RenameCounterAction().run();
			}
		});

		button = new Button(container, SWT.NONE);
		button.setImage(images.getImage("/icons/select_prev.gif"));
		button.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				new MoveupCounterAction().run();
			}
		});

		button = new Button(container, SWT.NONE);
		button.setImage(images.getImage("/icons/select_next.gif"));
		button.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				new MovedownCounterAction().run();
			}
		});

		counterHeader = new Label(container, SWT.NONE);
		counterHeader.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
		counterHeader.setText("Filters :");

		counters = new TableViewer(container, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1);
		gd.widthHint = 150;
		counters.getTable().setLayoutData(gd);
		counters.setContentProvider(new BaseWorkbenchContentProvider());
		counters.setLabelProvider(new WorkbenchLabelProvider());
		// The viewer reads its rows from the singleton model; every action changes that model and
		// then calls refresh so the table redraws.
		counters.setInput(CountersModel.getInstance());
		counters.addSelectionChangedListener(new CounterSelectedListener());

		// Created with no criteria and kept hidden until a counter is chosen.
		criteriaComposite = new CriteriaComposite(container, (CriteriaFilter) null);
		criteriaComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		criteriaComposite.setVisible(false);

		// Preselects the first counter, if there is one, so the editor opens showing its criteria;
		// with no counters the header is hidden. Table.setSelection fires no selection event, so
		// the header and criteria are set here by hand instead of through CounterSelectedListener.
		CounterModel model = CountersModel.getInstance().getFirst();
		if (model != null) {
			counterHeader.setText(model.getName() + " :");
			criteriaComposite.setCriteria(model.getSettings().getCriteria());
			criteriaComposite.setVisible(true);
			counters.getTable().setSelection(0);
		} else {
			counterHeader.setVisible(false);
		}
		return container;
	}

	@Override
	protected void okPressed() {
		// Criteria are read from the composite before the base class closes the dialog with OK;
		// the returned value is not kept here.
		criteriaComposite.getCriteria();
		super.okPressed();
	}
	
	
	/**
	 * Builds a popup menu that is emptied and refilled by fillContextMenu each time it opens, and
	 * registers it with the part site so other menu contributions can be added to it.
	 */
	protected void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(counters.getControl());
		counters.getControl().setMenu(menu);
		site.registerContextMenu(menuMgr, counters);
	}

	private void fillContextMenu(IMenuManager manager) {
        manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
        
    	manager.add(new AddCounterAction());
		manager.add(new MoveupCounterAction());
		manager.add(new MovedownCounterAction());

		manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
		manager.add(new RenameCounterAction());
    	manager.add(new RemoveCounterAction());
    	manager.add(new RemoveAllCountersAction());

	}
	
	
	class CounterSelectedListener implements ISelectionChangedListener {

		/**
		 * Only a non-empty selection changes the editor; with several rows selected the first is
		 * shown, and clearing the selection leaves the previous counter's criteria on screen.
		 */
		public void selectionChanged(SelectionChangedEvent event) {
			IStructuredSelection selection = (IStructuredSelection) event.getSelection();
			CounterModel model = (CounterModel) selection.getFirstElement();
			if (model != null) {
				counterHeader.setText(model.getName() + " :");
				// The criteria of the counter shown so far are read before the newly selected
				// counter's criteria replace them.
				criteriaComposite.getCriteria();
				criteriaComposite.setCriteria(model.getSettings().getCriteria());
				counterHeader.setVisible(true);
				criteriaComposite.setVisible(true);
			}
		}

	}
	
	
	/**
	 * Configure the shell.
	 * 
	 * @param newShell
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Dashboard counters");
		newShell.setImage(images.getImage("icons/dashboard.gif"));
		shell = newShell;
	}

	/**
	 * Return the initial location of the dialog
	 */
	@Override
	protected Point getInitialLocation(Point initialSize) {
		// The dialog opens at the mouse pointer rather than centred on its parent.
		return Display.getCurrent().getCursorLocation();
	}
	
	
	class AddCounterAction extends Action {

		public AddCounterAction() {
			setText("Add new counter");
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/add.gif"));
		}

		
        /**
         * Prompts with a default name of "counter-" plus the PersistentCounter value, e.g.
         * counter-7; Cancel or an empty name adds nothing.
         */
        public void run() {
    		InputDialog input = new InputDialog(shell,
    				"New dashboard counter",
    				"Monitoring counter will be shown in the dashboard chart as a number of occurencies of events which match the filtering you will specify for it.\n\nPlease enter a name for this counter:",
    				"counter-"+PersistentCounter.getInstance().getCounter(), null);
    		
    		if(input.open() != InputDialog.OK) return;
    		if(input.getValue().length() == 0) return;
    		// New counters are PerspectiveVO objects carrying only the entered name when added.
    		PerspectiveVO perspective = new PerspectiveVO();
    		perspective.setName(input.getValue());
    		CountersModel.getInstance().add(perspective);
    		counters.refresh();
    		counters.setSelection(null);
    		// Highlights the last table row, where the new counter is expected to appear.
    		// Table.select raises no selection event, so the header and criteria are updated
    		// directly below.
    		counters.getTable().select(counters.getTable().getItems().length-1);
    		counterHeader.setText(perspective.getName() + " :");
			counterHeader.setVisible(true);
			criteriaComposite.getCriteria();
    		criteriaComposite.setCriteria(perspective.getCriteria());
			criteriaComposite.setVisible(true);
        }
	}

	
	class RemoveCounterAction extends Action {

		public RemoveCounterAction() {
			setText("Remove counter");
	        setImageDescriptor(MainPlugin.getImageDescriptor("icons/eclipse3_remove.gif"));
		}

		public void run() {
			// Removes each selected counter, refreshing after every removal, and hides the editor;
			// with an empty selection the loop doesn't run and the editor stays as it was.
			IStructuredSelection selection = (IStructuredSelection) counters.getSelection();
			Object[] items = selection.toArray();
			for (int i = 0; i < items.length; i++) {
				CounterModel counter = (CounterModel) items[i];
				CountersModel.getInstance().remove(counter);
				counters.refresh();
				counterHeader.setVisible(false);
	        	criteriaComposite.setVisible(false);
			}
		}
	}
	
	class RemoveAllCountersAction extends Action {

		public RemoveAllCountersAction() {
			setText("Remove ALL counters");
	        setImageDescriptor(MainPlugin.getImageDescriptor("icons/close.gif"));
		}

		public void run() {
			CountersModel.getInstance().removeAll();
        	counters.refresh();
        	counterHeader.setVisible(false);
        	criteriaComposite.setVisible(false);
		}
	}
	
	
	class MoveupCounterAction extends Action {

		public MoveupCounterAction() {
			setText("Move up");
			setImageDescriptor(MainPlugin.getImageDescriptor("/icons/select_prev.gif"));
		}

		public void run() {
			// getSelectionIndex gives the first selected row, or -1 when nothing is selected, so
			// with several rows selected only the topmost moves. The table row index is handed to
			// the model, e.g. 2 for the third row, so table order has to match model order.
			int index = counters.getTable().getSelectionIndex();
			if(index != -1) {
				CountersModel.getInstance().moveUp(index);
	        	counters.refresh();
			}
		}
	}
	
	
	class MovedownCounterAction extends Action {

		public MovedownCounterAction() {
			setText("Move down");
			setImageDescriptor(MainPlugin.getImageDescriptor("/icons/select_next.gif"));
		}

		public void run() {
			// Same as moving up: the first selected row index is passed to the model, and nothing
			// happens with no selection.
			int index = counters.getTable().getSelectionIndex();
			if(index != -1) {
				CountersModel.getInstance().moveDown(index);
	        	counters.refresh();
			}
		}
	}
	
	
	class RenameCounterAction extends Action {

		public RenameCounterAction() {
			setText("Rename");
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/eclipse3_edit.gif"));
		}

		public void run() {
			IStructuredSelection selection = (IStructuredSelection) counters.getSelection();
			Object[] items = selection.toArray();
			// Renaming needs exactly one selected counter; zero or several selected rows do
			// nothing.
			if(items.length != 1) return;
			CounterModel model = (CounterModel) items[0];
			InputDialog input = new InputDialog(shell,
					"Rename counter",
					"Please specify new name for this counter. This name will appear in the dashboard chart.",
					model.getName(), null);
			
			if(input.open() != InputDialog.OK) return;
			if(input.getValue().length() == 0) return;
			// The name is changed on the model object itself, and refresh redraws its table label.
			model.setName(input.getValue());
        	counters.refresh();
		}
	}
}
