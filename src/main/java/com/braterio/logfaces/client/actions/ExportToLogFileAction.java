/*
 * Exports the rows shown in a log view to a formatted log, XML or CSV file, or to a temporary file
 * opened in a text editor. The constructor fixes the format, the label and a default path in the
 * workspace temp directory. run checks that the view has rows and, if promptFile is set, asks for
 * a file. It then passes the view, path, format and editor flag to Utils.saveToLogFile.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.WorkspaceHolder;
import com.braterio.logfaces.client.editors.LogView;
import com.braterio.logfaces.client.types.FileFormat;
import org.springframework.util.StringUtils;
import com.braterio.logfaces.client.utils.Utils;

import java.io.File;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;

public class ExportToLogFileAction extends Action {
	private LogView view;
	private FileFormat format;
	private String name;
	private boolean editor;
	private boolean promptFile;
	/**
	 * Starts as the temp-directory default; when promptFile is set, each run overwrites it with
	 * the file chosen in the dialog.
	 */
	private String path;


	public ExportToLogFileAction(LogView view, String name, FileFormat format) {
		// The short form always prompts for a file and never targets the editor.
		this(view, name, format, true, false);
	}


	/**
	 * Constructor
	 * 
	 * @param view
	 * @param name
	 * @param format
	 * @param promptFile
	 * @param editor
	 */
	public ExportToLogFileAction(LogView view, String name, FileFormat format, boolean promptFile, boolean editor) {
		this.view = view;
		this.format = format;
		this.name = name;
		this.promptFile = promptFile;
		this.editor = editor;
		// Only pattern gives different labels for editor and file export; formats outside these
		// three cases get no label or icon.
		switch (format) {
			case pattern:
				if (editor) {
					this.setText("Text editor");
					setImageDescriptor(MainPlugin.getImageDescriptor("icons/eclipse3_edit.gif"));
				} else {
					this.setText("Formatted log file");
					setImageDescriptor(MainPlugin.getImageDescriptor("/icons/saveas_edit.gif"));
				}
				break;
			case xml:
				this.setText("XML file");
				setImageDescriptor(MainPlugin.getImageDescriptor("/icons/saveas_edit.gif"));
				break;
			case csv:
				this.setText("CSV file");
				setImageDescriptor(MainPlugin.getImageDescriptor("/icons/saveas_edit.gif"));
				break;
			default:
				break;
		}
		// Spaces in the name become underscores, so the name My query gives the temp directory
		// plus My_query.log. This .log name is used for every format when no prompt is shown.
		path = String.format("%s%s%s.log", WorkspaceHolder.getInstance().getTempDirectoryName(), File.separator, StringUtils.replace(name, " ", "_"));
		setId(this.getClass().getName());
	}


	@Override
	public void run() {
		// If the view has no rows, nothing is written and no file dialog opens.
		if (view.getModel().getViewData().size() == 0) {
			MessageDialog.openWarning(Application.getShell(), "Nothing to save", "There is nothing to save to file");
			return;
		}
		FileDialog dialog = new FileDialog(Application.getShell(), SWT.SAVE);
		dialog.setText("Specify the file name");
		switch (format) {
			case pattern:
				dialog.setFilterExtensions(new String[]{"*.log", "*.*"});
				dialog.setFilterNames(new String[]{"log files (*.log)", "All files (*.*)"});
				dialog.setFileName(name + ".log");
				break;
			case xml:
				dialog.setFilterExtensions(new String[]{"*.xml", "*.*"});
				dialog.setFilterNames(new String[]{"xml files (*.xml)", "All files (*.*)"});
				dialog.setFileName(name + ".xml");
				break;
			case csv:
				dialog.setFilterExtensions(new String[]{"*.csv", "*.*"});
				dialog.setFilterNames(new String[]{"csv files (*.csv)", "All files (*.*)"});
				dialog.setFileName(name + ".csv");
				break;
			default:
				break;
		}
		// Without promptFile the dialog is set up but never opened, and the default temp path is
		// used as is.
		if (promptFile) {
			dialog.setFilterPath(System.getProperty("user.home"));
			path = dialog.open();
			if (path == null)
				return;
			// Only the extension that matches the format is added: for csv, out becomes out.csv
			// and out.log becomes out.log.csv.
			if (!path.endsWith(".log") && format == FileFormat.pattern) {
				path = path + ".log";
			}
			if (!path.endsWith(".xml") && format == FileFormat.xml) {
				path = path + ".xml";
			}
			if (!path.endsWith(".csv") && format == FileFormat.csv) {
				path = path + ".csv";
			}
		}
		Utils.saveToLogFile(view, path, format, editor);
	}
}
