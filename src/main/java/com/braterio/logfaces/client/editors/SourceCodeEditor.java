/*
 * Shows a source file read-only in a styled text widget, scrolled to a requested line, and
 * searches its text. init stores the input and creates the line styler. createPartControl builds
 * the widget, loads the file through reload and showText, and subscribes to theme changes, which
 * dispose removes. The input's line number sets both where the view scrolls on load and where the
 * caret lands on focus. findNext and findPrev start from the caret and leave the match selected,
 * so repeated calls step through the matches.
 */
package com.braterio.logfaces.client.editors;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.Fontable;
import com.braterio.logfaces.client.model.SearchOptions;
import com.braterio.logfaces.client.text.JavaLineStyler;
import org.springframework.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;

public class SourceCodeEditor
	extends EditorPart
	implements Fontable, IPropertyChangeListener, Searchable  {
	
	public 	static final String	ID = "com.braterio.logfaces.client.editors.SourceCodeEditor";
	
	private SourceCodeEdiorInput	input;
	private StyledText 				text;
	private String					FONTID = "lfs.font.sources";
	private JavaLineStyler 			lineStyler;
	
	@Override
	public void init(IEditorSite site, IEditorInput inp) throws PartInitException {
		// The cast requires a SourceCodeEdiorInput; any other input type fails here with
		// ClassCastException.
		this.input = (SourceCodeEdiorInput) inp;
		this.setSite(site);
		this.setInput(inp);
		this.setPartName(inp.getName());
		this.lineStyler = new JavaLineStyler();
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public void setFocus() {
		text.setCaretOffset(text.getOffsetAtLine(Math.max(0, Math.min(input.getLineNumber()-1, text.getLineCount()-1))));
		text.setFocus();
	}

	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new FillLayout());
		text = new StyledText(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		
		GridData spec = new GridData();
	    spec.horizontalAlignment = GridData.FILL;
	    spec.grabExcessHorizontalSpace = true;
	    spec.verticalAlignment = GridData.FILL;
	    spec.grabExcessVerticalSpace = true;
	    text.setLayoutData(spec);
	    text.addLineStyleListener(lineStyler);
	    // Read-only, in line with isDirty always returning false and the save methods doing
	    // nothing.
	    text.setEditable(false);
	    text.setFont(Application.getFontRegistry().get(FONTID));
	    Color bg = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
	    text.setBackground(bg);
		this.reload(input);
		
		// Paired with the removal in dispose, so font changes reach this editor only while it is
		// open.
		PlatformUI.getWorkbench().getThemeManager().addPropertyChangeListener(this);
	}
	
	
	public void reload(IEditorInput inp) {
		this.input = (SourceCodeEdiorInput) inp;
		showText(input.getPath().toFile());
	}
	
	
	@Override
	public void dispose() {
		PlatformUI.getWorkbench().getThemeManager().removePropertyChangeListener(this);
	}
	
	
	/**
	 * A missing file or a read error shows an error dialog and returns before the widget is
	 * touched, so any earlier text stays.
	 */
	private void showText(File file) {
		if (!file.exists()) {
			MessageDialog.openError(getSite().getShell(), "Failed", 
					String.format("File not found: %s", file.getName()));
			return;
		}
		String textString = "";
		try {
			FileInputStream stream = new FileInputStream(file.getPath());
			try {
				// No charset is given, so the bytes are decoded with the platform default.
				Reader in = new BufferedReader(new InputStreamReader(stream));
				
				char[] readBuffer = new char[2048];
				// The byte length serves only as the starting capacity; the loop reads 2048-char
				// chunks until read returns -1.
				StringBuffer buffer = new StringBuffer((int) file.length());
				int n;
				while ((n = in.read(readBuffer)) > 0) {
					buffer.append(readBuffer, 0, n);
				}
				
				textString = buffer.toString();
				stream.close();
			} catch (IOException e) {
				MessageDialog.openError(getSite().getShell(), "Failed", 
						String.format("%s\n%s",e.getMessage(), file.getName()));
				return;
			} finally {
				try { stream.close(); } catch (IOException ignored) { }
			}
		} catch (FileNotFoundException e) {
			MessageDialog.openError(getSite().getShell(), "Failed", 
					String.format("%s\n%s",e.getMessage(), file.getName()));
			return;
		}
		
		text.setData("currentLine", input.getLineNumber());
		this.text.setText(textString);
		this.text.setTopIndex(Math.max(0,input.getLineNumber()-10));
		lineStyler.parseBlockComments(textString);
	}
	
	/*-------------------------------------------------*/
	/*                     from Fontable                    */
	/*-------------------------------------------------*/

	@Override
	public String getFontID() {
		return FONTID;
	}
	
	/*-------------------------------------------------*/
	/*                     from IPropertyChangeListener                    */
	/*-------------------------------------------------*/

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Only a change to this editor's own font ID triggers a new lookup in the registry.
		if (FONTID.equals(event.getProperty()))
			text.setFont(Application.getFontRegistry().get(FONTID));
	}

	@Override
	public boolean findNext(SearchOptions options) {
		String what = options.getSearchText();
		if (!StringUtils.hasText(what)) return false;
		String content = text.getText();
		// setSelection leaves the caret at the end of a match, so the next search starts just past
		// it: a 3-char match at offset 10 puts the caret at 13.
		int start = text.getCaretOffset();
		int from = content.indexOf(what, start);
		if (from < 0) return false;
		int line = text.getLineAtOffset(from);
		text.setSelection(from, from + what.length());
		this.text.setTopIndex(Math.max(0, line-5));
		return true;
	}

	@Override
	public boolean findPrev(SearchOptions options) {
		String what = options.getSearchText();
		if (!StringUtils.hasText(what)) return false;
		String content = text.getText();
		// Steps back over the current selection so that lastIndexOf skips the match already
		// selected. With "foo" selected at 10..13, the caret is at 13 and the count is 3, so start
		// is 9 and the next hit must begin at or before 9.
		int start = text.getCaretOffset() - text.getSelectionCount() - 1;
		int from = content.lastIndexOf(what, start);
		if (from < 0) return false;
		int line = text.getLineAtOffset(from);
		text.setSelection(from, from + what.length());
		this.text.setTopIndex(Math.max(0,line-5));
		return true;

	}

	/**
	 * Only next and previous search are supported here: mark, filter and annotate report false,
	 * and unmark and unfilter do nothing.
	 */
	@Override
	public boolean findAndMark(SearchOptions options) {
		return false;
	}

	@Override
	public void unmark() {
		
	}

	@Override
	public boolean findAndFilter(SearchOptions options) {
		return false;
	}

	@Override
	public void unfilter() {
		
	}

	@Override
	public boolean canFindAnnotate() {
		return false;
	}

	@Override
	public boolean isMarked() {
		return false;
	}

	@Override
	public boolean isFiltered() {
		return false;
	}

	
	
	/**
	 * Only stored and returned; nothing in this class reads it.
	 */
	private boolean searchActive;
	@Override
	public boolean isActive() {
		return searchActive;
	}

	@Override
	public void setActive(boolean active) {
		this.searchActive = active;
		
	}
	
}
