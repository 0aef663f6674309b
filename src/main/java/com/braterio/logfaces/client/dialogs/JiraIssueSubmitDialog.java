/*
 * Collects a summary, a short description and a template file path for a new issue, and remembers
 * them between uses in the application's dialog settings. The constructor fills the working
 * fields, taking the summary from the caller and the rest from settings, and createDialogArea
 * builds the form from them. selectTemplate and the trash button edit the list of template paths
 * in the combo. okPressed checks the input, writes everything back to settings and closes, and
 * callers then read the result through the getters after open returns.
 */
package com.braterio.logfaces.client.dialogs;

import com.google.common.collect.Sets;
import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.utils.Utils;

import java.util.Arrays;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class JiraIssueSubmitDialog extends Dialog {
	private Text subjectText;
	private Text descriptionText;
	private Combo templateCombo;
	/**
	 * Working copies of the three inputs: seeded by the constructor, shown by createDialogArea and
	 * overwritten from the widgets by okPressed, even when its checks then fail.
	 */
	private String summary;
	private String description;
	private String template;
	private IDialogSettings settings;

	/**
	 * The summary always comes from the caller, while description and template come from the
	 * settings keys that okPressed writes; a first use gets "" so that setText is never handed
	 * null.
	 */
	public JiraIssueSubmitDialog(Shell parentShell, String subject) {
		super(parentShell);
		this.setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);

		settings = Application.getDialogSettings();
		summary = subject;
		description = settings.get("JiraIssueSubmitDialog.description");
		if (description == null)
			description = "";
		template = settings.get("JiraIssueSubmitDialog.template");
		if (template == null)
			template = "";
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		EnterKeyListener listener = new EnterKeyListener();

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = convertVerticalDLUsToPixels(7);
		gridLayout.marginWidth = convertHorizontalDLUsToPixels(7);
		gridLayout.verticalSpacing = convertVerticalDLUsToPixels(4);
		gridLayout.horizontalSpacing = convertHorizontalDLUsToPixels(4);
		// Four columns: a caption and then a field spanning three, except on the template row,
		// where the combo, the add button and the trash button take one column each.
		gridLayout.numColumns = 4;
		composite.setLayout(gridLayout);
		GridData gd = new GridData(GridData.FILL_BOTH
				| GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL);
		composite.setLayoutData(gd);

		Label label = new Label(composite, SWT.WRAP);
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 4, 1));
		label.setText("We will create a JIRA issue based on the current template and log events selected. Please enter subject and short description for this issue.");

		label = new Label(composite, SWT.HORIZONTAL | SWT.SEPARATOR);
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 4, 1));

		label = new Label(composite, SWT.NONE);
		label.setLayoutData(new GridData(GridData.END, GridData.CENTER, false,
				false));
		label.setText("Summary:");

		subjectText = new Text(composite, SWT.BORDER);
		subjectText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true,
				false, 3, 1));
		subjectText.setText(summary);
		// The preset summary is selected and focused so that typing replaces it at once.
		subjectText.selectAll();
		subjectText.forceFocus();
		subjectText.addKeyListener(listener);

		label = new Label(composite, SWT.NONE);
		label.setLayoutData(new GridData(GridData.END, GridData.CENTER, false,
				false));
		label.setText("Description:");

		descriptionText = new Text(composite, SWT.BORDER);
		descriptionText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true,
				false, 3, 1));
		descriptionText.addKeyListener(listener);
		descriptionText.setText(description);

		label = new Label(composite, SWT.NONE);
		label.setLayoutData(new GridData(GridData.END, GridData.CENTER, false,
				false));
		label.setText("Issue template:");

		templateCombo = new Combo(composite, SWT.READ_ONLY);
		templateCombo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true,
				false, 1, 1));
		templateCombo.setVisibleItemCount(20);
		// Known template paths are kept under their own key, apart from the last chosen template;
		// a missing key gives null and leaves the combo empty.
		String[] templates = settings.getArray("JiraIssueSubmitDialog.templates");
		if (templates != null)
			for (String t : templates)
				templateCombo.add(t);
		// On a read-only combo this shows the saved template only when it matches one of the
		// listed paths.
		templateCombo.setText(template);

		Button addButton = new Button(composite, SWT.NULL);
		addButton.setText("...");
		addButton.setToolTipText("Select JIRA template file");
		addButton.setLayoutData(new GridData(GridData.END, GridData.CENTER,
				false, false, 1, 1));
		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectTemplate();
			}
		});

		Button removeButton = new Button(composite, SWT.NULL);
		removeButton.setText("");
		removeButton.setImage(ImageHolder.getInstance().getButtonImage(
				"icons/trash.gif"));
		removeButton.setToolTipText("Remove selected template file");
		removeButton.setLayoutData(new GridData(GridData.END, GridData.CENTER,
				false, false, 1, 1));
		removeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int index = templateCombo.getSelectionIndex();
				// nothing selected, nothing to remove
				if (index < 0)
					return;
				// After removal the first remaining path is selected, or none when the list is
				// empty, and the shorter list is saved at once, so the removal stands even if the
				// dialog is then cancelled.
				templateCombo.remove(index);
				templateCombo.select(templateCombo.getItemCount() > 0 ? 0 : -1);
				settings.put("JiraIssueSubmitDialog.templates", templateCombo.getItems());
			}
		});

		composite.pack();

		return composite;
	}
	
	/**
	 * Adds a chosen file's path to the combo without duplicates: the current items plus the new
	 * path go through a HashSet, so picking a listed path again keeps the count, e.g. [a, b] plus
	 * a stays two items. The set's iteration order, not the old order, decides the new item order,
	 * and the chosen path is then shown.
	 */
	private void selectTemplate() {
		FileDialog dialog = new FileDialog(Application.getShell());
		dialog.setText("Select JIRA template file");
		dialog.setFilterExtensions(new String[] { "*.*" });
		dialog.setFilterNames(new String[] { "All files (*.*)" });
		String path = dialog.open();
	     // Cancelling the file chooser gives null and leaves the combo as it was.
	     if (path == null) {
	         return;
	     }

	     Set<String> values = Sets.newHashSet(Arrays.asList(templateCombo.getItems()));
	     values.add(path);
	     templateCombo.removeAll();
	     for (String t : values)
	    	 templateCombo.add(t);
	     templateCombo.setText(path);
	    }
	

	/**
	 * Neither button is the default, so Enter in a text field reaches okPressed only through
	 * EnterKeyListener; the OK button keeps OK_ID but shows its own caption.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		Button button = createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, false);
		button.setText("Create issue");
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setSize(450, 250);
		newShell.setText("Create JIRA issue");
		newShell.setImage(ImageHolder.getInstance().getImage(
				"/icons/jira.png"));

		// The size is fixed first so that the position can be worked out from it; the shell is
		// then placed at the point Utils.getCenterPoint returns for that size.
		Point size = newShell.getSize();
		Point location = Utils.getCenterPoint(size);
		newShell.setBounds(new Rectangle(location.x, location.y, size.x,
				size.y));
	}

	/**
	 * Submits from either text field on Enter: 13 is the carriage-return code and KEYPAD_CR covers
	 * the numeric keypad, and both go through okPressed so the same checks apply as for the
	 * button.
	 */
	class EnterKeyListener implements KeyListener {
		public void keyPressed(KeyEvent e) {
			if (e.keyCode == 13 || e.keyCode == SWT.KEYPAD_CR) {
				okPressed();
			}
		}

		public void keyReleased(KeyEvent e) {
		}
	}

	@Override
	protected void okPressed() {
		description = descriptionText.getText();
		summary = subjectText.getText();
		// Only an empty summary is rejected; the description may stay empty. Returning without
		// super.okPressed keeps the dialog open for correction.
		if (summary.isEmpty()) {
			MessageDialog.openError(getShell(), "Wrong input",
					"Please specify subject and description");
			return;
		}
		template = templateCombo.getText();
		if (template.isEmpty()) {
			MessageDialog.openError(getShell(), "Wrong input",
					"Please select issue template file");
			return;
		}

		// Settings are written only after both checks pass, so the next dialog starts from the
		// last accepted description and template.
		settings.put("JiraIssueSubmitDialog.summary", summary);
		settings.put("JiraIssueSubmitDialog.description", description);
		settings.put("JiraIssueSubmitDialog.template", templateCombo.getText());
		settings.put("JiraIssueSubmitDialog.templates", templateCombo.getItems());
		
		super.okPressed();
	}

	/**
	 * Meant to be read after open returns; after a cancel these hold the constructor values, or
	 * those taken in an okPressed that was rejected.
	 */
	public String getSummary() {
		return summary;
	}

	public String getDescription() {
		return description;
	}

	public String getTemplate() {
		return template;
	}

}
