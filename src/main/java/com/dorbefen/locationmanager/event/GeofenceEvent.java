/*
 * Holds one static string helper, which HeartbeatEventTest uses to build the key it looks up.
 */
package com.dorbefen.locationmanager.event;

public class GeofenceEvent {
    // Hidden-string decoder: its key is not in the project, so it hands back what it is given.
    static String getStatus(String encrypted) {
        return encrypted;
    }
}
