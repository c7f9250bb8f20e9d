/*
 * Wraps one private SharedPreferences file that holds the library's flags, timeout, schedule and
 * headers. load must run first, since every getter and setter reads the static field it sets. The
 * schedule and headers are stored as JSON text and parsed afresh on each call, so callers get new
 * collections they may change. getState bundles three flags into a new snapshot object.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's settings, kept in the app's SharedPreferences under the keys below.
 */
public class Settings {
    public static final String PREFERENCES_NAME = "TSLocationManager";
    public static final String HTTP_TIMEOUT = "httpTimeout";
    public static final String ENABLED = "enabled";
    public static final String IS_MOVING = "isMoving";
    public static final String SCHEDULER_ENABLED = "schedulerEnabled";
    public static final String SCHEDULE = "schedule";
    public static final String HEADERS = "headers";

    /**
     * Null until load runs; calling any getter or setter before that throws a
     * NullPointerException.
     */
    private static SharedPreferences preferences;

    public static void load(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static Integer getHttpTimeout() {
        // Returns 60000 when the key was never written.
        return preferences.getInt(HTTP_TIMEOUT, 60000);
    }

    public static Boolean getSchedulerEnabled() {
        return preferences.getBoolean(SCHEDULER_ENABLED, false);
    }

    public static Boolean getEnabled() {
        return preferences.getBoolean(ENABLED, false);
    }
    public static void setEnabled(Boolean enabled) {
        // commit writes to disk synchronously before it returns, so the caller waits for the
        // write.
        preferences.edit().putBoolean(ENABLED, enabled).commit();
    }

    public static void setIsMoving(Boolean isMoving) {
        // A null argument fails when it is unboxed for putBoolean.
        preferences.edit().putBoolean(IS_MOVING, isMoving).commit();
    }

    public static JSONObject getState() {
        JSONObject state = new JSONObject();
        try {
            state.put(ENABLED, getEnabled());
            // isMoving has no getter, so it is read here directly, defaulting to false.
            state.put(IS_MOVING, preferences.getBoolean(IS_MOVING, false));
            state.put(SCHEDULER_ENABLED, getSchedulerEnabled());
        } catch (JSONException e) {
            // Booleans under fixed keys give put nothing to reject; the checked exception is
            // rethrown unchecked so callers need no try block.
            throw new IllegalStateException(e);
        }
        return state;
    }

    public static List<String> getSchedule() {
        List<String> schedule = new ArrayList<String>();
        try {
            // A missing key parses as an empty array; stored text that is not a JSON array
            // surfaces as an IllegalStateException.
            JSONArray entries = new JSONArray(preferences.getString(SCHEDULE, "[]"));
            for (int i = 0; i < entries.length(); i++) {
                schedule.add(entries.getString(i));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return schedule;
    }

    public static Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        try {
            // A missing key gives an empty map, and getString turns non-string values into text;
            // the HashMap keeps no key order.
            JSONObject json = new JSONObject(preferences.getString(HEADERS, "{}"));
            for (Iterator<String> names = json.keys(); names.hasNext();) {
                String name = names.next();
                headers.put(name, json.getString(name));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return headers;
    }
}
