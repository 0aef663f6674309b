/*
 * Lets the user create, import, duplicate, rename, delete and edit named log parsers, each holding
 * a main pattern, an optional extra pattern and a date-time format, all kept in the shared
 * ParsersModel. The read-only name combo picks a parser, currentParser holds the one being edited,
 * and three editable combos show its fields. apply copies the field text back into currentParser
 * and stores it; the switch, rename, duplicate and test handlers call it first so pending edits
 * are kept. populate rebuilds the name list and sets currentParser, then displayParser refreshes
 * field text and enabled states.
 */
package com.braterio.logfaces.client.widgets;

import com.google.common.collect.Lists;
import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.dialogs.PatternsTestDialog;
import com.braterio.logfaces.client.model.ParserVO;
import com.braterio.logfaces.client.model.ParsersModel;
import com.braterio.logfaces.client.net.ConnectionProfile;
import com.braterio.logfaces.client.net.LfsConnector;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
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
import org.eclipse.ui.dialogs.ListDialog;

/**
 * Composite for editing log parsers
 */
public class ParsersComposite extends Composite  {
	
	private ImageHolder images = ImageHolder.getInstance();
	private ParsersModel model = ParsersModel.getInstance();
	/**
	 * Parser shown in the fields, or null when there is none. After a combo selection it is a
	 * clone of the model's entry, so field edits reach the model only through apply.
	 */
	private ParserVO currentParser;
	
	private Button buttonAdd;
	private Button buttonImport;
	private Button buttonRemove;
	private Button buttonRename;
	private Button buttonClear;
	private Button buttonDuplicate;
	private Button buttonTest;
	
	private Combo combo;
	private Combo comboPattern;
	private Combo comboXpattern;
	private Combo comboDtf;
		
	public ParsersComposite(Composite parent, int style) {
		super(parent, style);
		
		GridLayout gridLayout = new GridLayout();
		// Eight columns fit the toolbar row: a label, the name combo and six icon buttons. Each
		// field row is a label plus a combo spanning the other seven columns.
		gridLayout.numColumns = 8;
		setLayout(gridLayout);
		
		// create screen elements
		createToolbarComposite();
		createParserComposite();
		// Starts on the first stored parser, or with the fields disabled when the model is empty.
		populate(model.size() == 0 ? null : model.getParsers().get(0));		
		
		pack();		
	}
	
	public void apply() {
		if (currentParser == null) {
			return;
		}
		// take values from UI and update parser object
		currentParser.setPattern(comboPattern.getText());
		currentParser.setPatternEx(comboXpattern.getText());
		currentParser.setDtf(comboDtf.getText());
		model.store(currentParser);
	}
	
	private void createToolbarComposite() {
		// Parser name //
		Label label = new Label(this, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		label.setText("Parser name");
		
		GridData gd = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
		gd.widthHint = 150;
		combo = new Combo(this, SWT.READ_ONLY);
		combo.setLayoutData(gd);
		combo.setVisibleItemCount(model.size());
		combo.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Stores edits to the previously shown parser before currentParser is replaced.
				apply();
				currentParser = model.get(combo.getText());
				// If the name is not found, currentParser stays null and the combo text is
				// cleared, which disables the fields.
				currentParser = currentParser != null ? currentParser.clone() : null;
				combo.setText(currentParser != null ? currentParser.getName() : "");
				displayParser();				
			}
			
		});
	
		// Add parser //
		buttonAdd = new Button(this, SWT.NONE);
		buttonAdd.setToolTipText("Define new parser");
		buttonAdd.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		buttonAdd.setImage(images.getImage("icons/add.gif"));
		buttonAdd.setFocus();
		buttonAdd.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				InputDialog input = new InputDialog(getShell(), 
													"Define new parser",
													"Parser name is something useful for you to remember it by", 
													"my special log files", 
													null);
				// Cancel or an empty name aborts; otherwise the parser returned by model.create
				// becomes current.
				if (input.open() != Window.OK || input.getValue().length() == 0) {
					return;
				}
					
				populate(model.create(input.getValue()));					
			}
			
		});

		// import parser //
		buttonImport = new Button(this, SWT.NONE);
		buttonImport.setToolTipText("Import log parser from current server connection");
		buttonImport.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		buttonImport.setImage(images.getImage("/icons/eclipse3_import.gif"));
		// Importing reads from the current server connection, so it is offered only outside server
		// mode.
		buttonImport.setEnabled(!Application.isServerMode());
		buttonImport.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				LfsConnector connector = LfsConnector.getInstance();
                // Server parsers arrive as a map from parser name to parameter map, fetched with
                // the connector's session id.
                Map<String, Map<String, String>> parsers = 
                		connector.getConnection().getParsers(connector.getSid());
                if (parsers.isEmpty()) {
                	MessageDialog.openInformation(getShell(), 
                			"No parsers available", 
                			"There are no parsers defined at this server instance.\n(note that parsers are taken from DropZone receivers)");
                	return;
                }
                // display dialog with list of available parsers
                List<String> list = Lists.newArrayList(parsers.keySet());
                ListDialog dlg = new ListDialog(getShell());
                dlg.setContentProvider(new ArrayContentProvider());
                // The first name is preselected; the list is non-empty here because the empty case
                // returned above.
                dlg.setInitialSelections(new Object[] { list.get(0) });
                dlg.setLabelProvider(new LabelProvider());
                dlg.setInput(list);
        		dlg.setTitle("Currently available parsers");
        		dlg.setMessage(String.format("Those are log parsers currently used on server %s.\nSelect one to import into your environment", 
        				ConnectionProfile.getInstance().getServerHost()));
    			int retCode = dlg.open();
    			if (retCode != Window.OK) {
    				return;
    			}
    			// user have selected parser - import it into local environment
    			String name = (String)dlg.getResult()[0];
    			// The chosen entry's "pattern", "xpattern" and "dtf" parameters are copied onto a
    			// new local parser of the same name.
    			Map<String, String> params = parsers.get(name);
    			ParserVO parser = model.create(name);
    			parser.setPattern(params.get("pattern"));
    			parser.setPatternEx(params.get("xpattern"));
    			parser.setDtf(params.get("dtf"));
    			populate(parser);
			}		
		});
		
		// duplicate parser //
		buttonDuplicate = new Button(this, SWT.NONE);
		buttonDuplicate.setToolTipText("Duplicate this parser");
		buttonDuplicate.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		buttonDuplicate.setImage(images.getImage("/icons/copy.gif"));
		buttonDuplicate.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (currentParser == null) {
					return;
				}
				InputDialog input = new InputDialog(getShell(),
								 					"Duplicate parser", 
								 					"Parser name:", 
								 					String.format("%s (copy)", currentParser.getName()), 
								 					null);
				if (input.open() != Window.OK || input.getValue().length() == 0) {
					return;
				}
				// The field edits are stored first so the copy carries them.
				apply();
				// The copy is a clone under the new name, stored as its own entry and then shown
				// as current.
				ParserVO parser = currentParser.clone();
				parser.setName(input.getValue());
				model.store(parser);
				populate(parser);
			}			
		});

		// Rename parser //
		buttonRename = new Button(this, SWT.NONE);
		buttonRename.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		buttonRename.setToolTipText("rename this parser");
		buttonRename.setImage(images.getImage("icons/eclipse3_edit.gif"));
		buttonRename.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (currentParser == null) {
					return;
				}
				InputDialog input = new InputDialog(getShell(),
								 					"Rename parser", 
								 					"Parser name:", 
								 					currentParser.getName(), 
								 					null);
				if (input.open() != Window.OK || input.getValue().length() == 0) {
					return;
				}
				// Stores field edits under the old name first; model.rename keys on the name shown
				// in the combo, and its result becomes current.
				apply();
				currentParser = model.rename(combo.getText(), input.getValue());
				populate(currentParser);
			}			
		});
		
		// delete parser //
		buttonRemove = new Button(this, SWT.NONE);
		buttonRemove.setToolTipText("delete this parser");
		buttonRemove.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		buttonRemove.setImage(images.getImage("icons/close.gif"));
		buttonRemove.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (currentParser == null) {
					return;
				}
				boolean answer = MessageDialog.openQuestion(getShell(), 
						"Please confirm", 
						String.format("Delete the '%s' parser ?", combo.getText()));
				if (!answer) {
					return;
				}
				model.remove(currentParser.getName());
				// After deletion the view falls back to the first remaining parser, or to the
				// empty state when none is left.
				ParserVO parser = model.size() == 0 ? null : model.getParsers().get(0);
				populate(parser);
			}			
		});

		// clear all parsers //
		buttonClear = new Button(this, SWT.NONE);
		buttonClear.setToolTipText("remove all parsers");
		buttonClear.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		buttonClear.setImage(images.getImage("icons/eclipse3_clear.gif"));
		buttonClear.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Nothing to clear when the name list is empty.
				if (combo.getItemCount() == 0) {
					return;
				}
				boolean answer = MessageDialog.openQuestion(getShell(),
															"Please confirm", 
															"Remove ALL parsers ?");
				if (!answer) {
					return;
				}
				model.clear();
				// Passing null leaves no current parser, so displayParser blanks and disables
				// every field.
				populate(null);
			}
			
		});
	}

	/**
	 * Create group with parser elements
	 */
	private void createParserComposite() {
		Label label;
		
		// Main Pattern //
		label = new Label(this, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		label.setText("Main pattern");
		label.setToolTipText("Regular expression for parsing log lines\n" +
				"This is a main regular expression pattern to be applied for each\n" +
				"text line in parsed log files");

		// Only the first field row gets a width hint; each field combo is an editable drop-down
		// spanning seven columns.
		GridData gd = new GridData(SWT.FILL, GridData.CENTER, true, true, 7, 1);
		gd.widthHint = 150;
		comboPattern = new Combo(this, SWT.DROP_DOWN);
		// Reuses the label's tooltip, so hovering either the label or the field explains it.
		comboPattern.setToolTipText(label.getToolTipText());
		comboPattern.setLayoutData(gd);
		// Suggestions come from model.getOptions under the keys "pattern", "patternx" and "dtf";
		// the user can still type any other value.
		for (String string : model.getOptions("pattern")) {
			comboPattern.add(string);
		}

		// X pattern //
		label = new Label(this, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		label.setText("X pattern (optional)");
		label.setToolTipText("Regular expression for parsing multi-line stack traces\n" +
				"This is an optional parameter, leave blank if not sure");
		
		comboXpattern = new Combo(this, SWT.DROP_DOWN);
		comboXpattern.setToolTipText(label.getToolTipText());
		comboXpattern.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, true, 7, 1));
		for (String string : model.getOptions("patternx")) {
			comboXpattern.add(string);
		}
	
		// date-time format //
		label = new Label(this, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		label.setText("Date time format");
		label.setToolTipText("Format of the date time stamp for converting text into time\n" +
				"This format is individual for most log files.\n" +
				"For example: DD-MM-YYYY hh:mm:ss");

		comboDtf = new Combo(this, SWT.DROP_DOWN);
		comboDtf.setToolTipText(label.getToolTipText());
		comboDtf.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, true, 7, 1));
		for (String string : model.getOptions("dtf")) {
			comboDtf.add(string);
		}

		// operations //
		label = new Label(this, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
		// Empty label fills the first column so the TEST button lines up under the fields.
		label.setText("");
		
		buttonTest = new Button(this, SWT.NONE);
		buttonTest.setText("TEST");
		buttonTest.setToolTipText("Test this parser with some input\n" +
				"Once you are satisfied with the result, the parser is ready for use.");
		buttonTest.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
		buttonTest.setImage(images.getButtonImage("icons/level_debug3.gif"));
		buttonTest.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// apply runs first so the dialog tests the text now in the fields, not the last
				// stored values. apply does nothing when no parser is selected, and the check
				// below then stops the test.
				apply();
				if (currentParser == null) {
					return;
				}
				// test parser
				PatternsTestDialog dialog = new PatternsTestDialog(getShell(), currentParser);
				dialog.open();
			}			
		});
	}
	
	/**
	 * Populate elements with data.
	 * @param current - one of parsers to display as selected before or null
	 */
	private void populate(ParserVO current) {
		// populate parsers combo
		combo.removeAll();
		combo.setVisibleItemCount(model.size());
		// Rebuilds the list in model order and selects the entry equal to current; if current is
		// not in the model, no entry is selected.
		for (ParserVO parser : model.getParsers()) {
			combo.add(parser.getName());
			if (parser.equals(current)) {
				combo.select(combo.getItemCount() - 1);
			}
		}
		// current is used as given, not cloned, so a later apply writes into that very object.
		currentParser = current;
		// populate fields
		displayParser();
	}
	
	private void displayParser() {
		// The name combo and the clear button depend only on the model having parsers; every other
		// control depends on currentParser being set.
		combo.setEnabled(model.size() > 0);
		buttonRemove.setEnabled(currentParser != null);
		buttonRename.setEnabled(currentParser != null);
		buttonClear.setEnabled(model.size() > 0);
		buttonDuplicate.setEnabled(currentParser != null);
		comboPattern.setEnabled(currentParser != null);
		comboXpattern.setEnabled(currentParser != null);
		comboDtf.setEnabled(currentParser != null);
		// With no current parser the fields are emptied, so text from a previously shown parser is
		// not left behind.
		comboPattern.setText(currentParser != null ? currentParser.getPattern() : "");
		comboXpattern.setText(currentParser != null ? currentParser.getPatternEx() : "");
		comboDtf.setText(currentParser != null ? currentParser.getDtf() : "");
		buttonTest.setEnabled(currentParser != null);
	}
	
}
