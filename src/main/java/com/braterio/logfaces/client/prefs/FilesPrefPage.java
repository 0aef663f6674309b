/*
 * Builds a preferences page for the log-file pattern layout and for an external text editor: its
 * executable, its command-line parameters and whether source code always opens in it. Values live
 * in the same configuration-scope node that the other pages in this package use. The constructor
 * registers defaults, createFieldEditors binds editors to the keys, and performOk stores the
 * values and then writes the node to disk.
 */
package com.braterio.logfaces.client.prefs;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.MainPlugin;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.Util;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class FilesPrefPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public static final String ID = "com.braterio.logfaces.client.prefs.files";
	/**
	 * log pattern layout
	 */
	public static final String LFS_PATTERN_LAYOUT = "lfs_pattern_layout";
	/**
	 * text file editor
	 */
	public static final String LFS_TEXT_EDITOR = "lfs_text_editor";
	public static final String LFS_EDITOR_PARAMS = "lfs_editor_params";
	public static final String LFS_EDITOR_SRC = "lfs_editor_src";
	
	public static final String LOG4J_URL = "http://logging.apache.org/log4j/1.2/apidocs/org/apache/log4j/PatternLayout.html";
	
	/**
	 * Field initializers run before the constructor body, so the store already exists when the
	 * defaults are registered.
	 */
	private ScopedPreferenceStore preferences = new ScopedPreferenceStore(ConfigurationScope.INSTANCE, "com.braterio.logfaces.client.plugin");
	
	public FilesPrefPage() {
		super(GRID);
		// A log4j pattern: the level left-justified to 5 characters, the date in the given format,
		// the last part of the class name padded to 20 characters, then the message and a line
		// break.
		preferences.setDefault(LFS_PATTERN_LAYOUT, "[%-5p] %d{dd MMM yyyy HH:mm:ss} %-20C{1} - %m%n");
		// On Mac the default editor is /usr/bin/open; elsewhere it is empty, so the user has to
		// pick an executable.
		preferences.setDefault(LFS_TEXT_EDITOR, Util.isMac() ? "/usr/bin/open" : "");
		preferences.setDefault(LFS_EDITOR_PARAMS, "${file}");
		preferences.setDefault(LFS_EDITOR_SRC, false);
		setPreferenceStore(preferences);
	}

	@Override
	public void init(IWorkbench workbench) {
		setImageDescriptor(MainPlugin.getImageDescriptor("icons/eclipse3_edit.gif"));
	}
	
	@Override
	protected void createFieldEditors() {
		// The width hint lets the wrapping link wrap within the page instead of widening it;
		// clicking the anchor opens LOG4J_URL with the system's default program.
		Link link = new Link(this.getFieldEditorParent(), SWT.WRAP);
		link.setText("This layout pattern will be used for generating log files. " + 
				     "More detailed information on the format can be found in <a>log4j documentation</a>");
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1);
		gd.widthHint = 200;
		link.setLayoutData(gd);
		link.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				Program.launch(LOG4J_URL);
			}
		});

	    // The key literals here and below equal the values of LFS_PATTERN_LAYOUT, LFS_TEXT_EDITOR,
	    // LFS_EDITOR_PARAMS and LFS_EDITOR_SRC, so changing a constant requires changing the
	    // matching literal too.
	    StringFieldEditor editor = new StringFieldEditor("lfs_pattern_layout", "", this.getFieldEditorParent());
	    editor.getTextControl(this.getFieldEditorParent());
	    addField(editor);
	    
	    Label label = new Label(this.getFieldEditorParent(), SWT.NONE);
	    label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 2));
	    
	    label = new Label(this.getFieldEditorParent(), SWT.NONE);
        label.setText("This external text editor will be used for displaying text:");
	    label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 2));

	    // A FileFieldEditor subtype bound to the editor executable key, with an empty label
	    // because the label above carries the text.
	    FileFieldEditor fileEditor = new SimpleFileFieldEditor("lfs_text_editor", "", this.getFieldEditorParent());
	    addField(fileEditor);
	    
        label = new Label(this.getFieldEditorParent(), SWT.NONE);
	    label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 2));
        
	    label = new Label(this.getFieldEditorParent(), SWT.NONE);
        label.setText("External editor command line parameters:");
	    label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 2));
        
	    editor = new StringFieldEditor("lfs_editor_params", "", this.getFieldEditorParent());
	    editor.getTextControl(this.getFieldEditorParent());
	    addField(editor);
			    
	    label = new Label(this.getFieldEditorParent(), SWT.WRAP);
	    // The hint names ${file} and ${line}; the default parameters set in the constructor use
	    // only ${file}.
	    label.setText("Command line parameters will be appended when external editor launched. Use ${file} and ${line} placeholders to indicate file to open and text line to focus on.");
	    gd = new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1);
	    gd.widthHint = 200;
	    label.setLayoutData(gd);

	    BooleanFieldEditor sources = new BooleanFieldEditor("lfs_editor_src", "Always use external editor to display source code", this.getFieldEditorParent());
	    addField(sources);
	}
	
	@Override
	public boolean performOk() {
        // The result from storing the field values is what the method returns, whether or not the
        // save below succeeds.
        boolean result = super.performOk();
        try {
			preferences.save();
		} catch (Exception e) {
			// A save failure is shown in an error dialog, but the method still returns the earlier
			// result, so the page can close with the values stored but not written to disk.
			MessageDialog.openError(Application.getShell(), "FilesPrefPage saving failed", e.getMessage());
		}
		return result;
	}
}
