/*
 * Wraps a single private SharedPreferences file named yzgkj_sp behind a lazily created singleton.
 * Getters read with a caller default, put stores by the value's runtime type and commits, and
 * remove applies asynchronously; the typed put methods all box their argument and go through put.
 */
package com.zenvetia.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {
    private static SharedPreferences prefs;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile SharedPrefs instance;

    private SharedPrefs(Context context) {
        // prefs is static and set only here, so it exists once the first getInstance call returns.
        prefs = context.getSharedPreferences("yzgkj_sp", Context.MODE_PRIVATE);
    }

    /**
     * Only the first call's context is used; later calls ignore their argument.
     */
    public static SharedPrefs getInstance(Context context) {
        if (instance == null) {
            synchronized (SharedPrefs.class) {
                if (instance == null) {
                    instance = new SharedPrefs(context);
                }
            }
        }
        return instance;
    }


    /**
     * Returns the default when the key is missing; reading a key stored with another type throws
     * ClassCastException, for example getInt on a value saved by putString.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue){
        return prefs.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public String getString(String key, String defaultValue){
        return prefs.getString(key, defaultValue);
    }

    /**
     * Removing a key that is not stored is harmless.
     */
    public void remove(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }


    /**
     * Null values are ignored, so put cannot remove a key; remove does that. Types other than
     * String, Integer, Boolean, Float and Long are stored via toString and can be read back only
     * with getString.
     */
    public void put(String key, Object value){
        if ( value == null ) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if(value instanceof String){
            editor.putString(key, (String)value);
        }
        else if(value instanceof Integer){
            editor.putInt(key, (Integer)value);
        }
        else if(value instanceof Boolean){
            editor.putBoolean(key, (Boolean)value);
        }
        else if(value instanceof Float){
            editor.putFloat(key, (Float)value);
        }
        else if(value instanceof Long){
            editor.putLong(key,(Long)value);
        }else {
            editor.putString(key, value.toString());
        }
        // commit writes synchronously, while remove uses the asynchronous apply.
        editor.commit();
    }

    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    public void putLong(String key, long value) {
        put(key, value);
    }

    public void putString(String key, String value) {
        put(key, value);
    }
}
