/*
 * Wraps one private SharedPreferences file with static typed getters and setters for subclasses.
 * Each call opens the file by name through the context it is given, so any context of the app
 * reaches the same data. Each setter writes with apply, which updates the in-memory copy at once
 * and saves to disk in the background, so a get right after a set in the same process already sees
 * the new value.
 */
package cn.tellevel.qysdk.model.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed static get/set over the SDK's one configuration SharedPreferences file.
 */
public class SPConfigBase {

    /**
     * Changing this name points every key at a new, empty file, so all getters return their
     * defaults until values are written again.
     */
    private static final String SP_NAME = "qy_sdk_config";

    /**
     * getSharedPreferences keeps one instance per name in the process, so calling it on every
     * access does not reload the file each time.
     */
    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    protected static void setIntData(Context context, String key, int value) {
        sp(context).edit().putInt(key, value).apply();
    }

    protected static int getIntData(Context context, String key, int defValue) {
        // getInt throws ClassCastException if the key was stored with another type, for example
        // through setStringData.
        return sp(context).getInt(key, defValue);
    }

    protected static void setLongData(Context context, String key, long value) {
        sp(context).edit().putLong(key, value).apply();
    }

    protected static long getLongData(Context context, String key, long defValue) {
        return sp(context).getLong(key, defValue);
    }

    protected static void setStringData(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }

    protected static String getStringData(Context context, String key, String defValue) {
        return sp(context).getString(key, defValue);
    }

    protected static void setBooleanData(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }

    protected static boolean getBooleanData(Context context, String key, boolean defValue) {
        return sp(context).getBoolean(key, defValue);
    }
}
