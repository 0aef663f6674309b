/*
 * Lets the user pick a named regular expression from the shared RegexModel, edit a working copy of
 * it, and write it back. Choosing a name, adding and renaming first call apply() so the expression
 * being left keeps its edits. Then populate() refills the name combo and takes a clone as current,
 * and display() copies current into the fields and enables or disables the controls. Edits touch
 * only the clone until apply() stores it; removing or clearing skips apply(), so unsaved edits are
 * dropped.
 */
package com.braterio.logfaces.client.widgets;

import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.model.RegexModel;
import com.braterio.logfaces.client.model.RegexVO;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Composite for editing named regular expressions: pick one by name, edit its expression, the
 * group it captures and whether the capture is numeric. Edits reach the model on apply.
 */
public class NamedRegexComposite extends Composite {

	private ImageHolder images = ImageHolder.getInstance();
	private RegexModel model = RegexModel.getInstance();
	/**
	 * The clone being edited, or null when nothing is selected; the model sees its changes only
	 * through apply().
	 */
	private RegexVO current;

	private Combo combo;
	private Button buttonAdd;
	private Button buttonRename;
	private Button buttonRemove;
	private Button buttonClear;
	private Combo comboExpression;
	private Text textGroup;
	private Button checkNumeric;

	public NamedRegexComposite(Composite parent, int style) {
		super(parent, style);
		GridLayout gridLayout = new GridLayout();
		// name label, name combo and four buttons; each field row is a label and a field over
		// the other five columns
		gridLayout.numColumns = 6;
		setLayout(gridLayout);
		createToolbar();
		createFields();
		// Must follow createToolbar and createFields, because display() touches every control; an
		// empty model opens with nothing selected and the fields disabled.
		populate(model.size() == 0 ? null : model.getRegexes().get(0));
		pack();
	}

	/**
	 * Copies the field texts into the expression being edited and stores it. Nothing happens while
	 * none is selected.
	 */
	public void apply() {
		if (current == null) {
			return;
		}
		current.setExpression(comboExpression.getText());
		current.setGroup(textGroup.getText());
		current.setNumeric(checkNumeric.getSelection());
		model.store(current);
	}

	private Button button(String icon, String tooltip) {
		Button button = new Button(this, SWT.NONE);
		button.setToolTipText(tooltip);
		button.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		button.setImage(images.getImage(icon));
		return button;
	}

	private String askName(String title, String initial) {
		InputDialog input = new InputDialog(getShell(), title, "Expression name:", initial, null);
		// Cancel and an empty name both give null, so callers do nothing; a name made only of
		// spaces still passes.
		if (input.open() != Window.OK || input.getValue().length() == 0) {
			return null;
		}
		return input.getValue();
	}

	private void createToolbar() {
		Label label = new Label(this, SWT.NONE);
		label.setText("Expression name");
		GridData gd = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
		gd.widthHint = 150;
		combo = new Combo(this, SWT.READ_ONLY);
		combo.setLayoutData(gd);
		combo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// the one being left keeps its edits
				apply();
				RegexVO regex = model.get(combo.getText());
				// A name the model no longer knows leaves nothing selected; otherwise a clone
				// keeps field edits out of the model until apply().
				current = regex != null ? regex.clone() : null;
				display();
			}
		});

		buttonAdd = button("icons/add.gif", "Define new expression");
		buttonAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String name = askName("Define new expression", "my expression");
				if (name != null) {
					// Stores pending edits of the old expression before create, then selects the
					// one create returns.
					apply();
					populate(model.create(name));
				}
			}
		});

		buttonRename = button("icons/eclipse3_edit.gif", "Rename this expression");
		buttonRename.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (current == null) {
					return;
				}
				String name = askName("Rename expression", current.getName());
				if (name != null) {
					// Stores the edits under the old name before renaming, then selects the object
					// rename returns.
					apply();
					populate(model.rename(current.getName(), name));
				}
			}
		});

		buttonRemove = button("icons/close.gif", "Delete this expression");
		buttonRemove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (current == null || !MessageDialog.openQuestion(getShell(), "Please confirm",
						String.format("Delete the '%s' expression ?", current.getName()))) {
					return;
				}
				model.remove(current.getName());
				// After removal, selection falls to the first remaining expression, or to none
				// when the model is now empty.
				populate(model.size() == 0 ? null : model.getRegexes().get(0));
			}
		});

		buttonClear = button("icons/eclipse3_clear.gif", "Remove all expressions");
		buttonClear.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (model.size() == 0 || !MessageDialog.openQuestion(getShell(), "Please confirm", "Remove ALL expressions ?")) {
					return;
				}
				model.clear();
				// With nothing selected, display() blanks and disables the fields and disables the
				// name combo and clear button.
				populate(null);
			}
		});
	}

	private void createFields() {
		Label label = new Label(this, SWT.NONE);
		label.setText("Expression");
		label.setToolTipText("Regular expression, may use %{NAME:group} patterns of the library");
		comboExpression = new Combo(this, SWT.DROP_DOWN);
		comboExpression.setToolTipText(label.getToolTipText());
		comboExpression.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 5, 1));
		// The drop-down lists the model's pattern options, but SWT.DROP_DOWN still lets any text
		// be typed.
		for (String option : model.getOptions("pattern")) {
			comboExpression.add(option);
		}

		label = new Label(this, SWT.NONE);
		label.setText("Group");
		label.setToolTipText("Name of the group to capture; blank for the first group");
		textGroup = new Text(this, SWT.BORDER);
		textGroup.setToolTipText(label.getToolTipText());
		textGroup.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 5, 1));

		// Empty label fills the label column so the check box lines up under the other fields.
		new Label(this, SWT.NONE);
		checkNumeric = new Button(this, SWT.CHECK);
		checkNumeric.setText("captured value is numeric");
		checkNumeric.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 5, 1));

	}

	private void populate(RegexVO selected) {
		combo.removeAll();
		for (RegexVO regex : model.getRegexes()) {
			combo.add(regex.getName());
			if (regex.equals(selected)) {
				// The item just added is the last one, so its index is that of selected in the
				// model's list; a selected object not equal to any listed one leaves the combo
				// without a selection.
				combo.select(combo.getItemCount() - 1);
			}
		}
		current = selected != null ? selected.clone() : null;
		display();
	}

	private void display() {
		boolean on = current != null;
		// The name combo and clear button depend on whether the model holds any expression, the
		// rest on whether one is selected.
		combo.setEnabled(model.size() > 0);
		buttonRename.setEnabled(on);
		buttonRemove.setEnabled(on);
		buttonClear.setEnabled(model.size() > 0);
		comboExpression.setEnabled(on);
		textGroup.setEnabled(on);
		checkNumeric.setEnabled(on);
		comboExpression.setText(on ? current.getExpression() : "");
		// A null group shows as blank, which the tooltip defines as capturing the first group.
		textGroup.setText(on && current.getGroup() != null ? current.getGroup() : "");
		checkNumeric.setSelection(on && current.isNumeric());
	}
}
