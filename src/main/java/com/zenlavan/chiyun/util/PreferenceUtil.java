package com.zenlavan.chiyun.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's default shared preferences. A missing string reads as "" and a
 * missing long as 0.
 */
public class PreferenceUtil {
    private SharedPreferences mPreferences;

    public PreferenceUtil(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String readString(String key) {
        return mPreferences.getString(key, "");
    }

    public void writeString(String key, String value) {
        mPreferences.edit().putString(key, value).commit();
    }

    public long readLong(String key) {
        return mPreferences.getLong(key, 0L);
    }

    public void writeLong(String key, long value) {
        mPreferences.edit().putLong(key, value).commit();
    }

    public void remove(String key) {
        mPreferences.edit().remove(key).commit();
    }

    /**
     * For several values in one commit; the caller commits.
     */
    public SharedPreferences.Editor getEditor() {
        return mPreferences.edit();
    }
}
