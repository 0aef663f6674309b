/*
 * Edits a preference that holds a list of strings kept as one semicolon-joined value. createList
 * joins the items for saving and parseString splits a saved value back into items, while
 * getNewInputObject asks the user for each entry to add.
 */
package com.braterio.logfaces.client.prefs;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.preference.ListEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;

public class StringListEditor extends ListEditor
{
    private String prompt;

    
    public StringListEditor( String name, String label, String prompt, Composite parent )
    {
        this.prompt = prompt;
        // The prompt is stored before the control is built so later dialogs can use it; init sets
        // the key and label that createControl then lays out.
        init( name, label );
        createControl( parent );
    }
        

    protected String createList( String[] items )
    {
        StringBuffer list = new StringBuffer( "" );
        for ( int i = 0; i < items.length; ++i )
        {
            list.append( items[i] );
            // The separator goes only between items, so ["a","b"] becomes "a;b" and an empty array
            // gives an empty string.
            if ( i < (items.length-1) )
            {
                list.append( ";" );
            }
        }
        return list.toString();
    }

    
    protected String getNewInputObject()
    {
        InputDialog input = new InputDialog( getShell(), "New value", prompt, null, null );
        if ( input.open() == Window.OK )
        {
            return input.getValue();
        }
        else 
        {
            // Null means the dialog was cancelled and no value was entered.
            return null;
        }
    }
    

    protected String[] parseString( String stringList )
    {
        // Newlines and carriage returns also split entries, and empty tokens are dropped, so
        // "a;;b" yields just two items.
        StringTokenizer st = new StringTokenizer( stringList, ";\n\r" );
        ArrayList<String> v = new ArrayList<String>(); 
        while( st.hasMoreElements() )
        {
            v.add( st.nextElement().toString() );
        }
        return v.toArray( new String[v.size()] );
    }
}
