/*
 * Edits the list of dashboard counters and each counter's filter criteria in one resizable modal
 * dialog. Toolbar buttons and context-menu actions add, remove, rename and reorder entries in the
 * CountersModel singleton, which the table viewer uses directly as its input. The criteria editor
 * holds the criteria of currentCounter. criteria2counter writes the editor back into that counter
 * before a selection switch, before an add, and on OK, and an edit is kept only when it runs. The
 * dialog applies list changes to the shared model at once and reverts nothing on Cancel.
 */
package com.braterio.logfaces.client.dialogs;

import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.model.CounterModel;
import com.braterio.logfaces.client.model.CountersModel;
import com.braterio.logfaces.client.model.PerspectiveVO;
import com.braterio.logfaces.client.prefs.PersistentCounter;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.client.widgets.CriteriaComposite;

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
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class CountersSetupDialog extends Dialog
{
	/**
	 * Provides the parent shell and the site for registering the context menu.
	 */
	private IWorkbenchPartSite site;
	
	private TableViewer counters;
	
	private CriteriaComposite criteriaComposite;
	
	/**
	 * Counter whose criteria the editor shows; while null, criteria2counter writes nothing.
	 */
	private CounterModel currentCounter;
	
	private Label counterHeader;
	
	private ImageHolder images = ImageHolder.getInstance();
	
	/**
	 * Saved in configureShell as the parent for the name input dialogs.
	 */
	private Shell shell;
	
	public CountersSetupDialog(IWorkbenchPartSite site)
	{
		super(site.getShell());		
		setShellStyle(SWT.RESIZE | SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
		this.site = site;
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite container = (Composite) super.createDialogArea(parent);
		
		GridLayout gridLayout = new GridLayout();
		// Row one holds five buttons plus the header label; row two has the table spanning five
		// columns and the criteria editor in the sixth.
		gridLayout.numColumns = 6;
		container.setLayout(gridLayout);
		
		Button button = new Button(container, SWT.NONE);
		button.setToolTipText("Add new counter...");
		button.setImage(images.getImage("icons/add.gif"));
		button.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				new AddCounterAction().run();
			}
		});
		
		button = new Button(container, SWT.NONE);
		button.setToolTipText("Remove selected counters");
		button.setImage(images.getImage("icons/close.gif"));
		button.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				new RemoveCounterAction().run();
			}
		});
		
		button = new Button(container, SWT.NONE);
		button.setToolTipText("Rename selected counter");
		button.setImage(images.getImage("icons/eclipse3_edit.gif"));
		button.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				new RenameCounterAction().run();
			}
		});
		
		button = new Button(container, SWT.NONE);		
		button.setImage(images.getImage("/icons/select_prev.gif"));
		button.setToolTipText("Move up");
		button.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				new MoveupCounterAction().run();
			}
		});
		
		button = new Button(container, SWT.NONE);		
		button.setImage(images.getImage("/icons/select_next.gif"));
		button.setToolTipText("Move down");
		button.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				new MovedownCounterAction().run();
			}
		});
		
		counterHeader = new Label(container, SWT.NONE);
		counterHeader.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
		counterHeader.setText("Filters :");
		
		counters = new TableViewer(container, SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1);
		gd.widthHint = 150;
		counters.getTable().setLayoutData(gd);
		counters.setContentProvider(new BaseWorkbenchContentProvider());
		counters.setLabelProvider(new WorkbenchLabelProvider());
		// The model singleton itself is the input, so refresh shows model changes without
		// resetting the input.
		counters.setInput(CountersModel.getInstance());
		counters.addSelectionChangedListener(new CounterSelectedListener());
		
		/* 
		 * criteria 
		 */
		criteriaComposite = new CriteriaComposite(container);
		criteriaComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		criteriaComposite.setVisible(false);
		
		// Preselects the first counter. With no counters the header is hidden and the editor stays
		// hidden.
		currentCounter = CountersModel.getInstance().getFirst();
		if (currentCounter != null)
		{
			counterHeader.setText(currentCounter.getName() + " :");
			criteriaComposite.setCriteria(currentCounter.getSettings().getCriteria());
			criteriaComposite.setVisible(true);
			// Selecting on the Table directly does not fire the viewer's selection listener, which
			// is why currentCounter and the editor are set by hand above.
			counters.getTable().setSelection(0);
		}
		else
		{
			counterHeader.setVisible(false);
		}
		
		getShell().setMinimumSize(600, 450);
		return container;
	}
	
	@Override
	protected void okPressed()
	{
		/* 
		 * Everything converted back to the data model
		 */
		criteria2counter();
		// Must precede super.okPressed, which closes the dialog and disposes the editor.
		super.okPressed();
	}
	
	protected void hookContextMenu()
	{
		// With remove-all-when-shown, fillContextMenu rebuilds the menu with new action instances
		// each time it opens.
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener()
		{
			public void menuAboutToShow(IMenuManager manager)
			{
				fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(counters.getControl());
		counters.getControl().setMenu(menu);
		// Registering with the site lets workbench contributions appear in this menu.
		site.registerContextMenu(menuMgr, counters);
	}
	
	private void fillContextMenu(IMenuManager manager)
	{
		manager.add(new Separator("additions"));
		manager.add(new AddCounterAction());
		manager.add(new MoveupCounterAction());
		manager.add(new MovedownCounterAction());
		manager.add(new Separator("additions"));
		manager.add(new RenameCounterAction());
		manager.add(new RemoveCounterAction());
		manager.add(new RemoveAllCountersAction());
	}
	
	class CounterSelectedListener implements ISelectionChangedListener
	{
		@Override
		public void selectionChanged(SelectionChangedEvent event)
		{
			IStructuredSelection selection = (IStructuredSelection) event.getSelection();
			CounterModel selected = (CounterModel) selection.getFirstElement();
			
			if (selected != null)
			{
				/*
				 * Changes in the UI converted back to the data model
				 */
				criteria2counter();
				criteriaComposite.setCriteria(selected.getSettings().getCriteria());
				counterHeader.setVisible(true);
				criteriaComposite.setVisible(true);
				counterHeader.setText(selected.getName() + " :");
			}
			// Assigned last, because criteria2counter above must still see the previous counter.
			currentCounter = selected;
		}
	}
	
	protected void criteria2counter()
	{
		// Copies the editor's criteria into the current counter's settings; a no-op when no
		// counter is current.
		if (currentCounter != null)
		{
			currentCounter.getSettings().setCriteria(criteriaComposite.getCriteria());
		}
	}
	
	@Override
	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		newShell.setText("Dashboard counters");
		newShell.setImage(ImageHolder.getInstance().getImage("icons/dashboard.gif"));
		shell = newShell;
	}
	
	@Override
	protected Point getInitialLocation(Point initialSize)
	{
		// Centers the dialog for its initial size.
		return Utils.getCenterPoint(initialSize);
	}

	class AddCounterAction extends Action
	{
		public AddCounterAction()
		{
			setText("Add new counter");
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/add.gif"));
		}

		@Override
		public void run()
		{
			// Proposes a default name, e.g. if getCounter returns 7 the field starts as counter-7.
			InputDialog input = new InputDialog(
					shell, 
					"New dashboard counter", 
					"Monitoring counter will be shown in the dashboard chart as a number of occurencies of events which match the filtering you will specify for it.\n\n"
							+ "Please enter a name for this counter:", 
					"counter-" + PersistentCounter.getInstance().getCounter(), 
					null);
			
			// Cancel or an empty name adds nothing; a name of only spaces is accepted.
			if (input.open() != Window.OK)
			{
				return;
			}
			if (input.getValue().length() == 0)
			{
				return;
			}
			/*
			 * Changes in the UI converted back to the data model
			 */
			criteria2counter();
			
			// The outgoing counter was saved just above; the returned CounterModel becomes
			// current.
			PerspectiveVO perspective = new PerspectiveVO();
			perspective.setName(input.getValue());
            currentCounter = CountersModel.getInstance().add(perspective);
            
            criteriaComposite.setCriteria(currentCounter.getSettings().getCriteria());
            
			counters.refresh();
			counters.setSelection(new StructuredSelection(currentCounter));
            // Also selects the last table row and refreshes once more.
            counters.getTable().select(counters.getTable().getItems().length - 1);
            counters.refresh();

            counterHeader.setText(perspective.getName() + " :");
            counterHeader.setVisible(true);
            criteriaComposite.setCriteria(perspective.getCriteria());
            criteriaComposite.setVisible(true);
		}
	}

	class RemoveCounterAction extends Action
	{
		public RemoveCounterAction()
		{
			setText("Remove counter");
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/eclipse3_remove.gif"));
		}

		@Override
		public void run()
		{
			IStructuredSelection selection = (IStructuredSelection) counters.getSelection();
			Object[] items = selection.toArray();
			// Every selected counter is removed and the editor hidden; currentCounter is not
			// changed.
			for (int i = 0; i < items.length; i++)
			{
				CounterModel counter = (CounterModel) items[i];
				CountersModel.getInstance().remove(counter);
				counters.refresh();
				counterHeader.setVisible(false);
				criteriaComposite.setVisible(false);
			}
		}
	}

	class RemoveAllCountersAction extends Action
	{
		public RemoveAllCountersAction()
		{
			setText("Remove ALL counters");
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/close.gif"));
		}

		@Override
		public void run()
		{
			// Clears the whole model and hides the header and editor; no confirmation is asked.
			CountersModel.getInstance().removeAll();
			counters.refresh();
			counterHeader.setVisible(false);
			criteriaComposite.setVisible(false);
		}
	}
	
	class MoveupCounterAction extends Action
	{
		public MoveupCounterAction()
		{
			setText("Move up");
			setImageDescriptor(MainPlugin.getImageDescriptor("/icons/select_prev.gif"));
		}
		
		@Override
		public void run()
		{
			// Only the first selected row moves; -1 means no selection and nothing happens.
			int index = counters.getTable().getSelectionIndex();
			
			if (index != -1)
			{
				CountersModel.getInstance().moveUp(index);
				counters.refresh();
			}
		}
	}

	class MovedownCounterAction extends Action
	{
		public MovedownCounterAction()
		{
			setText("Move down");
			setImageDescriptor(MainPlugin.getImageDescriptor("/icons/select_next.gif"));
		}
		
		@Override
		public void run()
		{
			// Same rule as move up: uses the first selected index, nothing on -1.
			int index = counters.getTable().getSelectionIndex();
			
			if (index != -1)
			{
				CountersModel.getInstance().moveDown(index);
				counters.refresh();
			}
		}
	}
	
	class RenameCounterAction extends Action
	{
		public RenameCounterAction()
		{
			setText("Rename");
			setImageDescriptor(MainPlugin.getImageDescriptor("icons/eclipse3_edit.gif"));
		}

		@Override
		public void run()
		{
			IStructuredSelection selection = (IStructuredSelection) counters.getSelection();
			Object[] items = selection.toArray();
			// Renaming needs exactly one selected counter.
			if (items.length != 1)
			{
				return;
			}
			CounterModel model = (CounterModel) items[0];
			InputDialog input = new InputDialog(
					shell, 
					"Rename counter", 
					"Please specify new name for this counter. This name will appear in the dashboard chart.", 
					model.getName(), 
					null);
			
			if (input.open() != Window.OK)
			{
				return;
			}
			// Cancel or an empty name leaves the old name.
			if (input.getValue().length() == 0)
			{
				return;
			}
			
			model.setName(input.getValue());
			counters.refresh();
			// The header is updated only when the renamed counter is the one shown in the editor.
			if (model == currentCounter)
			{
				counterHeader.setText(model.getName() + " :");
			}
		}
	}
}
