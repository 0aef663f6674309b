/*
 * Preference page for the background and foreground colors of each log level: DEBUG, INFO, WARN,
 * ERROR and FATAL. The no-argument constructor binds the page to a configuration-scope store for
 * the plugin. createFieldEditors builds one color editor per key declared here and registers it
 * with the page. performOk writes the store to disk and then lets the base class finish.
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
     * These are the keys under which the color editors keep their values, with one background key
     * and one foreground key per level.
     */
    public static final String DEBUG_BG   = "debug_bg";
    public static final String DEBUG_FG   = "debug_fg";
    public static final String INFO_BG    = "info_bg";
    public static final String INFO_FG    = "info_fg";
    public static final String WARN_BG    = "warn_bg";
    public static final String WARN_FG    = "warn_fg";
    public static final String ERR_BG     = "err_bg";
    public static final String ERR_FG     = "err_fg";
    public static final String FATAL_BG   = "fatal_bg";
    public static final String FATAL_FG   = "fatal_fg";

    /**
     * This store is shared by all field editors and saved in performOk; only the no-argument
     * constructor assigns it.
     */
    private ScopedPreferenceStore preferences;
    
    public ViewPrefPage()
    {
        super( GRID );
        // Configuration scope keeps the colors for the installation rather than a single
        // workspace.
        preferences = new ScopedPreferenceStore( ConfigurationScope.INSTANCE, "com.braterio.logfaces.client.plugin" );
        // Setting the store before createFieldEditors runs makes every editor load and save
        // through it.
        this.setPreferenceStore( preferences );
    }

    public ViewPrefPage( int style )
    {
        // Unlike the no-argument constructor, these constructors create no scoped store, so the
        // preferences field stays null.
        super( style );
    }

    public ViewPrefPage( String title, int style )
    {
        super( title, style );
    }

    public ViewPrefPage( String title, ImageDescriptor image, int style )
    {
        super( title, image, style );
    }

    /**
     * Controls appear in the order the editors are created, and addField registers each editor so
     * the page loads, stores and resets it.
     */
    protected void createFieldEditors()
    {
        // background and foreground editors per level
        ColorFieldEditor debugBgEditor = new ColorFieldEditor( DEBUG_BG, "DEBUG background color :", getFieldEditorParent() );
        ColorFieldEditor debugFgEditor = new ColorFieldEditor( DEBUG_FG, "DEBUG foreground color :", getFieldEditorParent() );
        
        ColorFieldEditor infoBgEditor = new ColorFieldEditor( INFO_BG, "INFO background color :", getFieldEditorParent() );
        ColorFieldEditor infoFgEditor = new ColorFieldEditor( INFO_FG, "INFO foreground color :", getFieldEditorParent() );
        
        ColorFieldEditor warnBgEditor = new ColorFieldEditor( WARN_BG, "WARN background color :", getFieldEditorParent() );
        ColorFieldEditor warnFgEditor = new ColorFieldEditor( WARN_FG, "WARN foreground color :", getFieldEditorParent() );
        
        ColorFieldEditor errBgEditor = new ColorFieldEditor( ERR_BG, "ERROR background color :", getFieldEditorParent() );
        ColorFieldEditor errFgEditor = new ColorFieldEditor( ERR_FG, "ERROR foreground color :", getFieldEditorParent() );
        
        ColorFieldEditor fatalBgEditor = new ColorFieldEditor( FATAL_BG, "FATAL background color :", getFieldEditorParent() );
        ColorFieldEditor fatalFgEditor = new ColorFieldEditor( FATAL_FG, "FATAL foreground color :", getFieldEditorParent() );
        
        addField( debugBgEditor );
        addField( debugFgEditor );
        
        addField( infoBgEditor );
        addField( infoFgEditor );
        
        addField( warnBgEditor );
        addField( warnFgEditor );
        
        addField( errBgEditor );
        addField( errFgEditor );
        
        addField( fatalBgEditor );
        addField( fatalFgEditor );
    }

    /**
     * No workbench setup is needed because the store is already created in the constructor.
     */
    public void init( IWorkbench workbench )
    {
    }

    @Override
    public boolean performOk()
    {
        try
        {
            // An IOException here is only printed, and the method still returns the base class
            // result.
            preferences.save();
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
        return super.performOk();
    }
}
