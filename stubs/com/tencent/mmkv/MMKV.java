/*
 * Stand-in for MMKV, Tencent's key-value store. MMKV is served, but its native core does not load
 * on the JVM; this keeps the calls the app makes over the platform's SharedPreferences.
 */
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps every value in one SharedPreferences file that initialize sets up, and each encode commits
 * at once; before initialize, defaultMMKV gives null in this stub, unlike MMKV, which throws.
 */
public final class MMKV {
    private static MMKV defaultInstance;
    private final SharedPreferences store;

    private MMKV(SharedPreferences store) {
        this.store = store;
    }

    public static String initialize(Context context) {
        defaultInstance = new MMKV(context.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE));
        return context.getFilesDir().getAbsolutePath() + "/mmkv";
    }

    public static MMKV defaultMMKV() {
        return defaultInstance;
    }

    public boolean encode(String key, boolean value) {
        return store.edit().putBoolean(key, value).commit();
    }

    public boolean encode(String key, int value) {
        return store.edit().putInt(key, value).commit();
    }

    public boolean encode(String key, long value) {
        return store.edit().putLong(key, value).commit();
    }

    public boolean encode(String key, String value) {
        return store.edit().putString(key, value).commit();
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        return store.getBoolean(key, defaultValue);
    }

    public int decodeInt(String key, int defaultValue) {
        return store.getInt(key, defaultValue);
    }

    public long decodeLong(String key, long defaultValue) {
        return store.getLong(key, defaultValue);
    }

    public String decodeString(String key, String defaultValue) {
        return store.getString(key, defaultValue);
    }
}
