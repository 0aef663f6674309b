/*
 * Shows a preference page where the foreground, background and icon of each severity level are
 * edited in a LevelStylesComposite and applied on OK. The page has no field editors.
 * createFieldEditors only places a label and the composite. performOk reads the styles from the
 * composite into the shared EventStyles instance, then marks and saves the configuration-scope
 * store, so it relies on createFieldEditors having already built the composite.
 */
package com.braterio.logfaces.client.prefs;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.client.model.EventStyle;
import com.braterio.logfaces.client.model.EventStyles;
import com.braterio.logfaces.client.widgets.LevelStylesComposite;

import java.util.Map;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class LevelsPrefPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Key that gets a fresh millisecond timestamp each time a style change is saved, so its stored
	 * value differs from every earlier save.
	 */
	public static final String LFS_LEVELS = "lfs_levels"; 
	private ScopedPreferenceStore preferences;
	private LevelStylesComposite stylesComposite;
	
	public LevelsPrefPage() {
		super(FieldEditorPreferencePage.GRID);
		preferences = new ScopedPreferenceStore(ConfigurationScope.INSTANCE, "com.braterio.logfaces.client.plugin");		
		setPreferenceStore(preferences);
	}

	protected void createFieldEditors() {
		Label label = new Label( getFieldEditorParent(), SWT.NULL);
		label.setText("Customize foreground, background and icons for severity levels.");
		label.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
	
		// The composite reuses the field-editor parent's style bits and fills the single grid
		// column below the label.
		stylesComposite = new LevelStylesComposite( getFieldEditorParent(), getFieldEditorParent().getStyle() );
		stylesComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
	}

	public void init(IWorkbench workbench) {
		// Hides Restore Defaults and Apply; init runs before the controls are built, which this
		// JFace call needs, so OK is the button that reaches performOk.
		noDefaultAndApplyButton();
		setImageDescriptor( MainPlugin.getImageDescriptor("icons/level_debug3.gif") );
	}
	
	@Override
	protected void initialize() {
		super.initialize();
	}

	@Override
	public boolean performOk() {
		try {
			Map<Integer, EventStyle> map = stylesComposite.getStyles();
			// The boolean from setStyles decides whether the timestamp is rewritten; when it is
			// false LFS_LEVELS keeps its old value, though the store is still saved.
			boolean changed = EventStyles.getInstance().setStyles(map);
			if ( changed ) {
				preferences.putValue(LFS_LEVELS, ""+System.currentTimeMillis());
			}
			preferences.save();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.performOk();
	}
}
