/*
 * Checks that a HeartbeatEvent with no location serializes to an empty JSON object, and that once
 * it is given a TSLocation it nests that location's JSON under the key built from the two string
 * helpers.
 */
package com.dorbefen.locationmanager.event;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatEventTest {
    @Test
    public void toJsonCarriesTheLocationUnderItsKey() throws Exception {
        HeartbeatEvent event = new HeartbeatEvent();
        assertEquals(0, event.toJson().length());

        Location location = new Location("gps");
        location.setLatitude(45.5);
        location.setLongitude(-73.6);
        event.setLocation(new TSLocation(location));
        JSONObject json = event.toJson().getJSONObject(LocationProviderChangeEvent.kfogzGyh(GeofenceEvent.getStatus("")));
        // A delta of 0 demands exact doubles, which holds because 45.5 and -73.6 pass through
        // Location and JSON without any arithmetic.
        assertEquals(45.5, json.getDouble("latitude"), 0);
        assertEquals(-73.6, json.getDouble("longitude"), 0);
    }
}
