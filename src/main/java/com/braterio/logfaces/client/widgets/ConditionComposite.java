/*
 * Edits one condition of a rule as a single row of widgets: attribute, operation and value combos,
 * plus buttons that ask the owning RuleComposite to add or remove rows. Attribute and operation
 * changes are written into the Condition at once by the two selection listeners. The typed value
 * is copied only when apply() is called. Choosing an attribute rebuilds the operation list from
 * the condition's possible operations and reloads the value suggestions. Those suggestions come
 * from the repository model for names and exceptions, and from the condition otherwise.
 */
package com.braterio.logfaces.client.widgets;

import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.model.RepositoryModel;
import com.braterio.logfaces.client.net.ConnectionProfile;
import com.braterio.logfaces.server.criteria.Condition;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.criteria.Operation;

import java.util.Collection;
import java.util.List;

import org.eclipse.jface.fieldassist.ComboContentAdapter;
import org.eclipse.jface.util.Util;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ConditionComposite extends Composite {
	private Condition condition;
	private Combo valueCombo;
	private Combo attrCombo;
	private Combo actionCombo;
	private Button addButton;
	private Label orLabel;

	private RuleComposite ruleComposite;
	
	private HintableField hints;

	/**
	 * The row is placed in the rule's content area rather than directly in the RuleComposite, and
	 * create() needs both fields set first.
	 */
	public ConditionComposite(RuleComposite ruleComposite, Condition condition) {
		super(ruleComposite.getContent(), SWT.NONE);
	
		this.condition = condition;  
		this.ruleComposite = ruleComposite;
       
		create();
	}
	
	/**
	 * Only the first row shows the AND button; later rows show the "and" label instead. Both
	 * controls always keep their grid cells, so the columns stay aligned across rows.
	 */
	public void setFirst(boolean first)
	{
		addButton.setVisible(first);
		orLabel.setVisible(!first);		
	}

	
    /**
     * Clears the attribute choice and focuses it; on Windows it also opens the drop-down list so
     * the user can pick straight away.
     */
    public void prompt() 
    {
    	attrCombo.deselectAll();
    	attrCombo.setFocus();
        if (Util.isWindows()) 
        	attrCombo.setListVisible(true);
    }
    
    
    /**
     * Only the value is copied here, because attribute and operation are already stored in the
     * condition when they are selected.
     */
    public void apply()
    {
    	condition.setValue(valueCombo.getText());
    }
    
	private void create() 
	{
		Composite container = this;
		GridLayout gridLayout = new GridLayout();
		// Six columns: add button, "and" label, attribute, operation, value and remove button.
		gridLayout.numColumns = 6;
		container.setLayout(gridLayout);

		addButton = new Button(container, SWT.NONE);
		addButton.setVisible(false);
		addButton.setImage(ImageHolder.getInstance().getImage("icons/and.png"));
		addButton.setToolTipText("Add AND condition to the rule set");
		addButton.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				ruleComposite.newCondition();
			}
		});
		
		orLabel = new Label(container, SWT.NONE);
		orLabel.setText("and");
		orLabel.setVisible(false);
		orLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		
		List<String> attributes = EventAttribute.toDisplayList();
		// Timestamp is removed from the choices, and the visible item count is set to the list
		// size so every attribute shows without scrolling.
		attributes.remove(EventAttribute.loggerTimeStamp.name());

		attrCombo = new Combo(container, SWT.READ_ONLY);
		GridData gd = new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1);
		gd.minimumWidth = 120;
		gd.widthHint = 120;		
		attrCombo.setLayoutData(gd);
		attrCombo.setVisibleItemCount(attributes.size());
		attrCombo.addSelectionListener(new AttributeSelector());
		for (String attr : attributes) 
		{ 
			attrCombo.add(attr); 
		}
		if (condition.getAttribute() != null)
			attrCombo.setText(condition.getAttribute().toString());

		actionCombo = new Combo(container, SWT.READ_ONLY);
		gd = new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1);
		gd.minimumWidth = 140;
		gd.widthHint = 140;		
		actionCombo.setLayoutData(gd);
		actionCombo.addSelectionListener(new OperationSelector());
		actionCombo.setVisibleItemCount(10);
		populateOperations();
		if (condition.getOperation() != null)
			actionCombo.setText(condition.getOperation().toString());

		gd = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
		gd.minimumWidth = 160;
		gd.widthHint = 160;		
		valueCombo = new Combo(container, SWT.DROP_DOWN);
		valueCombo.setLayoutData(gd);
		valueCombo.setVisibleItemCount(20);
		// Runs after the attribute text is restored from the condition, so the suggestions match
		// an existing condition's attribute.
		populateValues();
		if (condition.getValue() != null)
			valueCombo.setText(condition.getValue().toString());
		
		Button clear = new Button(container, SWT.NONE);
		clear.setImage(ImageHolder.getInstance().getImage("icons/trash.gif"));
		clear.setToolTipText("Remove this condition");
		clear.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
		clear.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				ruleComposite.removeCondition(ConditionComposite.this);
			}
		});
	}

	
	/**
	 * Appends to the combo without clearing it, so callers refreshing the list must call
	 * removeAll() first. The regex and noregex operations are offered only when the connection
	 * profile reports database regex support.
	 */
	public void populateOperations()
	{
		for (Operation operation : condition.getPossibleOperations())
		{
			switch (operation)
			{
				case regex:
				case noregex:
					if (ConnectionProfile.getInstance().isDbRegexSupported())
						actionCombo.add(operation.toString());
					break;
				default:
					actionCombo.add(operation.toString());
					break;
			}
		}
	}
	
	/**
	 * Uses the attribute currently shown in attrCombo; if no known attribute is chosen, it returns
	 * early and leaves the existing items untouched. The hint helper is created on the first call
	 * and only gets new proposals after that.
	 */
	private void populateValues()
	{
		EventAttribute attr = EventAttribute.fromString(attrCombo.getText());
		if (attr == null) 
			return;
		
		Collection<String> values = null;
		
		switch (attr)
		{
		case domainName:
			values = RepositoryModel.getInstance().getDomainNames();
			break;
			
		case hostName:
			values = RepositoryModel.getInstance().getHostNames();
			break;

		case loggerName:
			values = RepositoryModel.getInstance().getLoggerNames();
			break;
			
		case throwableInfo:
			values = RepositoryModel.getInstance().listExceptions();
			break;
			
		default:
			values = condition.getPossibleValues();
		}
		
		valueCombo.removeAll();
		valueCombo.setItems(values.toArray(new String[values.size()]));

		if (hints == null)
			hints = new HintableField(valueCombo, new ComboContentAdapter(), valueCombo.getItems());
		else
			hints.setProposals(valueCombo.getItems());
	}
	
	class OperationSelector extends SelectionAdapter 
	{
		/**
		 * Ignores events with no selected item. On Windows the value list opens only if it has
		 * entries, so an empty drop-down never pops up.
		 */
		public void widgetSelected(SelectionEvent e) 
		{
			if (actionCombo.getSelectionIndex() == -1) 
				return;

			Operation operation = Operation.fromString(actionCombo.getText());
			condition.setOperation(operation);

			valueCombo.setFocus();
            if (Util.isWindows()) 
            	valueCombo.setListVisible(valueCombo.getItemCount() > 0);
		}
	}
	
	class AttributeSelector extends SelectionAdapter 
	{
		public void widgetSelected(SelectionEvent e) 
		{
			if (attrCombo.getSelectionIndex() == -1) 
				return;

			// The attribute is stored before the operations are rebuilt because
			// populateOperations() reads the possible operations from the condition. The operation
			// combo is then cleared and deselected so an operation from the previous attribute is
			// not left showing.
			condition.setAttribute(attrCombo.getText());
			
	        actionCombo.removeAll();
            populateOperations();

            actionCombo.setFocus();
            actionCombo.deselectAll();
            if (Util.isWindows()) 
            	actionCombo.setListVisible(true);

            populateValues();
		}
	}

	public Condition getCondition() { return condition; }
}
