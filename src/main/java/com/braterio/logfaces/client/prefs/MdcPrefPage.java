/*
 * Shows the MDC name mapping as a preference page, using keys mdc0, mdc1 and so on in the plugin's
 * configuration-scope store. The layout is chosen once, from the server_mode preference read in
 * the constructor. Outside server mode, ten read-only fields show names from MdcMap, and a link
 * fetches the mapping again through the LfsConnector connection and rewrites both the store and
 * the fields. In server mode the fields are editable, and performOk saves them and then asks the
 * connection for the mapping. The fields list is filled only in the non-server branch, and the
 * sync handler walks that list.
 */
package com.braterio.logfaces.client.prefs;

import com.google.common.collect.Lists;
import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.actions.ShowAdminConsoleAction;
import com.braterio.logfaces.client.net.LfsConnector;
import com.braterio.logfaces.client.utils.Utils;
import com.braterio.logfaces.server.conf.MdcMap;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class MdcPrefPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	private static Logger log = LogManager.getLogger(MdcPrefPage.class);
	public static final String PREFIX = "mdc";
	
	private ScopedPreferenceStore preferences;
	/**
	 * Read once per page instance, so a later change to server_mode does not switch the layout of
	 * a page that is already built.
	 */
	private boolean serverMode;
	/**
	 * Holds the ten read-only editors in index order, so entry i matches key mdc i and
	 * MdcMap.getName(i) in the sync handler; it stays empty in server mode.
	 */
	private List<StringFieldEditor> fields = Lists.newArrayList();

	public MdcPrefPage() {
		super(FieldEditorPreferencePage.GRID);
		preferences = new ScopedPreferenceStore(ConfigurationScope.INSTANCE, "com.braterio.logfaces.client.plugin");
		setPreferenceStore(preferences);
		serverMode = preferences.getBoolean("server_mode");
	}

	public void init(IWorkbench workbench) {
		noDefaultAndApplyButton();
		setImageDescriptor( MainPlugin.getImageDescriptor("icons/prop_ps.gif") );
	}

	protected void createFieldEditors() {

		if ( !serverMode) {
			Link link = new Link( getFieldEditorParent(), SWT.WRAP);
			link.setText("Those are MDC names currently mapped between applications and logFaces server. Note that these "
					+ "values are initialized only during connection. If mapping was modified after you connected "
					+ "<a>click to synchronize</a>.");
			GridData gd = new GridData(GridData.FILL, SWT.TOP, true, false, 3, 1);
			gd.widthHint = 200;
			link.setLayoutData(gd);
			link.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					try {
						// The fetched mapping replaces MdcMap first, so the getName calls below
						// read the new names; any exception while fetching, writing or saving ends
						// in the Failed popup.
						MdcMap.setMap(LfsConnector.getInstance().getConnection().getMdcMapping()); 
						for (int i = 0; i < fields.size(); i++) {
							String value = MdcMap.getName(i);
							// The store value and the text control are written separately: the
							// store so the name is saved, the text so the open page shows it at
							// once; a missing name becomes an empty string, e.g. with only mdc0
							// mapped, mdc1 to mdc9 are blanked.
							preferences.putValue(String.format("%s%d", MdcPrefPage.PREFIX, i), 
									value != null ? value : "");
							StringFieldEditor field = fields.get(i);
							field.getTextControl(getFieldEditorParent())
									.setText( value != null ? value : "" );
						}
						preferences.save();
						Utils.displayPopup("Done", "You should be seeing the updated values now", false);
					}
					catch (Exception e) {
						Utils.displayPopup("Failed", "Unable to synchronize MDC mapping", true);
					}
				}
			});
			// Empty label spanning three columns and four rows, used as spacing between the link
			// and the fields.
			Label label = new Label(getFieldEditorParent(), SWT.NULL);
			label.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 3, 4));
			for (int i = 0; i < 10; i++) {
				String value = MdcMap.getName(i);
				// The value goes into the store before the field exists, so when the page later
				// loads its field editors from the store each shows the current MdcMap name rather
				// than an older saved one.
				preferences.putValue(String.format("%s%d", MdcPrefPage.PREFIX, i), value != null ? value : "");
				StringFieldEditor field = new StringFieldEditor(String.format("%s%d", MdcPrefPage.PREFIX, i), "", getFieldEditorParent());
				// Disabled because in client mode the names are shown but not edited here; the
				// second link leads to the server's admin console instead.
				field.setEnabled(false, getFieldEditorParent());
				field.getTextControl(getFieldEditorParent()).setText( value != null ? value : "" );
				addField(field);
				fields.add(field);
			}
			link = new Link( getFieldEditorParent(), SWT.NULL );
			link.setText("You can <a>modify MDC mapping</a> on server, but keep in "
					+ "mind that this will affect all other users and applications using this server.");
			gd = new GridData(GridData.FILL, SWT.TOP, true, false, 3, 1);
			gd.widthHint = 200;
			link.setLayoutData(gd);
			link.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					// performOk runs first, so the field values are stored before the admin
					// console opens on its context tab.
					performOk();
					(new ShowAdminConsoleAction("/contextTab")).run();
				}
			});
		}
		else {
			Link link = new Link( getFieldEditorParent(), SWT.NULL );
			link.setText("Those are MDC names currently mapped between applications and logFaces.");						
			link.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 3, 4));
			Label label = new Label(getFieldEditorParent(), SWT.NULL);
			label.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 3, 4));
			// The number of editable fields follows MdcMap.getSize(); for example a size of 3
			// gives keys mdc0 to mdc2, whose values the page loads from the store when it
			// initializes.
			int size = MdcMap.getSize();
			for (int i = 0; i < size; i++) {
				addField(new StringFieldEditor(String.format("%s%d", PREFIX, i), "", getFieldEditorParent()));
			}
		}
	}
	
	@Override
	public boolean performOk() {
		// super.performOk writes every field editor into the store first; in server mode the store
		// is then saved and the connection is queried. An IOException is only logged and true is
		// still returned, so the dialog closes either way.
		super.performOk();
		try {
			if (serverMode) {
				preferences.save();
				LfsConnector.getInstance().getConnection().getMdcMapping();
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
		return true;
	}
}
