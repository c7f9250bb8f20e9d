/*
 * An IntentService run by scheduler alarms that reads a boolean extra and loads Settings. If the
 * scheduler is enabled, it stores the requested enabled flag and has TSScheduleManager reschedule
 * from the current time. It then starts or stops BackgroundGeolocationService to match and posts a
 * ScheduleEvent.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.IntentService;
import android.content.Intent;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class ScheduleAlarmService extends IntentService {
    public static String workerThreadName = Schedule.decryptPrimary(Schedule.decryptFallback(""));

    public ScheduleAlarmService() {
        super(Schedule.decryptPrimary(Schedule.decryptFallback("")));
    }

    /**
     * Handles a scheduler alarm: enables or disables tracking as requested by the intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Boolean enable = intent.getBooleanExtra(Schedule.decryptPrimary(Schedule.decryptFallback("")), false);

        BackgroundGeolocation.getInstance(getApplicationContext(), intent);
        // Settings is loaded here, before any of its getters below is read.
        Settings.load(getApplicationContext());

        if (!Settings.getSchedulerEnabled()) {
            TSLog.logger.warn(TSLog.warn(Schedule.decryptPrimary(Schedule.decryptFallback(""))));
            // With the scheduler disabled, the alarm is ignored, and the enabled flag, schedule
            // and service are all left unchanged.
            stopSelf();
            return;
        }

        TSLog.logger.info(TSLog.header(Schedule.decryptPrimary(Schedule.decryptFallback("")) + enable));

        Settings.setEnabled(enable);

        // The next alarm is computed from the current time and the flag just stored.
        TSScheduleManager.getInstance().update(getApplicationContext(), Calendar.getInstance(Locale.US), Settings.getEnabled());

        // Start or stop the BackgroundGeolocationService to match the scheduler state
        Intent serviceIntent = new Intent(this, BackgroundGeolocationService.class);
        if (enable) {
            // The service is started only if it is not already running.
            if (!BackgroundGeolocationService.isRunning()) {
                startService(serviceIntent);
            }
        } else {
            // Disabling also clears the moving flag before the service is stopped.
            Settings.setIsMoving(false);
            stopService(serviceIntent);
        }

        // The event carries the requested flag and the current Settings state.
        EventBus.getDefault().post(new ScheduleEvent(enable, Settings.getState()));
    }
}
