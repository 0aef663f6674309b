/*
 * Builds a preferences page for the JIRA issue integration: an enable checkbox plus URL, user and
 * token fields that stay greyed out while the checkbox is off. The constructor puts placeholder
 * defaults in the shared configuration-scope node, and createFieldEditors builds the editors.
 * initialize sets the starting enabled state after the values load and attaches ChangeListener, so
 * toggling the checkbox updates all three fields together. performOk stores the values and reports
 * success only when the node is written to disk.
 */
package com.braterio.logfaces.client.prefs;

import com.braterio.logfaces.client.MainPlugin;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class JiraPrefsPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	private static Logger log = LogManager.getLogger(JiraPrefsPage.class);
			
	private ScopedPreferenceStore preferences = new ScopedPreferenceStore(ConfigurationScope.INSTANCE, "com.braterio.logfaces.client.plugin");

	private StringFieldEditor   urlEditor;
	private StringFieldEditor   userEditor;
	private StringFieldEditor   tokenEditor;
	private BooleanFieldEditor  enabled;
	
	public static final String JIRA_ENABLED	= "jira_enabled";
	public static final String JIRA_URL		= "jira_url";
	public static final String JIRA_USER	= "jira_user";
	public static final String JIRA_TOKEN	= "jira_token";
	
	public JiraPrefsPage() {
		super(GRID);

		preferences.setDefault(JIRA_ENABLED, false);
		// These defaults are placeholder text meant to be replaced by the user's own site, account
		// and token.
		preferences.setDefault(JIRA_URL, "https://your-site.atlassian.net/rest/api/3/issue");
		preferences.setDefault(JIRA_USER, "your-email@company.com");
		preferences.setDefault(JIRA_TOKEN, "your-jira-access-token");
        setPreferenceStore(preferences);
        setImageDescriptor(MainPlugin.getImageDescriptor("/icons/jira.png"));
	}

    @Override
	protected void initialize() {
		super.initialize();
        // Must follow super.initialize, which loads the values and installs the page as listener;
        // the checkbox's listener is then replaced by ChangeListener.
        enabled.setPropertyChangeListener(new ChangeListener());
		// Reads the checkbox after loading, so a stored true opens the page with the three fields
		// editable.
		urlEditor.setEnabled(enabled.getBooleanValue(), getFieldEditorParent());
		userEditor.setEnabled(enabled.getBooleanValue(), getFieldEditorParent());
		tokenEditor.setEnabled(enabled.getBooleanValue(), getFieldEditorParent());
	}
	
	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	protected void createFieldEditors() {
		
		Composite parent = this.getFieldEditorParent();
		Link link = new Link(parent, SWT.WRAP);
		link.setText("This integration allows direct creation of JIRA issues and attaching loggin data to them. Please refer to <a>JIRA API documentation</a> for the details.");
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1);
		gd.widthHint = 200;
		link.setLayoutData(gd);
		link.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				Program.launch("https://developer.atlassian.com/cloud/jira/platform/rest/");
			}
		});
	    
		enabled = new BooleanFieldEditor(JIRA_ENABLED, "Enable JIRA API integration", parent);
	    addField(enabled);		

		// A style of 0 is SWT.NONE; this empty label spans 3 columns as a spacer row.
		Label label = new Label(parent, 0);
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));
		
		label = new Label(parent, 0);
        label.setText("URL for creating JIRA issues:");
	    label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 2));
	    
	    urlEditor = new StringFieldEditor(JIRA_URL, "", parent);
	    addField(urlEditor);

		label = new Label(parent, 0);
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));
		
		label = new Label(parent, 0);
        label.setText("User name for authentication:");
	    label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 2));
	    
	    userEditor = new StringFieldEditor(JIRA_USER, "", parent);
	    addField(userEditor);
	    
		label = new Label(parent, 0);
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));
		
		label = new Label(parent, 0);
        label.setText("API token for authentication:");
	    label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 2));

	    tokenEditor = new StringFieldEditor(JIRA_TOKEN, "", parent);
	    addField(tokenEditor);
	}

    class ChangeListener implements IPropertyChangeListener {

		public void propertyChange(PropertyChangeEvent event) {
			// Reads the current checkbox state rather than the stored value, so the fields follow
			// an unsaved toggle straight away.
			urlEditor.setEnabled(enabled.getBooleanValue(), getFieldEditorParent());
			userEditor.setEnabled(enabled.getBooleanValue(), getFieldEditorParent());
			tokenEditor.setEnabled(enabled.getBooleanValue(), getFieldEditorParent());
		}
	}
          
	@Override
	public boolean performOk() {
        // Its result is ignored. The method returns true only when the save succeeds; on an
        // IOException it logs and returns false, which keeps the dialog open.
        super.performOk();
        try {
        	preferences.save();
			return true;
		}
		catch (IOException e) {
			log.error(e.getMessage(), e);
		}
        return false;
	}
}
