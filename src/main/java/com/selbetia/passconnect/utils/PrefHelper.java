/*
 * Stores and reads values in the app's default SharedPreferences, using the context of the
 * MainApplication instance. Writes use apply(), so they are committed asynchronously. A string
 * list is stored as the text of a JSON array under a single key and parsed back on reading.
 */
package com.selbetia.passconnect.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selbetia.passconnect.MainApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PrefHelper
{
    public static void putString(String key, String item)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance().getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, item);
        editor.apply();
    }

    public static void putBoolean(String key, boolean item)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance().getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, item);
        editor.apply();
    }

    public static void putStringList(String key, List<String> list)
    {
        JSONArray array = new JSONArray();
        for (String s : list)
        {
            array.put(s);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance().getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        // For example, ["a","b"] is saved as the string ["a","b"]. An empty list is saved as [].
        editor.putString(key, array.toString());
        editor.apply();
    }

    public static String getString(String key, String defaultValue)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance().getApplicationContext());
        return prefs.getString(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance().getApplicationContext());
        return prefs.getBoolean(key, defaultValue);
    }

    public static List<String> getStringList(String key, List<String> defaultList)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance().getApplicationContext());
        // A missing key gives null here, and the method then returns defaultList.
        String jsonString = prefs.getString(key, null);

        if(jsonString != null)
        {
            try {
                JSONArray array = new JSONArray(jsonString);
                List<String> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    // getString converts non-string elements of the array to their text form.
                    list.add(array.getString(i));
                }
                // A stored empty array returns an empty list, not defaultList.
                return list;
            }
            catch (JSONException e) {}
        }
        // This is also the result when the stored text isn't a valid JSON array, for example a
        // value written by putString.
        return defaultList;
    }

    public static void remove(String key)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance().getApplicationContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(key);
        edit.apply();
    }
}
