package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads and writes values in the app's SharedPreferences
 */
public class PreferenceStore {

    private static final String[] strings = {
            decode(""),
            decode(""),
            decode("")
    };
    private static final String logTag = PreferenceStore.class.getSimpleName();
    private static PreferenceStore instance = null;
    private ApptimizeContext handler = null;

    /**
     * Reverses the XOR encoding of the name and message strings.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 37;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 11;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 54;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
	public static void init(ApptimizeContext handler) {
		if (instance == null) {
            instance = new PreferenceStore(handler);
        }
	}

    public static PreferenceStore getInstance() {
        return instance;
    }

    private PreferenceStore(ApptimizeContext handler) {
    	this.handler = handler;
        storage = new MemoryStorage();
    }

    SharedPreferences getPreferences(Context context) {
        int flags = Build.VERSION.SDK_INT >= 11 ? Context.MODE_MULTI_PROCESS : 0;

        //  Temporarily allow disk reads while opening the preferences.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            return context.getSharedPreferences(strings[0] + context.getPackageName(), flags);
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * Helper method to access SharedPreferences
     * @param key the key to the value to return
     */
    public synchronized boolean getBoolean(Context context, final String key, final boolean def) {
        context = context.getApplicationContext();
        AtomicReference<Boolean> result = new AtomicReference<Boolean>();
        runWithStorage(new BooleanPrefReader(this, result, context, key, def));
        return result.get();
    }

    /**
     * Helper method to access SharedPreferences
     * @param key the key to the value to put
     */
    public synchronized void putBoolean(Context context, final String key, final boolean value) {
        applyEdit(context.getApplicationContext(), new BooleanPrefWriter(this, key, value));
    }

    /**
     * Helper method to access SharedPreferences
     * @param key the key to the value to return
     */
    public synchronized long getLong(Context context, final String key, final long def) {
        context = context.getApplicationContext();
        AtomicReference<Long> result = new AtomicReference<Long>();
        runWithStorage(new LongReadAction(this, result, context, key, def));
        return result.get();
    }

    /**
     * Helper method to access SharedPreferences
     * @param key the key to the value to put
     */
    public synchronized void putLong(Context context, final String key, long value) {
        applyEdit(context.getApplicationContext(), new LongWriteAction(this, key, value));
    }

    /**
     * Helper method to access SharedPreferences
     * @param key the key to the value to return
     */
    public synchronized String getString(Context context, final String key, final String def) {
        context = context.getApplicationContext();
        AtomicReference<String> result = new AtomicReference<String>();
        runWithStorage(new StringReadAction(this, result, context, key, def));
        return result.get();
    }

    /**
     * Helper method to access SharedPreferences
     * @param key the key to the value to put
     */
    public synchronized void putString(Context context, final String key, final String value) {
        applyEdit(context.getApplicationContext(), new StringWriteAction(this, key, value));
    }

    /**
     * Edit the stored preferences in a custom way if needed
     */
    public synchronized void applyEdit(Context context, PreferencesEditor editor) {
        context = context.getApplicationContext();
        runWithStorage(new PreferenceCommitTask(this, context, editor));
    }

    public synchronized void clear(Context context) {
        applyEdit(context.getApplicationContext(), new ClearPreferences(this));
    }

    private BackgroundTask storage;
    
    public void initStorage(Context context) {
        //  Initialise the storage    	
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            storage = new FileStorage(new File(context.getFilesDir(),
	    			    strings[2]));
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    private void runWithStorage(Runnable task) {
        try {
            storage.stop();

            try {
                task.run();
            } finally {
                storage.execute();
            }
        } catch (IOException e) {
            Logger.logErrorWithError(logTag, strings[1], e);
        }
    }
}
