/*
 * Runs ScheduleAlarmService once and prints what it did. It turns the scheduler flag on, builds
 * the intent an alarm would send with the enable value taken from a system property, and drives
 * create, handle and destroy through Robolectric while subscribed to ScheduleEvent. Afterwards it
 * prints the settings snapshot, the next started and stopped services, and the time of any armed
 * alarm.
 */
package com.dorbefen.locationmanager.scheduler;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start: does Android's part for ScheduleAlarmService, as the alarm that TSScheduleManager arms would.
 * Run: mvn -B test -Dtest=ScheduleAlarmStart -Denable=true
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleAlarmStart {
    @Subscribe
    public void onScheduleEvent(ScheduleEvent event) {
        // Prints each event the service posts while this object is registered.
        System.out.println("ScheduleEvent: enabled=" + event.getEnabled() + " state=" + event.getState());
    }

    @Test
    public void start() {
        Application application = RuntimeEnvironment.getApplication();
        application.getSharedPreferences(Settings.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(Settings.SCHEDULER_ENABLED, true)
                .commit();
        Intent intent = new Intent(application, ScheduleAlarmService.class)
                .putExtra(Schedule.decryptPrimary(Schedule.decryptFallback("")), Boolean.getBoolean("enable"));

        EventBus.getDefault().register(this);
        // destroy runs onDestroy after the intent is handled, so the printed state is what remains
        // once the service ends.
        Robolectric.buildIntentService(ScheduleAlarmService.class, intent).create().handleIntent().destroy();
        // Unregistered right away, so the subscriber sees only this run's events.
        EventBus.getDefault().unregister(this);

        System.out.println("Settings: " + Settings.getState());
        System.out.println("Service started: " + shadowOf(application).getNextStartedService());
        System.out.println("Service stopped: " + shadowOf(application).getNextStoppedService());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // getTriggerAtMs is the absolute wall-clock time in milliseconds that was passed to
        // AlarmManager.set.
        System.out.println("Alarm armed: " + (alarm == null ? "none" : alarm.getTriggerAtMs()));
    }
}
