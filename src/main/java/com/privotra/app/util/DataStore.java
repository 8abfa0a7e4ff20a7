/*
 * Keeps strings and Gson-serialized objects in one private SharedPreferences file. The file is
 * opened by whichever method runs first and reused for all later calls, whatever context they
 * pass. Every write goes through commit, which writes to disk before returning.
 */
package com.privotra.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class DataStore {
    private static SharedPreferences sharedPreferences = null;
    private final static String PREFERENCES_NAME = "ROLLTECH_CACHE";

    /**
     * Returns null for a missing key.
     */
    public static String getString(Context context, String key) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        }

        return sharedPreferences.getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void putObject(Context context, String key, Object object) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        }

        Gson gson = new Gson();
        // Gson writes a null object as the text null, which getObject reads back as null.
        String value = gson.toJson(object);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns null when the key is missing or the stored JSON does not parse into clazz, since
     * every failure is swallowed.
     */
    public static Object getObject(Context context, String key, Class clazz) {
        Object object = null;
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        }

        try {
            String value = sharedPreferences.getString(key, null);
            Gson gson = new Gson();
            object = gson.fromJson(value, clazz);
        } catch (Exception e) {
        }
        return object;
    }

    /**
     * Removes every key in the file, including all CachedCallback entries.
     */
    public static void clear(Context context) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();
    }
}
