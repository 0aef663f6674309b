/*
 * Modal dialog that edits one widget's name, type, data slice and query criteria, with a link to
 * its display options. createDialogArea builds a five-column grid: a top row holds the name field,
 * type combo, category combo and options link, followed by a full-width separator, a caption and a
 * CriteriaComposite that works on a copy of the widget's criteria. TypeSelector keeps the category
 * combo and options link in step with the chosen type. Name, type, slice and criteria reach the
 * widget only when okPressed copies them back.
 */
package com.braterio.logfaces.client.dashboard;

import com.google.common.collect.Lists;
import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.options.Option;
import com.braterio.logfaces.client.options.OptionsDialog;
import com.braterio.logfaces.client.widgets.CriteriaComposite;
import com.braterio.logfaces.server.criteria.CriteriaFilter;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.stats.StatCategory;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog class for viewing and editing widget properties and query params
 */
public class WidgetDialog extends Dialog {
	/**
	 * These controls are created in createDialogArea and read again by TypeSelector and okPressed.
	 */
	private CriteriaComposite criteriaComposite;
	private Widget widget;
	private ComboViewer typeCombo;
	private ComboViewer catCombo;
	private Text widgetName;
	private Link optionsLink;
	
	public WidgetDialog(Shell parent, Widget widget) {
		super(parent);
		this.widget = widget;
		// APPLICATION_MODAL blocks the rest of the application while the dialog is open, and
		// RESIZE lets the criteria area grow.
		this.setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.BORDER | SWT.APPLICATION_MODAL);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		// The label, name text, type combo, category combo and options link share the first row,
		// and the later rows span all five columns.
		gridLayout.numColumns = 5;
		container.setLayout(gridLayout);
		
		Label label = new Label(container, SWT.NONE);
		label.setText("Name");
		label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));				
		
		widgetName = new Text(container, SWT.BORDER);
		widgetName.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
		widgetName.setText(widget.getName());
		widgetName.setEnabled(true);		
				
		typeCombo = new ComboViewer(container, SWT.READ_ONLY);
		// The listener is attached before setSelection below, so it already fires for the initial
		// type while catCombo and optionsLink are still null; this is why TypeSelector checks
		// both.
		typeCombo.addSelectionChangedListener(new TypeSelector());
		typeCombo.getCombo().setToolTipText("Type of the widget to display");		
		typeCombo.getCombo().setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
		// Shows every widget type without a scroll bar.
		typeCombo.getCombo().setVisibleItemCount(WidgetType.values().length);
		
		typeCombo.setContentProvider(ArrayContentProvider.getInstance());
		typeCombo.setInput(WidgetType.values());		
		typeCombo.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				return super.getText(element.toString());
			}
		});

		typeCombo.setSelection(new StructuredSelection(widget.getType()));
		
		catCombo = new ComboViewer(container, SWT.READ_ONLY);
		catCombo.getCombo().setToolTipText("Log data category to display");
		catCombo.getCombo().setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
		catCombo.getCombo().setVisibleItemCount(30);
		
		catCombo.setContentProvider(ArrayContentProvider.getInstance());
		// getAll(true) applies the database regex-support filter, so regex categories may be
		// missing from the list.
		catCombo.setInput(SliceInfo.getAll(true).toArray());		
		catCombo.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				return super.getText(element.toString());
			}
		});
		
		// The widget's slice is matched against the list through SliceInfo.equals, which compares
		// names; JFace viewers use equals unless a comparer is set.
		catCombo.setSelection(new StructuredSelection(widget.getSliceInfo()));
		// Counter and gis widgets take no category, so the combo is both disabled and hidden for
		// them.
		catCombo.getControl().setEnabled(widget.getType() != WidgetType.counter && widget.getType() != WidgetType.gis);
		catCombo.getControl().setVisible(widget.getType() != WidgetType.counter && widget.getType() != WidgetType.gis);
		
		optionsLink = new Link(container, SWT.NONE);
		optionsLink.setForeground(optionsLink.getDisplay().getSystemColor(SWT.COLOR_BLUE));
		optionsLink.setLayoutData(new GridData(GridData.END, SWT.FILL, false, false, 1, 1));		
		
		optionsLink.addMouseListener(new OptionsLinkListener());
		optionsLink.setText("<a>" + "Display options" + "</a>");
		optionsLink.setToolTipText("Additional options for rendering the widget");		
		optionsLink.setVisible(!widget.getOptions().isEmpty() && widget.getType() != WidgetType.gis);
		
		label = new Label(container, SWT.HORIZONTAL | SWT.SEPARATOR);
		label.setText("");		
		label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 5, 1));
		
		label = new Label(container, SWT.NONE);
		label.setText("Use this criteria to fetch log data:");
		label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 5, 1));		
		
		// The criteria is cloned so edits in the composite do not reach the widget before OK;
		// okPressed hands the composite's criteria to setCriteria.
		criteriaComposite = new CriteriaComposite(container, widget.getCriteria().clone());
		criteriaComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));
		
		criteriaComposite.setFocus();
		
		// The shell exists at this point because JFace runs configureShell before it creates the
		// dialog area.
		getShell().setMinimumSize(600, 500);		
		
		return container;
	}

   protected void createButtonsForButtonBar(Composite parent) {
      // OK is the default button, so pressing Enter confirms.
      createButton(parent, OK, IDialogConstants.OK_LABEL, true);
      createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
   }		
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Dashboard widget");
		newShell.setImage(ImageHolder.getInstance().getImage("icons/query.gif"));
	}
	
   class OptionsLinkListener extends MouseAdapter {
	   public void mouseDown(MouseEvent e) {	   
		   // The options dialog gets a new list, but the Option objects in it are the widget's
		   // own.
		   List<Option> options = Lists.newArrayList(widget.getOptions().values());
		   
		   OptionsDialog dlg = new OptionsDialog(getShell(), "Display options", options);
		   
		   dlg.open();		   
	   }
   }
   
   class TypeSelector implements ISelectionChangedListener {
	   public void selectionChanged(SelectionChangedEvent event) {
		   // An empty selection is ignored, which covers events fired before any type is chosen.
		   if (typeCombo.getSelection().isEmpty()) {
	    		return;
	    	}
		   
			WidgetType type = (WidgetType) ((IStructuredSelection) typeCombo.getSelection()).getFirstElement();
			
			// Choosing counter forces the Levels category. The new SliceInfo matches the listed
			// one by name, and this hidden selection is what okPressed stores.
			if (type == WidgetType.counter && catCombo != null) {
				SliceInfo si = new SliceInfo(StatCategory.attributes, EventAttribute.loggerLevel, "Levels");
				catCombo.setSelection(new StructuredSelection(si));
			}
			
			if (catCombo != null) {
				catCombo.getControl().setEnabled(type != WidgetType.counter && type != WidgetType.gis);
				catCombo.getControl().setVisible(type != WidgetType.counter  && type != WidgetType.gis);				
			}
			
			if (optionsLink != null) {
				// The check uses the widget's current options, because the new type is applied to
				// the widget only in okPressed.
				boolean hasOptions = !widget.getOptions().isEmpty();
				
				optionsLink.setText(hasOptions ? "<a>" + "Display options" + "</a>" : "");
				optionsLink.setVisible(hasOptions && type != WidgetType.gis);				
			}
	   }
   }
   
	@Override
   protected void okPressed() {
		// The fields are copied in order, then super.okPressed closes the dialog with the OK
		// return code. The type and slice are taken from the first element of each combo's
		// selection.
		CriteriaFilter criteria = criteriaComposite.getCriteria();
		
		widget.setName(widgetName.getText());		
		widget.setType((WidgetType) ((IStructuredSelection)typeCombo.getSelection()).getFirstElement());		
		widget.setSliceInfo((SliceInfo) ((IStructuredSelection)catCombo.getSelection()).getFirstElement());
		widget.setCriteria(criteria);
				
		super.okPressed();
   }	
}
