/*
 * Reads settings.json from the assets once per process and keeps the parsed object in a static
 * field. Every getter therefore reads the same object, and changes made to it at run time, as the
 * tests make, are seen by all later calls. Most lookups fall back to a default or to null when
 * their section or key is missing. The server address is the one value that can be saved, in
 * SyncPrefs, and once saved it overrides the settings.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.pm.PackageManager;

import com.talnora.android.followme.DataTypes.ThemeVariable;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The show's settings: theme variables, features and their locks, strings, list metrics, the
 * quick-access menu and the tabs, read from settings.json in the assets. The server address can be
 * changed, and the change is kept in the preferences.
 */
public class SyncEngine {
    private static final String PREFS_NAME = "SyncPrefs";
    /**
     * Filled on first use and never reloaded afterwards.
     */
    private static JSONObject settings;

    public static JSONObject getSettings(Context ctx) {
        if (settings == null) {
            try {
                settings = new JSONObject(readAsset(ctx, "settings.json"));
            } catch (IOException | JSONException e) {
                // A missing or malformed settings.json is fatal. The unchecked exception surfaces
                // from whichever getter first needs the settings.
                throw new IllegalStateException("The show's settings can't be read", e);
            }
        }
        return settings;
    }

    static String readAsset(Context ctx, String name) throws IOException {
        return Utils.readString(ctx.getAssets().open(name));
    }

    public static Map<String, ThemeVariable> getThemeVariables(Context ctx) {
        JSONObject vars = getSettings(ctx).optJSONObject("themeVariables");
        // No themeVariables section gives null rather than an empty map, so callers must check for
        // it.
        if (vars == null) {
            return null;
        }
        Map<String, ThemeVariable> themeVariables = new HashMap<String, ThemeVariable>();
        for (Iterator<String> keys = vars.keys(); keys.hasNext(); ) {
            String key = keys.next();
            ThemeVariable var = new ThemeVariable();
            // Every value is kept as text, so a JSON number 30 becomes the string 30.
            var.value = vars.optString(key);
            themeVariables.put(key, var);
        }
        return themeVariables;
    }

    public static boolean isFeatureEnabled(Context ctx, String name, boolean defaultValue) {
        JSONObject features = getSettings(ctx).optJSONObject("features");
        // A missing features section or a missing key gives defaultValue.
        return features != null ? features.optBoolean(name, defaultValue) : defaultValue;
    }

    public static boolean isFeatureLocked(Context ctx, String name, boolean defaultValue) {
        JSONObject locks = getSettings(ctx).optJSONObject("locks");
        return locks != null ? locks.optBoolean(name, defaultValue) : defaultValue;
    }

    public static String localizeString(Context ctx, String key) {
        return localizeString(ctx, key, null, null);
    }

    public static String localizeString(Context ctx, String key, String defaultValue) {
        return localizeString(ctx, key, defaultValue, null);
    }

    /**
     * The show's string for key, looked up first among the strings of the given context (such as
     * "Exhibitors"), then among all; else the default, else the key itself.
     */
    public static String localizeString(Context ctx, String key, String defaultValue, String context) {
        JSONObject strings = getSettings(ctx).optJSONObject("strings");
        // With key Title and context Exhibitors, strings.Exhibitors.Title is read first, then
        // strings.Title.
        JSONObject contextStrings = strings != null && context != null ? strings.optJSONObject(context) : null;
        if (contextStrings != null && contextStrings.has(key)) {
            return contextStrings.optString(key);
        }
        if (strings != null && strings.has(key)) {
            return strings.optString(key);
        }
        return defaultValue != null ? defaultValue : key;
    }

    public static JSONObject getListMetrics(Context ctx, String name) {
        // The listMetrics section must exist. A missing entry inside it gives null.
        return getSettings(ctx).optJSONObject("listMetrics").optJSONObject(name);
    }

    public static String getThemeResourceUrl(Context ctx, String name) {
        return "assets://theme/" + name + ".png";
    }

    public static String urlscheme(Context ctx) {
        return getSettings(ctx).optString("urlscheme");
    }

    public static String slug(Context ctx) {
        return getSettings(ctx).optString("slug");
    }

    /**
     * Host and port of the show's server, without a scheme.
     */
    public static String getServerUrl(Context ctx) {
        // A value saved by setServerUrl wins. Until one is saved, the settings' server entry is
        // used, or an empty string if that is missing.
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("serverUrl", getSettings(ctx).optString("server"));
    }

    public static void setServerUrl(Context ctx, String serverUrl) {
        // commit writes synchronously, so the next getServerUrl, and with it the next ShellUtils
        // download, uses the new host.
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("serverUrl", serverUrl).commit();
    }

    public static String getFMVersion(Context ctx) {
        try {
            // Null here makes ShellUtils report no update.
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Whether the store app is installed.
     */
    public static boolean checkIfMarketAccess(Context ctx) {
        try {
            // Only whether the lookup succeeds matters; the package info is dropped.
            ctx.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
