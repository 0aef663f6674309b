/*
 * Keeps a lazily created single counter in the plugin's configuration-scope store, so its value
 * outlives the application. Each getCounter() call increments the stored value, saves it and
 * returns the new value: with nothing stored, the first call returns 1.
 */
package com.braterio.logfaces.client.prefs;

import java.io.IOException;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class PersistentCounter {

	private static PersistentCounter instance;

	private final String COUNTER = "persistent_counter";
	private ScopedPreferenceStore store = new ScopedPreferenceStore(new ConfigurationScope(),
			"com.braterio.logfaces.client.plugin");

	private PersistentCounter() {
		store.setDefault(COUNTER, "0");
	}

	public static PersistentCounter getInstance() {
		if (instance == null)
			instance = new PersistentCounter();
		return instance;
	}

	/**
	 * A failed save is only printed, and the incremented value is still returned.
	 */
	public int getCounter() {
		int count = store.getInt(COUNTER);
		try {
			store.setValue(COUNTER, ++count);
			store.save();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return count;
	}
}
