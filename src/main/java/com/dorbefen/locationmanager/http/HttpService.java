/*
 * Passes on the custom headers stored in Settings, which come back as a new map on each call.
 */
package com.dorbefen.locationmanager.http;

import com.dorbefen.locationmanager.settings.Settings;

import java.util.Map;

public class HttpService {
    public static Map<String, String> getHeaders() {
        return Settings.getHeaders();
    }
}
