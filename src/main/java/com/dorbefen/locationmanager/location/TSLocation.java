/*
 * Wraps an Android Location and flattens its fields into a JSONObject under fixed keys, with time
 * in epoch milliseconds.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

public class TSLocation {
    private Location mLocation;

    public TSLocation(Location location) {
        mLocation = location;
    }

    /**
     * Reads the wrapped Location on every call, so a later change to that object shows up in the
     * next JSON; a null location fails here, not in the constructor.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("latitude", mLocation.getLatitude());
        json.put("longitude", mLocation.getLongitude());
        json.put("accuracy", mLocation.getAccuracy());
        json.put("speed", mLocation.getSpeed());
        json.put("bearing", mLocation.getBearing());
        json.put("altitude", mLocation.getAltitude());
        json.put("time", mLocation.getTime());
        return json;
    }
}
