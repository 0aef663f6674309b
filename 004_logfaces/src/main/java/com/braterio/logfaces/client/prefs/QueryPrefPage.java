/*
 * Preference page that edits one integer, the maximum number of query results to display, kept in
 * the configuration-scope preference node of the client plugin. The constructor registers a
 * default before attaching the store, so the field editor loads that default when nothing has been
 * saved. On OK the page calls save() on the store and then lets the superclass finish.
 */
package com.braterio.logfaces.client.prefs;

import java.io.IOException;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class QueryPrefPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{

    private ScopedPreferenceStore preferences = new ScopedPreferenceStore(new ConfigurationScope(), "com.braterio.logfaces.client.plugin");
    public static final String LFS_QUERY_MAX = "lfs_query_max";

    public QueryPrefPage()
    {
        super(FieldEditorPreferencePage.GRID);
        // The default is given as the string "5000"; IntegerFieldEditor parses it when it loads,
        // so the text must stay a valid integer.
        preferences.setDefault(LFS_QUERY_MAX, "5000");
        setPreferenceStore(preferences);
    }

    public void init(IWorkbench workbench)
    {
    }

    protected void createFieldEditors()
    {
        Label info = new Label(getFieldEditorParent(), SWT.NONE);
        info.setText("Maximum size of queries to display.\nSome queries can produce very large result sets.\nThis value sets the limitation for display only.\nWhen queries are saved to file, this value will have no affect.");
        // Fills the row horizontally and spans 3 columns and 4 rows, so the explanation sits above
        // the number field.
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, false, 3, 4);
        info.setLayoutData(data);

        // The label is empty, so only the text box shows below the explanation.
        IntegerFieldEditor editor = new IntegerFieldEditor(LFS_QUERY_MAX, "", getFieldEditorParent());
        editor.getTextControl(getFieldEditorParent());
        addField(editor);
    }

    @Override
    public boolean performOk()
    {
        try
        {
            preferences.save();
        } catch (IOException e)
        {
            // A failed save is only printed; the page still returns the superclass result and the
            // dialog closes normally.
            e.printStackTrace();
        }
        return super.performOk();
    }
}
