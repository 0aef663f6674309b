/*
 * Preference page for the foreground and background colors of the five log levels, DEBUG through
 * FATAL, kept in the configuration-scope node of the client plugin. Each level has a pair of
 * public keys, and a ColorFieldEditor binds each key to a color chooser. Only the no-argument
 * constructor creates the store and attaches it to the page. On OK the store is saved and then the
 * superclass finishes. No defaults are registered here.
 */
package com.braterio.logfaces.client.prefs;

import java.io.IOException;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class ViewPrefPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{
    /**
     * Preference keys, one background/foreground pair per level; they are public so other code can
     * read the same values from the store.
     */
    public static final String DEBUG_BG = "debug_bg";
    public static final String DEBUG_FG = "debug_fg";

    public static final String INFO_BG = "info_bg";
    public static final String INFO_FG = "info_fg";

    public static final String WARN_BG = "warn_bg";
    public static final String WARN_FG = "warn_fg";

    public static final String ERR_BG = "err_bg";
    public static final String ERR_FG = "err_fg";

    public static final String FATAL_BG = "fatal_bg";
    public static final String FATAL_FG = "fatal_fg";

    /**
     * Assigned only in the no-argument constructor; the other three constructors leave it null and
     * attach no store.
     */
    private ScopedPreferenceStore preferences;

    public ViewPrefPage()
    {
        super(FieldEditorPreferencePage.GRID);
        preferences = new ScopedPreferenceStore(new ConfigurationScope(), "com.braterio.logfaces.client.plugin");
        setPreferenceStore(preferences);
    }

    /**
     * Passes only the layout style to the superclass; no preference store is created or attached.
     */
    public ViewPrefPage(int style)
    {
        super(style);
    }

    public ViewPrefPage(String title, int style)
    {
        super(title, style);
    }

    public ViewPrefPage(String title, ImageDescriptor image, int style)
    {
        super(title, image, style);
    }

    @Override
    protected void createFieldEditors()
    {
        // Each editor creates its label and color button on the parent as soon as it is built, so
        // the on-screen order follows these constructor calls.
        ColorFieldEditor debugBg = new ColorFieldEditor(DEBUG_BG, "DEBUG background color :", getFieldEditorParent());
        ColorFieldEditor debugFg = new ColorFieldEditor(DEBUG_FG, "DEBUG foreground color :", getFieldEditorParent());

        ColorFieldEditor infoBg = new ColorFieldEditor(INFO_BG, "INFO background color :", getFieldEditorParent());
        ColorFieldEditor infoFg = new ColorFieldEditor(INFO_FG, "INFO foreground color :", getFieldEditorParent());

        ColorFieldEditor warnBg = new ColorFieldEditor(WARN_BG, "WARN background color :", getFieldEditorParent());
        ColorFieldEditor warnFg = new ColorFieldEditor(WARN_FG, "WARN foreground color :", getFieldEditorParent());

        ColorFieldEditor errBg = new ColorFieldEditor(ERR_BG, "ERROR background color :", getFieldEditorParent());
        ColorFieldEditor errFg = new ColorFieldEditor(ERR_FG, "ERROR foreground color :", getFieldEditorParent());

        ColorFieldEditor fatalBg = new ColorFieldEditor(FATAL_BG, "FATAL background color :", getFieldEditorParent());
        ColorFieldEditor fatalFg = new ColorFieldEditor(FATAL_FG, "FATAL foreground color :", getFieldEditorParent());

        // Registering the editors lets the superclass load each key from the store and write it
        // back on OK; the order of these calls does not change the layout.
        addField(debugBg);
        addField(debugFg);

        addField(infoBg);
        addField(infoFg);

        addField(warnBg);
        addField(warnFg);

        addField(errBg);
        addField(errFg);

        addField(fatalBg);
        addField(fatalFg);
    }

    public void init(IWorkbench workbench)
    {

    }

    @Override
    public boolean performOk()
    {
        try
        {
            preferences.save();
        } catch (IOException e)
        {
            // An IOException is only printed, and OK still goes on to the superclass.
            e.printStackTrace();
        }
        return super.performOk();
    }
}
