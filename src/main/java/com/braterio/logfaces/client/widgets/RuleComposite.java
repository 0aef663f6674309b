/*
 * Shows one rule's conditions as a column of condition widgets inside a group, under a label that
 * reads either the opening heading or "OR" between rules. The composites list is kept in step with
 * the rule's conditions: adding and removing go through both. apply() pushes widget edits into the
 * conditions and drops incomplete ones from the rule. Removing the last condition asks the parent
 * to remove the whole rule.
 */
package com.braterio.logfaces.client.widgets;

import com.braterio.logfaces.server.criteria.Condition;
import com.braterio.logfaces.server.criteria.Rule;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class RuleComposite extends Composite {
	
	private Rule rule;
	private Composite content;
	private CriteriaComposite parent;
	private Label andLabel;
	
	private List<ConditionComposite> composites = new ArrayList<>();
	
	public RuleComposite(CriteriaComposite parent, Rule rule) {
		super(parent.getContent(), 1);
		this.parent = parent;
		this.rule = rule;
		create();
	}
	
	public void prompt() {
		// Prompts only when the rule holds exactly one condition; with zero or several there is no
		// single field to focus.
		if (composites.size() != 1) {
			return;
		}
		composites.get(0).prompt();
	}
	
	public void apply() {
		for (ConditionComposite cc : composites) {
			cc.apply();
			Condition cond = cc.getCondition();
			// A condition without an attribute or operation is removed from the rule only; its
			// widget stays in the list.
			if (cond.getAttribute() == null || cond.getOperation() == null) {
				rule.removeCondition(cond);
			}
		}
	}
	
	private void create() {
		GridLayout gridLayout = new GridLayout();
		gridLayout.makeColumnsEqualWidth = true;
		gridLayout.numColumns = 1;
		gridLayout.marginTop = 0;
		gridLayout.marginBottom = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		setLayout(gridLayout);
		andLabel = new Label(this, SWT.NONE);
		andLabel.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, false, 1, 1));
		content = new Group(this, SWT.NONE);
		// The inner group reuses the same one-column layout, so conditions stack vertically.
		content.setLayout(gridLayout);
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		for (Condition condition : rule.getConditions()) {
			addCondition(condition);
		}
	}
	
	public void setFirst(boolean first) {
		andLabel.setText(first? "Capture log events when:" : "OR");
		layout(true);
	}
	
	public void addCondition(Condition condition) {
		ConditionComposite composite = new ConditionComposite(this, condition);
		composite.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
		composites.add(composite);
		// After the add, size 1 means this is the rule's first condition.
		composite.setFirst(composites.size() == 1);
		parent.layout(true);
	}
	
	public void newCondition() {
		Condition condition = rule.newCondition();
		ConditionComposite composite = new ConditionComposite(this, condition);
		composite.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
		composites.add(composite);
		composite.setFirst(composites.size() == 1);
		parent.layout(true);
		// Scrolls the new condition into view before prompting for input.
		parent.showControl(composite);
		composite.prompt();
	}
	
	public void removeCondition(ConditionComposite composite) {
		rule.removeCondition(composite.getCondition());
		composites.remove(composite);
		composite.dispose();
		if (composites.size() != 0) {
			// The new head condition becomes first so its label updates.
			composites.get(0).setFirst(true);
			parent.layout(true);
		} else {
			// An empty rule is removed from the parent entirely.
			parent.removeRule(this);
		}
	}
	
	public Composite getContent() {
		return content;
	}
	
	public Rule getRule() {
		return rule;
	}
}
