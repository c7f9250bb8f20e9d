/*
 * Drives ScheduleAlarmService through Robolectric's IntentService controller and checks its
 * effects: the enabled flag in Settings, which services were started or stopped, and the
 * ScheduleEvent posted on EventBus. A helper writes the scheduler flag and an isMoving of true,
 * then delivers one intent whose extra asks for enable or disable. A third test calls
 * TSScheduleManager.update directly to check that with no schedule entries an existing alarm is
 * cancelled.
 */
package com.dorbefen.locationmanager.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class ScheduleAlarmServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private ScheduleEvent received;

    @Subscribe
    public void onScheduleEvent(ScheduleEvent event) {
        received = event;
    }

    @Before
    public void setUp() {
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    private IntentServiceController<ScheduleAlarmService> deliver(boolean schedulerEnabled, boolean enable) {
        // isMoving is always seeded true so the disable case can show it being reset to false;
        // commit finishes the write before the service reads Settings.
        application.getSharedPreferences(Settings.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(Settings.SCHEDULER_ENABLED, schedulerEnabled)
                .putBoolean(Settings.IS_MOVING, true)
                .commit();
        Intent intent = new Intent(application, ScheduleAlarmService.class)
                .putExtra(Schedule.decryptPrimary(Schedule.decryptFallback("")), enable);
        // create runs onCreate and handleIntent runs onHandleIntent on the test thread; the
        // controller is returned so callers can reach the service.
        return Robolectric.buildIntentService(ScheduleAlarmService.class, intent).create().handleIntent();
    }

    @Test
    public void enablingStartsTrackingAndDisablingStopsIt() throws Exception {
        deliver(true, true);
        assertTrue(Settings.getEnabled());
        // getNextStartedService takes the entry off the queue, so each check sees only what was
        // started since the last check.
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(BackgroundGeolocationService.class.getName(), started.getComponent().getClassName());
        assertTrue(received.getEnabled());
        assertTrue(received.getState().getBoolean(Settings.ENABLED));

        // Cleared so the assertions below read only the event from the second delivery.
        received = null;
        deliver(true, false);
        assertFalse(Settings.getEnabled());
        // The helper has just seeded isMoving true, so a false here comes from the disable path.
        assertFalse(received.getState().getBoolean(Settings.IS_MOVING));
        Intent stopped = shadowOf(application).getNextStoppedService();
        assertEquals(BackgroundGeolocationService.class.getName(), stopped.getComponent().getClassName());
        assertFalse(received.getEnabled());
    }

    @Test
    public void withTheSchedulerOffNothingChanges() {
        // With the scheduler flag false, the service stops itself and leaves Settings, services
        // and the bus untouched, even though enable is true.
        ScheduleAlarmService service = deliver(false, true).get();
        assertFalse(Settings.getEnabled());
        assertNull(shadowOf(application).getNextStartedService());
        assertNull(received);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void updateWithNoEntriesLeavesNoAlarmArmed() {
        AlarmManager alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        // This intent has no extra, but PendingIntent matching ignores extras, so update cancels
        // this same alarm.
        PendingIntent armed = PendingIntent.getService(application, 0,
                new Intent(application, ScheduleAlarmService.class), PendingIntent.FLAG_IMMUTABLE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, armed);

        // This test never runs the service, so load is called here; fresh preferences give an
        // empty schedule list.
        Settings.load(application);
        TSScheduleManager.getInstance().update(application, Calendar.getInstance(Locale.US), false);
        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
    }
}
