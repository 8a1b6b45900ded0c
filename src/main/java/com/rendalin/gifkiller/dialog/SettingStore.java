/*
 * Keeps app settings in a private SharedPreferences file named "setting" and exposes typed put,
 * get and remove calls with shared key and language-code constants. The shared instance is
 * whichever SettingStore was constructed last. open must run before any read or write, and close
 * only drops the preferences reference, so a later open loads it again. Writes use apply, which
 * updates the in-memory values at once and saves to disk in the background.
 */
package com.rendalin.gifkiller.dialog;

import android.content.Context;
import android.content.SharedPreferences;

import com.rendalin.gifkiller.AppMain;

import java.util.Set;

public class SettingStore {

    public static final String KEY_APP_EVER_USED = "APP_EVER_USED";
    public static final String KEY_SAVED_VERSION_CODE = "APP_SAVED_VERSION_CODE";
    public static final String KEY_THEME_ID = "THEME_ID";
    public static final String KEY_LIGHT_THEME_ID = "LIGHT_THEME_ID";
    public static final String KEY_LANGUAGE = "LANGUAGE";

    public static final String LANGUAGE_SYSTEM = "system";
    public static final String LANGUAGE_EN = "en";
    public static final String LANGUAGE_ZH = "zh";

    private SharedPreferences prefs;

    private static SettingStore instance;

    /**
     * Null until a SettingStore has been constructed.
     */
    public static SettingStore getInstance() {
        return instance;
    }

    /**
     * Each construction replaces the shared instance, so earlier objects are no longer returned by
     * getInstance.
     */
    public SettingStore() {
        instance = this;
    }

    /**
     * Calling it again while open does nothing; the preferences come from the AppMain instance,
     * not from an Activity.
     */
    public void open() {
        if (prefs != null) {
            return;
        }
        prefs = AppMain.getInstance().getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    /**
     * Stored values stay in the file; after this, any put, get or remove throws
     * NullPointerException until open runs again.
     */
    public void close() {
        if (prefs == null) {
            return;
        }
        prefs = null;
    }

    public boolean isOpen() {
        return prefs != null;
    }

    /**
     * Needs an open store; apply returns no success result, so a failed disk write goes unreported
     * here.
     */
    public void put(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public void put(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public void put(String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public void put(String key, float value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public void put(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void put(String key, Set<String> value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(key, value);
        editor.apply();
    }


    /**
     * Returns def when the key is absent; a key stored with a different type makes
     * SharedPreferences throw ClassCastException.
     */
    public boolean get(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public int get(String key, int def) {
        return prefs.getInt(key, def);
    }

    public long get(String key, long def) {
        return prefs.getLong(key, def);
    }

    public float get(String key, float def) {
        return prefs.getFloat(key, def);
    }

    public String get(String key, String def) {
        return prefs.getString(key, def);
    }

    public Set<String> get(String key, Set<String> def) {
        return prefs.getStringSet(key, def);
    }

    /**
     * Removing a key that is absent changes nothing.
     */
    public void remove(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }


}
