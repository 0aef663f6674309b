/*
 * Collects the inputs for parsing a raw text file: a main regex, an optional exception-trace
 * regex, a date-time format and a file path. The constructor loads each combo's history list from
 * the shared dialog settings. The setters called from okPressed append new non-blank entries to
 * those lists, write them back and record the chosen index, so the next dialog reopens with the
 * same choices. The file path can only be picked through a file chooser, and OK is accepted only
 * when both the main pattern and the file are non-blank. Callers read the results through the
 * getters after the dialog closes with OK.
 */
package com.braterio.logfaces.client.dialogs;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.ImageHolder;
import org.springframework.util.StringUtils;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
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

public class ParserInputDialog extends Dialog {
	
	private Combo			comboPattern;
	private Combo			comboXpattern;
	private Combo			comboDtf;
	private Text 			textFile;
	
	private String			pattern;
	private String			xpattern;
	private String			dtf;
	private String			file;
	
	/**
	 * Histories start empty and are replaced in the constructor by any arrays saved under the
	 * ParserInputDialog keys.
	 */
	private List<String>	patterns	= Lists.newArrayList();
	private List<String>	xpatterns	= Lists.newArrayList();
	private List<String>	dtfs		= Lists.newArrayList();

	private IDialogSettings	settings;
	
	public ParserInputDialog(Shell shell) {
		super(shell);
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		
		settings = Application.getDialogSettings();
		
		String [] arr = settings.getArray("ParserInputDialog.patterns");
		// Arrays.asList alone gives a fixed-size list; wrapping it in a new ArrayList lets the
		// setters append to it later. A missing key returns null and leaves the empty list in
		// place.
		if (arr != null) patterns = Lists.newArrayList(Arrays.asList(arr));
		arr = settings.getArray("ParserInputDialog.xpatterns");
		if (arr != null) xpatterns = Lists.newArrayList(Arrays.asList(arr));
		arr = settings.getArray("ParserInputDialog.dtfs");
		if (arr != null) dtfs = Lists.newArrayList(Arrays.asList(arr));

	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		container.setLayout(gridLayout);
		
		// The three combos and the file field each get their own GridData with the 400-pixel
		// width hint.
		GridData gd = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
		gd.widthHint = 400;
		
		CLabel title = new CLabel(container, SWT.NONE);
		title.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, false, 2, 1));
		title.setBottomMargin(10);
		title.setText("To parse raw text file in arbitrary format the following input is required:\n" +
					  "1. Regular expression pattern for matching each line in the file\n" +
					  "2. Regular expression pattern for matching exception stack traces (if relevant)\n" +
					  "3. Date time format for converting text info actual time stamp");
		
		Label label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData());			
		label.setText("Main pattern:");

		comboPattern = new Combo(container, SWT.DROP_DOWN);
		comboPattern.setLayoutData(gd);
		comboPattern.setFocus();

		// Each entry is added in saved order and also set as the text, so after the loop the combo
		// shows the newest entry. For example, history [a, b, c] shows c until a stored selection
		// below replaces it.
		for (String string : patterns) {
			comboPattern.add(string);
			comboPattern.setText(string);
		}

		label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData());			
		label.setText("X pattern (optional):");

		comboXpattern = new Combo(container, SWT.DROP_DOWN);
		gd = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
		gd.widthHint = 400;
		comboXpattern.setLayoutData(gd);
		
		for (String string : xpatterns) {
			comboXpattern.add(string);
			comboXpattern.setText(string);
		}
		
		label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData());			
		label.setText("Date time format:");
		
		comboDtf = new Combo(container, SWT.DROP_DOWN);
		gd = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
		gd.widthHint = 400;
		comboDtf.setLayoutData(gd);

		for (String string : dtfs) {
			comboDtf.add(string);
			comboDtf.setText(string);
		}
		
		label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData());			
		label.setText("File name:");
		
		String fileName = settings.get("ParserInputDialog.file");
		textFile = new Text(container, SWT.BORDER);
		textFile.setText(fileName != null ? fileName : "");
		// The path can only change through the Select file button, so nothing typed by hand ends
		// up in the field.
		textFile.setEditable(false);
		gd = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
		gd.widthHint = 400;
		textFile.setLayoutData(gd);
		
		
		// getInt throws NumberFormatException when the key was never stored, and the catch ignores
		// it. A stored -1 (blank text last time) or an out-of-range index leaves the text set by
		// the loop, because Combo.select ignores indices outside the list.
		try { comboPattern.select(settings.getInt("ParserInputDialog.pattern")); } catch (Exception e) {}
		try { comboXpattern.select(settings.getInt("ParserInputDialog.xpattern")); } catch (Exception e) {}
		try { comboDtf.select(settings.getInt("ParserInputDialog.dtf")); } catch (Exception e) {}

		
		return container;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Custom id 256 is neither OK nor Cancel, so the base dialog's button handling leaves the
		// dialog open and only this listener acts.
		Button button = createButton(parent, 256, "Select file", false);
		button.setImage(ImageHolder.getInstance().getImage("/icons/saveas_edit.gif"));
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(getShell());
				dialog.setText("Log file name");
				dialog.setFilterExtensions(new String[] {"*.log", "*.*"});
				dialog.setFilterNames(new String[] { "log files (*.log)", "All files (*.*)" });
				String path = dialog.open();
				// Cancelling the file chooser keeps the previous path.
				if (path != null) textFile.setText(path); 
			}
		});
		
		// Made the shell's default button, so it is the button that responds to the default
		// action.
		button = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		button.setText("Parse");
		button.setImage(ImageHolder.getInstance().getImage("icons/run_exc.gif"));
		button.setFocus();
		
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Parser input");
		// On first use getInt throws NumberFormatException for the missing keys, so both calls are
		// skipped.
		try {
			newShell.setSize(settings.getInt("ParserInputDialog.x"), settings.getInt("ParserInputDialog.y"));
			newShell.setLocation(settings.getInt("ParserInputDialog.lx"), settings.getInt("ParserInputDialog.ly"));
		} catch (NumberFormatException e) { }	}
		

	@Override
	protected void okPressed() {
		// The setters run before the check below. Any non-blank pattern, x pattern or format typed
		// here joins its history even when the error message keeps the dialog open.
		setPattern(comboPattern.getText());
		setXpattern(comboXpattern.getText());
		setDtf(comboDtf.getText());
		setFile(textFile.getText());
		// Only the main pattern and the file are required; the x pattern and the format may be
		// blank. Window size and location are saved only on this path.
		if (StringUtils.hasText(pattern) && StringUtils.hasText(file)) {
			Point size = getShell().getSize();
			Point location = getShell().getLocation();

			settings.put("ParserInputDialog.x", size.x);
			settings.put("ParserInputDialog.y", size.y);
			settings.put("ParserInputDialog.lx", location.x);
			settings.put("ParserInputDialog.ly", location.y);
			
			super.okPressed();
		} else {
			MessageDialog.openError(getShell(), "Missing input", "Please select file and specify pattern");
		} 
	}
	
	public String getPattern() {
		return pattern;
	}

	/**
	 * Stores the value and, if it is non-blank and not yet in the history, appends it and rewrites
	 * the whole saved array, then saves its index. For example, history [a, b] and input c gives
	 * [a, b, c] and index 2, while blank input saves -1. Repeats are never added twice, so indexOf
	 * finds the existing copy.
	 */
	public void setPattern(String pattern) {
		this.pattern = pattern;
		if (StringUtils.hasText(pattern) && !patterns.contains(pattern)) {
			patterns.add(pattern);
			settings.put("ParserInputDialog.patterns", Iterables.toArray(patterns, String.class));
		}
		settings.put("ParserInputDialog.pattern", patterns.indexOf(pattern));
	}

	public String getXpattern() {
		return xpattern;
	}

	/**
	 * Follows the same history-and-index scheme as setPattern, using the exception pattern keys.
	 */
	public void setXpattern(String xpattern) {
		this.xpattern = xpattern;
		if (StringUtils.hasText(xpattern) && !xpatterns.contains(xpattern)) {
			xpatterns.add(xpattern);
			settings.put("ParserInputDialog.xpatterns", Iterables.toArray(xpatterns, String.class));
		}
		settings.put("ParserInputDialog.xpattern", xpatterns.indexOf(xpattern));

	}

	public String getDtf() {
		// A blank format becomes null here, whereas the other getters return the text exactly as
		// entered.
		return StringUtils.hasText(dtf) ? dtf : null;
	}

	/**
	 * Follows the same history-and-index scheme as setPattern, using the date-time format keys.
	 */
	public void setDtf(String dtf) {
		this.dtf = dtf;
		if (StringUtils.hasText(dtf) && !dtfs.contains(dtf)) {
			dtfs.add(dtf);
			settings.put("ParserInputDialog.dtfs", Iterables.toArray(dtfs, String.class));
		}
		settings.put("ParserInputDialog.dtf", dtfs.indexOf(dtf));
	}

	public String getFile() {
		return file;
	}

	/**
	 * A blank path is not saved, so the last chosen file stays in the settings.
	 */
	public void setFile(String file) {
		this.file = file;
		if (StringUtils.hasText(file)) {
			settings.put("ParserInputDialog.file", file);
		}
	}
}
