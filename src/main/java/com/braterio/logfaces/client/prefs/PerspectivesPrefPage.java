/*
 * Preference page for event perspectives: prefetching, display size, automatic clearing,
 * line-separator trimming and sound alarms, all as standard field editors over the
 * configuration-scope store. The constructor sets defaults before the store is attached, so fields
 * with no saved value show them. Outside server mode two prefetch fields are added, and initialize
 * links the prefetch checkbox to the time field through ChangeListener. In server mode those two
 * fields stay null, and every use of them is guarded by the same Application.isServerMode check.
 */
package com.braterio.logfaces.client.prefs;

import com.braterio.logfaces.client.Application;
import com.braterio.logfaces.client.MainPlugin;

import java.io.IOException;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class PerspectivesPrefPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public static final String LFS_PREFETCH = "lfs_prefetch"; 
	public static final String LFS_PREFETCH_TIME = "lfs_prefetch_time";
	public static final String LFS_PRESPECTIVE_SIZE = "lfs_perspective_size";
	public static final String LFS_PRESPECTIVE_CLEAR = "lfs_perspective_clear";
	public static final String LFS_PRESPECTIVE_TRIM = "lfs_perspective_trim";
	public static final String LFS_SOUND_LEVEL = "sound_level";
	public static final String LFS_SOUND_LIMIT = "sound_limit";
	
	private ScopedPreferenceStore preferences;
	private BooleanFieldEditor prefetch; 
	private BooleanFieldEditor clear;
	private BooleanFieldEditor trim; 
	private IntegerFieldEditor prefetchTime;
	private IntegerFieldEditor perspectiveSize; 
	private ComboFieldEditor soundLevel;
	private StringFieldEditor soundLimit;
	
	public PerspectivesPrefPage() {
		super(FieldEditorPreferencePage.GRID);
		preferences = new ScopedPreferenceStore(ConfigurationScope.INSTANCE, "com.braterio.logfaces.client.plugin");
		// Defaults: prefetch on, a 10-minute prefetch range, 2000 events shown, no clearing or
		// trimming, a sound threshold of 30000 (the WARN entry below) and a 10-second sound limit.
		preferences.setDefault(LFS_PREFETCH, true);
		preferences.setDefault(LFS_PRESPECTIVE_CLEAR, false);
		preferences.setDefault(LFS_PREFETCH_TIME, "10");
		preferences.setDefault(LFS_PRESPECTIVE_SIZE, "2000");
		preferences.setDefault(LFS_PRESPECTIVE_TRIM, false);
		preferences.setDefault(LFS_SOUND_LEVEL, 30000);
		preferences.setDefault(LFS_SOUND_LIMIT, 10);
		
		setPreferenceStore(preferences);
		setImageDescriptor( MainPlugin.getImageDescriptor("icons/filter.gif") );
	}

	protected void createFieldEditors() {
		
		// Both prefetch editors are created only here, so the prefetch and prefetchTime fields are
		// null in server mode.
		if ( !Application.isServerMode() ) {
			prefetch = new BooleanFieldEditor(LFS_PREFETCH, "Prefetch events when perspective activated", getFieldEditorParent());
			addField(prefetch);		
			prefetchTime = new IntegerFieldEditor( LFS_PREFETCH_TIME, "Time range to prefetch (minutes)", getFieldEditorParent());
			addField(prefetchTime);		
		}
		perspectiveSize = new IntegerFieldEditor( LFS_PRESPECTIVE_SIZE, "Max. number of events to display", getFieldEditorParent());
		addField(perspectiveSize);				
		clear = new BooleanFieldEditor( LFS_PRESPECTIVE_CLEAR, "Automatically clear the perspective when it fills up", getFieldEditorParent());
		addField(clear);
		trim = new BooleanFieldEditor( LFS_PRESPECTIVE_TRIM, "Remove line separators in event tables ", getFieldEditorParent());
		addField(trim);	
		
		// Empty label spanning three columns and four rows that separates the perspective fields
		// from the sound settings.
		Label label = new Label(getFieldEditorParent(), SWT.HORIZONTAL);
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, false, 3, 4);
		label.setLayoutData(gd);
			
		// Each row pairs a display label with the value stored when it is picked; the last uses
		// Integer.MAX_VALUE, above FATAL's 50000, so the threshold sits beyond every listed level.
		String[][] values = new String[][] {
			{ "WARN", Integer.toString(30000) },
			{ "ERROR", Integer.toString(40000) },
			{ "FATAL", Integer.toString(50000) },
			{ "Disable sound alarms gloablly", Integer.toString(Integer.MAX_VALUE) },
		};
		String toolip = "Specifies the minimum level at which the sound\n"
					  + "will be made by perspectives configured to sound alarms"; 
		soundLevel = new ComboFieldEditor( LFS_SOUND_LEVEL, "Alarm sound threshold level", values, getFieldEditorParent() );
		soundLevel.getLabelControl(getFieldEditorParent()).setToolTipText(toolip);
		addField(soundLevel);

		// A StringFieldEditor accepts any text and stores it as typed; per the tooltip, 0 turns
		// sounds off and a positive number is the minimum gap in seconds between sounds.
		soundLimit = new StringFieldEditor( LFS_SOUND_LIMIT, "Sound alarm frequency limitation (in sec):", getFieldEditorParent() );
		toolip = "This option prevents the aplication to play sounds too often.\n"
			   + "When non-zero value specified, the sounds will never\n"
			   + "be raised more often than specified in seconds\n"
			   + "To disable sounds completely specify 0";
		soundLimit.getTextControl(getFieldEditorParent()).setToolTipText(toolip);
		soundLimit.getLabelControl(getFieldEditorParent()).setToolTipText(toolip);		
		addField(soundLimit);		
	}

	/**
	 * Reacts to any property event from the prefetch editor by enabling the time field only while
	 * the checkbox is ticked, e.g. unticking it greys out the minutes field at once.
	 */
	class ChangeListener implements IPropertyChangeListener {
		public void propertyChange(PropertyChangeEvent event) {
			prefetchTime.setEnabled( prefetch.getBooleanValue(), getFieldEditorParent() );
		}
	}
	
	@Override
	protected void initialize() {
		super.initialize();		
		// This runs after super.initialize has loaded the stored values, so the enabled state
		// matches the loaded checkbox; installing ChangeListener replaces the listener that
		// super.initialize set on that editor.
		if ( !Application.isServerMode() ) {
			prefetchTime.setEnabled( prefetch.getBooleanValue(), getFieldEditorParent() );
			prefetch.setPropertyChangeListener(new ChangeListener());
		}
	}

	/**
	 * Empty because the constructor already sets the page image.
	 */
	public void init(IWorkbench workbench) {}

	@Override
	public boolean performOk() {
		try {
			// Field values are stored first and then written out. If save throws, false keeps
			// the dialog open.
			super.performOk();
			preferences.save();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	@Override
	public void dispose() {
		super.dispose();
	}
}
