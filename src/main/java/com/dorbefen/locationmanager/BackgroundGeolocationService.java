/*
 * Tracks whether the service is alive through a static flag that onCreate sets and onDestroy
 * clears, so other classes can call isRunning without binding. onBind returns null, so the service
 * can only be started, never bound.
 */
package com.dorbefen.locationmanager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the tracking service: ScheduleAlarmService starts and stops it, and it knows
 * whether it runs. It tracks nothing, since tracking needs a device's location hardware.
 */
public class BackgroundGeolocationService extends Service {
    /**
     * Process-wide and not persisted, so it reads false in every new process.
     */
    private static boolean running = false;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
