/*
 * Holds one static string helper; HeartbeatEventTest passes GeofenceEvent's result through it to
 * get the location key.
 */
package com.dorbefen.locationmanager.event;

public class LocationProviderChangeEvent {
    // Hidden-string decoder: its key is not in the project, so it hands back what it is given.
    static String kfogzGyh(String encrypted) {
        return encrypted;
    }
}
