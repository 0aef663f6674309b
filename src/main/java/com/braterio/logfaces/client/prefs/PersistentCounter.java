/*
 * Hands out an increasing integer that survives restarts by keeping it in the plugin's
 * configuration-scope preference store, and random integers from a Random held by the same lazily
 * created single instance. Each getCounter call reads the stored value, adds one, then writes and
 * saves it before returning.
 */
package com.braterio.logfaces.client.prefs;

import java.io.IOException;
import java.util.Random;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Provides unique (most likely) counter.
 */
public class PersistentCounter {

    private static PersistentCounter instance;
    private final String COUNTER = "persistent_counter";

    private ScopedPreferenceStore store;
    private Random rnd;
    
    /**
     * Default constructor, the stored counter defaults to 0.
     */
    private PersistentCounter() {
        store = new ScopedPreferenceStore(ConfigurationScope.INSTANCE, "com.braterio.logfaces.client.plugin");    
        // With the default of "0", the first call on a fresh store returns 1.
        store.setDefault(COUNTER, "0");
        
        rnd = new Random();
    }
    
    /**
     * @return singleton instance
     */
    public static PersistentCounter getInstance() {
        if (instance == null) {
            instance = new PersistentCounter();
        }
        return instance;
    }
    
    /**
     * @return next counter value, which is also stored
     */
    public int getCounter() {
        // Example: a stored 41 yields 42, which is written back so the next call yields 43.
        int ret = store.getInt(COUNTER) + 1;
        try {
            store.setValue(COUNTER, ret);
            // A failed save is only printed; the incremented value is still returned.
            store.save();
        }
        catch (IOException e) {
            // ignore
            e.printStackTrace();
        }
        
        return ret;
    }
    
    /**
     * @return integer value
     */
    public int getRandomInt() {
        return rnd.nextInt();
    }
}
