/*
 * Wraps one SharedPreferences file, named by the subclass, and relays its change events to
 * registered PrefsListeners. The constructor opens the file and registers the relay, so
 * getSharedPreferencesName runs before the subclass's own fields are initialized and must not
 * depend on them. The id-taking overloads read or write the key built by key(), so "zoom" with id
 * "1" uses "zoom_1".
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.privenex.taflib.types.WeakArrayList;

/**
 * Base of the SharedPreferences helpers. Values may take an id (e.g. a camera id) that gives each
 * id its own entry under "key_id". Each put is applied at once; commit() writes to disk
 * synchronously. PrefsListeners hear about every key whose value changes.
 */
public abstract class BasePrefsHelper {
    public static String TAG = BasePrefsHelper.class.getSimpleName();

    public interface PrefsListener {
        void onPrefChanged(String key);
    }

    protected Context mContext;
    protected SharedPreferences mPrefs;
    protected WeakArrayList<PrefsListener> mListeners = new WeakArrayList<PrefsListener>();

    // Kept as a field: SharedPreferences holds its change listeners weakly.
    private SharedPreferences.OnSharedPreferenceChangeListener mChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    // Runs on the main thread for every changed key in this file, including writes
                    // from other helpers opened on the same file name. Each listener gets only the
                    // key and must read the new value itself.
                    for (PrefsListener listener : mListeners) {
                        listener.onPrefChanged(key);
                    }
                }
            };

    public BasePrefsHelper(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
        mPrefs.registerOnSharedPreferenceChangeListener(mChangeListener);
    }

    protected abstract String getSharedPreferencesName();

    public void addPrefsListener(PrefsListener listener) {
        mListeners.addUnique(listener);
    }

    public void removePrefsListener(PrefsListener listener) {
        mListeners.remove(listener);
    }

    /** Writes all applied values to disk now. */
    protected void commit() {
        mPrefs.edit().commit();
    }

    /**
     * The parts are joined with an underscore, so ("a_b", "c") and ("a", "b_c") give the same key
     * "a_b_c", and a null id gives "key_null".
     */
    protected static String key(String key, String id) {
        return key + "_" + id;
    }

    protected boolean contains(String key, String id) {
        return mPrefs.contains(key(key, id));
    }

    protected String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    protected String getString(String key, String id, String defValue) {
        return getString(key(key, id), defValue);
    }

    protected void putString(String key, String value) {
        // apply() updates memory at once and writes to disk in the background, so a get right
        // after sees the new value even before commit().
        mPrefs.edit().putString(key, value).apply();
    }

    protected void putString(String key, String id, String value) {
        putString(key(key, id), value);
    }

    protected int getInt(String key, int defValue) {
        // This and the other typed getters throw ClassCastException if the key holds a value of
        // another type.
        return mPrefs.getInt(key, defValue);
    }

    protected int getInt(String key, String id, int defValue) {
        return getInt(key(key, id), defValue);
    }

    protected void putInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    protected void putInt(String key, String id, int value) {
        putInt(key(key, id), value);
    }

    protected boolean getBoolean(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    protected boolean getBoolean(String key, String id, boolean defValue) {
        return getBoolean(key(key, id), defValue);
    }

    protected void putBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    protected void putBoolean(String key, String id, boolean value) {
        putBoolean(key(key, id), value);
    }

    /**
     * Floats are offered only with an id; there is no plain-key overload.
     */
    protected float getFloat(String key, String id, float defValue) {
        return mPrefs.getFloat(key(key, id), defValue);
    }

    protected void putFloat(String key, String id, float value) {
        mPrefs.edit().putFloat(key(key, id), value).apply();
    }
}
