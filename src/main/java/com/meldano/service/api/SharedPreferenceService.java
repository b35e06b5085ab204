package com.meldano.service.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldano.service.IMLService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Key-value store in shared preferences. A string value is filed under a group (its "context"),
 * so a whole group can be read or removed at once; keys are unique across groups. The values and
 * the group of each key are kept in two preference files. Callbacks are called at once.
 */
public class SharedPreferenceService extends BaseService {

    private static final String PREFERENCES_VALUES = "mlStorage";
    private static final String PREFERENCES_GROUPS = "mlStorageGroups";

    public SharedPreferenceService(Context context) {
        super(context);
    }

    public boolean exist(String key) {
        return getValues().contains(key);
    }

    /**
     * Stores value under key in the group context, replacing any value the key had.
     */
    public void put(String key, String value, String context) {
        getValues().edit().putString(key, value).apply();
        getGroups().edit().putString(key, context).apply();
    }

    public void put(String key, int value) {
        getValues().edit().putInt(key, value).apply();
    }

    /**
     * 0 when the key is absent.
     */
    public int getInt(String key) {
        return getValues().getInt(key, 0);
    }

    public void remove(String key, IMLService.Callback<Void> callback) {
        getValues().edit().remove(key).apply();
        getGroups().edit().remove(key).apply();
        callback.done(null);
    }

    public void removeAll(String context, IMLService.Callback<Void> callback) {
        SharedPreferences.Editor values = getValues().edit();
        SharedPreferences.Editor groups = getGroups().edit();
        for (String key : getKeys(context)) {
            values.remove(key);
            groups.remove(key);
        }
        values.apply();
        groups.apply();
        callback.done(null);
    }

    /**
     * The string values of the group context, in no particular order.
     */
    public void getAll(String context, IMLService.Callback<List<String>> callback) {
        List<String> result = new ArrayList<>();
        SharedPreferences values = getValues();
        for (String key : getKeys(context)) {
            String value = values.getString(key, null);
            if (value != null) {
                result.add(value);
            }
        }
        callback.done(result);
    }

    private List<String> getKeys(String context) {
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, ?> entry : getGroups().getAll().entrySet()) {
            if (entry.getValue() != null && entry.getValue().equals(context)) {
                keys.add(entry.getKey());
            }
        }
        return keys;
    }

    private SharedPreferences getValues() {
        return getContext().getSharedPreferences(PREFERENCES_VALUES, Context.MODE_PRIVATE);
    }

    private SharedPreferences getGroups() {
        return getContext().getSharedPreferences(PREFERENCES_GROUPS, Context.MODE_PRIVATE);
    }
}
