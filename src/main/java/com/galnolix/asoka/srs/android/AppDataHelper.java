/*
 * Keeps app settings in one private SharedPreferences file: the auth token, the server URL, the
 * known widget ids, the ids of widgets whose action is running, and each widget's chosen devices,
 * scenes, value types and home-guard flag. Every method opens the same file, so they all share one
 * store, and writes use apply(), which updates the in-memory values at once and saves to disk in
 * the background. Per-widget keys append the integer widget id to a prefix; for example, widget
 * 42's devices live under "selectedDevicesIds:widgetId:42". When nothing is stored, getters return
 * an empty string, an empty set or false.
 */
package com.galnolix.asoka.srs.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.galnolix.asoka.srs.android.model.Value;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AppDataHelper {
    /**
     * Name of the preferences file; changing it would leave every value already saved unreachable.
     */
    private static final String APP_PREFS = "com.galnolix.asoka.srs.prefs";

    private static final String AUTH_TOKEN = "authToken";
    private static final String SERVER_URL = "serverUrl";

    private static final String WIDGET_IDS = "widgetIds";
    private static final String EXECUTING_WIDGET_IDS = "executingWidgetIds";

    /**
     * Each of these prefixes gets a widget id appended, so each widget's selections sit under
     * their own key.
     */
    private static final String SELECTED_DEVICES_IDS = "selectedDevicesIds:widgetId:";
    private static final String SELECTED_SCENES_IDS = "selectedScenesIds:widgetId:";
    private static final String SELECTED_VALUE_TYPES = "selectedValuesIds:widgetId:";
    private static final String SELECTED_HOME_GUARD = "selectedHomeGuard:widgetId:";

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
    }

    public static String getAuthToken(Context context) {
        // Returns an empty string when no token is stored, so callers test for emptiness, not
        // null.
        return getSharedPreferences(context).getString(AUTH_TOKEN, "");
    }

    public static void setAuthToken(Context context, String authToken) {
        getSharedPreferences(context).edit().putString(AUTH_TOKEN, authToken).apply();
    }

    public static Set<String> getWidgetIds(Context context) {
        // Returns an empty set when nothing is stored; a stored set must be copied before it is
        // changed, as addExecutingWidgetId does.
        return getSharedPreferences(context).getStringSet(WIDGET_IDS, new HashSet<>());
    }

    public static void setWidgetIds(
            Context context,
            Set<String> widgetIds
    ) {
        // Replaces the whole stored set rather than merging into it.
        getSharedPreferences(context).edit().putStringSet(WIDGET_IDS, widgetIds).apply();
    }

    public static Set<String> getExecutingWidgetIds(Context context) {
        return getSharedPreferences(context).getStringSet(EXECUTING_WIDGET_IDS, new HashSet<>());
    }

    public static void addExecutingWidgetId(
            Context context,
            String executingWidgetId
    ) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        // Copy: the set returned by getStringSet must not be modified in place
        Set<String> executingWidgetIds = new HashSet<>(sharedPreferences.getStringSet(EXECUTING_WIDGET_IDS, new HashSet<>()));
        // Adding an id that is already present leaves the set as it was, so calling this twice has
        // the same effect as once.
        executingWidgetIds.add(executingWidgetId);

        sharedPreferences.edit().putStringSet(EXECUTING_WIDGET_IDS, executingWidgetIds).apply();
    }

    public static void removeExecutingWidgetId(
            Context context,
            String removeWidgetId
    ) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        // Copy: the set returned by getStringSet must not be modified in place
        Set<String> executingWidgetIds = new HashSet<>(sharedPreferences.getStringSet(EXECUTING_WIDGET_IDS, new HashSet<>()));
        // Removing an id that is not present leaves the set unchanged, but the set is still
        // written back.
        executingWidgetIds.remove(removeWidgetId);

        sharedPreferences.edit().putStringSet(EXECUTING_WIDGET_IDS, executingWidgetIds).apply();
    }

    public static void setServerUrl(Context context, String serverUrl) {
        getSharedPreferences(context).edit().putString(SERVER_URL, serverUrl).apply();
    }

    public static String getServerUrl(Context context) {
        // An empty string here makes MystromRepository.getInstance skip creating a client.
        return getSharedPreferences(context).getString(SERVER_URL, "");
    }

    public static void setSelectedDevicesIds(
            Context context,
            int widgetId,
            List<String> selectedDevicesIds
    ) {
        // The LinkedHashSet drops duplicate ids; for example, ["a","b","a"] is stored as
        // {"a","b"}.
        getSharedPreferences(context)
                .edit()
                .putStringSet(SELECTED_DEVICES_IDS + widgetId, new LinkedHashSet<>(selectedDevicesIds))
                .apply();
    }

    public static Set<String> getSelectedDevicesIds(
            Context context,
            int widgetId
    ) {
        return getSharedPreferences(context)
                .getStringSet(SELECTED_DEVICES_IDS + widgetId, new LinkedHashSet<>());
    }

    public static void setSelectedScenesIds(
            Context context,
            int widgetId,
            List<String> selectedScenesIds
    ) {
        getSharedPreferences(context)
                .edit()
                .putStringSet(SELECTED_SCENES_IDS + widgetId, new LinkedHashSet<>(selectedScenesIds))
                .apply();
    }

    public static Set<String> getSelectedScenesIds(
            Context context,
            int widgetId
    ) {
        return getSharedPreferences(context)
                .getStringSet(SELECTED_SCENES_IDS + widgetId, new LinkedHashSet<>());
    }

    public static Set<Value.ValueType> getWidgetSelectedValueTypes(
            Context context,
            int widgetId
    ) {
        // Value types are stored as enum constant names, written by setSelectedValueTypes.
        Set<String> values = getSharedPreferences(context)
                .getStringSet(SELECTED_VALUE_TYPES + widgetId, new LinkedHashSet<>());
        Set<Value.ValueType> result = new LinkedHashSet<>();

        for (String v : values) {
            try {
                // valueOf throws for a stored name that matches no constant; that entry is logged
                // and skipped, so one bad name does not fail the whole read.
                result.add(Value.ValueType.valueOf(v));
            } catch (Exception e) {
                Log.d("DATA_SOURCE", "Cannot parse stored valueType to enum");
            }
        }

        return result;
    }

    public static void setSelectedValueTypes(
            Context context,
            int widgetId,
            List<Value.ValueType> selectedValueTypes
    ) {
        Set<String> set = new LinkedHashSet<>();
        for (Value.ValueType valueType : selectedValueTypes) {
            // Stores name() so that valueOf in getWidgetSelectedValueTypes can rebuild the
            // constant.
            set.add(valueType.name());
        }

        getSharedPreferences(context)
                .edit()
                .putStringSet(SELECTED_VALUE_TYPES + widgetId, set)
                .apply();
    }

    public static boolean getSelectedHomeGuard(
            Context context,
            int widgetId
    ) {
        // Returns false for a widget whose flag was never set.
        return getSharedPreferences(context)
                .getBoolean(SELECTED_HOME_GUARD + widgetId, false);
    }

    public static void setSelectedHomeGuard(
            Context context,
            int widgetId,
            boolean showHomeGuard
    ) {
        getSharedPreferences(context)
                .edit()
                .putBoolean(SELECTED_HOME_GUARD + widgetId, showHomeGuard)
                .apply();
    }

}
