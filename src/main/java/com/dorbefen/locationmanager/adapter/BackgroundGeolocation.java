/*
 * Lazily builds one shared instance, and building it calls Settings.load with the application
 * context, which binds the Settings getters to their preferences.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.settings.Settings;

/**
 * The library's one instance, made on the first call with the application context.
 */
public class BackgroundGeolocation {
    private static BackgroundGeolocation instance;

    private BackgroundGeolocation(Context context) {
        Settings.load(context);
    }

    public static synchronized BackgroundGeolocation getInstance(Context context, Intent intent) {
        // The synchronized method makes the null check and the creation one step, so concurrent
        // first calls build one instance and load Settings once.
        if (instance == null) {
            instance = new BackgroundGeolocation(context.getApplicationContext());
        }
        return instance;
    }
}
