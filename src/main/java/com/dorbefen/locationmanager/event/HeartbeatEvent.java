/*
 * Holds an optional location for a heartbeat and turns it into JSON. The location's own JSON goes
 * under a single key only when a location has been set; otherwise the result is an empty object.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartbeatEvent {
    private TSLocation mLocation;

    public TSLocation getLocation() {
        return mLocation;
    }
    public void setLocation(TSLocation location) {
        mLocation = location;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (mLocation != null) {
                json.put(LocationProviderChangeEvent.kfogzGyh(GeofenceEvent.getStatus("")), mLocation.toJson());
            }
        } catch (JSONException e) {
            // A JSONException from put is rethrown unchecked, so toJson needs no throws clause.
            throw sneakyThrow(e);
        }
        return json;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
