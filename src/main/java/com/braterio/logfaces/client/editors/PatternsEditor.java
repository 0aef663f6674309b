/*
 * Shows the patterns library file, whose path comes from the shared Patterns instance, in an
 * editable styled text with highlighting, and writes it back on request. init creates the line
 * styler, then createPartControl builds a button bar above the text, loads the file through
 * showText and registers for theme changes, which dispose removes again. Edits set the dirty flag,
 * which drives both the Save button and the workbench dirty marker; Save, Ctrl+S, Import and
 * Export go through save or showText and reset that flag so it matches the file. Forward and
 * backward text search come through Searchable, while marking and filtering are not supported.
 */
package com.braterio.logfaces.client.editors;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.ImageHolder;
import com.braterio.logfaces.client.dialogs.PatternsTestDialog;
import com.braterio.logfaces.client.model.SearchOptions;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.text.PatternsLineStyler;
import org.springframework.util.StringUtils;
import com.braterio.logfaces.server.receivers.Patterns;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;

/**
 * This editor shows currently loaded patterns library as text to be edited by user.
 */
public class PatternsEditor extends EditorPart implements IPropertyChangeListener, Searchable {

    public static final String ID = "com.braterio.logfaces.client.editors.PatternsEditor";

    private Composite parent;
    private Button saveButton;
    private StyledText text;
    /**
     * Key into the application font registry; propertyChange compares theme events against this
     * key to reapply the font.
     */
    private String FONT = "lfs.font.sources";
    private PatternsLineStyler lineStyler;
    private ImageHolder images = ImageHolder.getInstance();
    /**
     * True once the text differs from what was last loaded or saved; returned by isDirty and
     * mirrored on the Save button through setDirty.
     */
    private boolean dirty;
    /**
     * Only stored and handed back through setActive and isActive; no search code in this class
     * reads it.
     */
    private boolean searchActive; // are we searching in text
    /**
     * Resolved once when the editor object is built, from the Patterns file name; every load,
     * save, import and export in this editor uses this path.
     */
    private File file = new File(Patterns.getInstance().getFileName());
    private static Logger log = LogManager.getLogger(PatternsEditor.class);

    @Override
    public void doSave(IProgressMonitor monitor) {
        save();
    }

    /**
     * Save As does not ask for a location; it writes the same file as a normal save, and the
     * progress monitor is not used by either.
     */
    @Override
    public void doSaveAs() {
        save();
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    @Override
    public boolean isSaveAsAllowed() {
        return true;
    }

    @Override
    public void setFocus() {
    }

    @Override
    public void dispose() {
        if (lineStyler != null) {
            lineStyler.dispose();
        }
        // Undoes the registration made at the end of createPartControl so the theme manager stops
        // calling propertyChange on a closed editor.
        PlatformUI.getWorkbench().getThemeManager().removePropertyChangeListener(this);
    }

    @Override
    public void init(IEditorSite site, IEditorInput inp) throws PartInitException {
        setSite(site);
        setInput(inp);
        // The tab title comes from the editor input name, not from the patterns file.
        setPartName(inp.getName());

        // highlight patterns file
        lineStyler = new PatternsLineStyler();
    }

    @Override
    public void createPartControl(Composite parent) {
        this.parent = parent;

        // The bar is created before the text, so it is the first child and sits above the text in
        // the single-column grid; it also makes saveButton exist before any modify event can reach
        // setDirty.
        createButtonBar();

        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        parent.setLayout(gridLayout);

        // save a reference to the styled text component to be used later
        text = new StyledText(parent, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);

        GridData spec = new GridData();
        spec.horizontalAlignment = GridData.FILL;
        spec.grabExcessHorizontalSpace = true;
        spec.verticalAlignment = GridData.FILL;
        spec.grabExcessVerticalSpace = true;
        text.setLayoutData(spec);

        // set the line styler on the text component
        text.addLineStyleListener(lineStyler);
        text.setEditable(true);
        // Any change, including the setText done by showText, marks the editor dirty, which is why
        // every load is followed by setDirty(false).
        text.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                setDirty(true);
            }
        });

        text.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // The mask test only checks that Ctrl is down, so Ctrl+S also saves when Shift or
                // Alt are held with it.
                if ((e.stateMask & SWT.CTRL) == SWT.CTRL) {
                    if (e.keyCode == 's') {
                        save();
                    }
                }
            };
        });

        // font and background color
        text.setFont(Application.getFontRegistry().get(FONT));
        text.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
        showText();
        // showText has just fired the modify listener through setText, so the flag is cleared here
        // to present the freshly loaded file as unchanged.
        setDirty(false);

        // Registered after text exists, since propertyChange dereferences text.
        PlatformUI.getWorkbench().getThemeManager().addPropertyChangeListener(this);
    }

    private void createButtonBar() {
        Composite bar = new Composite(parent, parent.getStyle());
        GridLayout gridLayout = new GridLayout();
        // All buttons sit in one row: Save and Test in server mode, plus Import and Export
        // otherwise, giving 2 or 4 columns.
        gridLayout.numColumns = Application.isServerMode() ? 2 : 4;
        gridLayout.horizontalSpacing = 0;
        bar.setLayout(gridLayout);

        // Each button is sized about 120 by 26 pixels and stretches to fill its grid cell.
        GridData buttonGd = new GridData(SWT.FILL, SWT.FILL, true, true);
        buttonGd.heightHint = 26;
        buttonGd.widthHint = 120;
        buttonGd.verticalAlignment = 16;

        saveButton = new Button(bar, SWT.PUSH);
        saveButton.setLayoutData(buttonGd);
        saveButton.setImage(images.getButtonImage("/icons/saveas_edit.gif"));
        saveButton.setText("Save");
        // dirty is still false at this point, so Save starts disabled until the first edit.
        saveButton.setEnabled(dirty);
        saveButton.setToolTipText("Save pattern library locally");
        saveButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                save();
            }
        });

        // Import and Export talk to the server through LfsConnector and are offered only outside
        // server mode.
        if (!Application.isServerMode()) {
            Button button = new Button(bar, SWT.PUSH);
            button.setLayoutData(buttonGd);
            button.setImage(images.getButtonImage("/icons/eclipse3_import.gif"));
            button.setText("Import");
            button.setToolTipText("Import library from server and keep as a local copy");
            button.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    download();
                }
            });

            button = new Button(bar, SWT.PUSH);
            button.setLayoutData(buttonGd);
            button.setImage(images.getButtonImage("/icons/eclipse3_export.gif"));
            button.setText("Export");
            button.setToolTipText("Export these patterns to server for sharing");
            button.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    upload();
                }
            });
        }

        Button button = new Button(bar, SWT.PUSH);
        button.setLayoutData(buttonGd);
        button.setImage(images.getButtonImage("icons/level_debug3.gif"));
        button.setText("Test");
        button.setToolTipText("Run regular expression tests");
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The test dialog gets only the shell and does not read the editor text.
                PatternsTestDialog dlg = new PatternsTestDialog(getSite().getShell());
                dlg.open();
            }
        });
    }

    /**
     * Reads file into memory and displays it in editor view
     */
    private void showText() {
        // A missing file shows an error and leaves the text widget as it was, so on first open the
        // editor stays empty.
        if (!file.exists()) {
            MessageDialog.openError(this.getSite().getShell(), "Failed", String.format("File not found: %s", file.getName()));
            return;
        }

        String textString;

        try {
            FileInputStream stream = new FileInputStream(file.getPath());
            try {
                Reader in = new BufferedReader(new InputStreamReader(stream));
                char[] readBuffer = new char[2048];
                // Presized from the file length in bytes as a capacity hint; characters are then
                // copied in 2048-char chunks until read reports the end of the stream.
                StringBuffer buffer = new StringBuffer((int) file.length());
                int n;
                while ((n = in.read(readBuffer)) > 0) {
                    buffer.append(readBuffer, 0, n);
                }
                textString = buffer.toString();
                stream.close();
            } catch (IOException e) {
                MessageDialog.openError(this.getSite().getShell(), "Failed", String.format("%s\n%s", e.getMessage(), file.getName()));
                return;
            }
        } catch (FileNotFoundException e) {
            MessageDialog.openError(this.getSite().getShell(), "Failed", String.format("%s\n%s", e.getMessage(), file.getName()));
            return;
        }

        // renew our line
        text.setData("currentLine", 0);
        text.setText(textString);
        // Scrolls back to the first line after the whole content has been replaced.
        text.setTopIndex(Math.max(0, 0));
        text.setFocus();
    }

    /**
     * Keeps three things in step: the field returned by isDirty, the Save button state, and the
     * workbench, which PROP_DIRTY tells to update the tab's dirty marker and save actions.
     */
    private void setDirty(boolean dirty) {
        this.dirty = dirty;
        saveButton.setEnabled(dirty);
        firePropertyChange(PROP_DIRTY);
    }

    /**
     * Writes the whole widget text over the file, then clears dirty and calls restart on the
     * shared Patterns instance. A failure is shown in a dialog and not rethrown, which leaves
     * dirty true; upload relies on that to notice a failed save.
     */
    private void save() {
        try {
            Writer writer = new FileWriter(file);
            IOUtils.write(text.getText(), writer);
            writer.flush();
            writer.close();
            setDirty(false);
            Patterns.getInstance().restart();
        } catch (Exception e) {
            MessageDialog.openError(this.getSite().getShell(), "Failed", e.getMessage());
        }
    }

    /**
     * Download pattern library from server node and replace it locally
     */
    private void download() {
        // Cancelling the confirmation leaves both the file and the editor untouched.
        if (!MessageDialog.openQuestion(getSite().getShell(), "Please confirm", "This will import patterns library from server and store it locally. Your local copy will be replaced.")) { return; }
        try {
            LfsConnector connector = LfsConnector.getInstance();
            InputStream is = connector.getConnection().getPatternLibrary(connector.getSid());
            // The downloaded stream overwrites the local file before reloading, so a failed copy
            // skips the reload and the error is logged and shown instead.
            FileUtils.copyInputStreamToFile(is, file);
            showText();
            // Cleared after showText, whose setText marked the editor dirty.
            setDirty(false);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            MessageDialog.openError(this.getSite().getShell(), "Failed", e.getMessage());
        }
    }

    /**
     * Upload local pattern library into server node
     */
    private void upload() {
        // Cancelling the confirmation stops before anything is saved or sent.
        if (!MessageDialog.openQuestion(getSite().getShell(), "Please confirm", "This will upload local patterns library into server for sharing. Note that this will directly affect server parsing activities and "
            + "all other users depending on regular expressions patterns.")) { return; }

        try {
            // Saves first so the server receives the current editor text. save() reports its own
            // errors and does not throw, and leaves the editor dirty on failure, which stops the upload.
            save();
            if (dirty) { return; }
            LfsConnector connector = LfsConnector.getInstance();
            // The server receives the file that save has just written, read back from disk; the
            // finally block closes it whether or not the server call succeeds.
            InputStream in = new FileInputStream(file);
            try {
                connector.getConnection().savePatternLibrary(connector.getSid(), in);
            } finally {
                in.close();
            }
            setDirty(false);
            MessageDialog.openInformation(getSite().getShell(), "Done", "Pattern library is successfully uploaded to server");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            MessageDialog.openError(this.getSite().getShell(), "Failed", e.getMessage());
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Only changes to this editor's font key matter; the registry lookup uses the same key
        // string as FONT.
        if (FONT.equals(event.getProperty())) {
            text.setFont(Application.getFontRegistry().get("lfs.font.sources"));
        }
    }

    @Override
    public boolean findNext(SearchOptions options) {
        String what = options.getSearchText();
        if (!StringUtils.hasText(what)) { return false; }

        String content = text.getText();
        // Searching starts at the caret, which sits at the end of a selection made by a previous
        // find, so repeated calls move past the current match: a hit at offsets 10 to 14 leaves
        // the caret at 14 and the next search starts there.
        int start = text.getCaretOffset();

        int from = content.indexOf(what, start);
        // There is no wrap-around: reaching the end without a hit returns false and keeps the
        // current selection.
        if (from < 0) { return false; }

        int line = text.getLineAtOffset(from);
        text.setSelection(from, from + what.length());
        text.setTopIndex(Math.max(0, line - 5));
        return true;
    }

    @Override
    public boolean findPrev(SearchOptions options) {
        String what = options.getSearchText();
        if (!StringUtils.hasText(what)) { return false; }

        String content = text.getText();
        // Backs up over the current selection and one more character so the same match is not
        // found again: caret 14 with 4 selected chars gives 9, and lastIndexOf then finds only
        // matches starting at 9 or earlier. With the caret at 0 and no selection the start is -1,
        // which finds nothing.
        int start = text.getCaretOffset() - text.getSelectionCount() - 1;

        int from = content.lastIndexOf(what, start);
        if (from < 0) { return false; }

        int line = text.getLineAtOffset(from);
        text.setSelection(from, from + what.length());
        text.setTopIndex(Math.max(0, line - 5));
        return true;
    }

    @Override
    public boolean findAndMark(SearchOptions options) {
        // Marking, filtering and annotation are not offered in this text editor; these methods
        // report no result and do nothing.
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

    @Override
    public boolean isActive() {
        return searchActive;
    }

    @Override
    public void setActive(boolean active) {
        this.searchActive = active;
    }

}
