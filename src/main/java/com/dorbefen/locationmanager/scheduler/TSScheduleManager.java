/*
 * Keeps one process-wide manager that turns the stored schedule entries into a single wake-up
 * alarm aimed at ScheduleAlarmService. update reads Settings, asks each Schedule for its next
 * boundary, keeps the earliest one strictly after now, then arms or cancels one PendingIntent
 * whose extra tells the service whether to enable or disable tracking. Settings must be loaded
 * before update runs.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.settings.Settings;

import java.util.Calendar;

public class TSScheduleManager {
    private static TSScheduleManager instance;

    public static synchronized TSScheduleManager getInstance() {
        if (instance == null) {
            instance = new TSScheduleManager();
        }
        return instance;
    }

    /**
     * Arms the alarm for the next change after now: while enabled, the end of the active schedule;
     * otherwise the nearest start to come. With no change to come, the alarm is cancelled.
     */
    public void update(Context context, Calendar now, boolean enabled) {
        Calendar next = null;
        // An empty schedule leaves next null, which cancels any armed alarm below.
        for (String entry : Settings.getSchedule()) {
            Schedule schedule = new Schedule(entry);
            if (enabled) {
                if (schedule.isActiveAt(now)) {
                    next = earliest(next, schedule.endTime, now);
                }
                continue;
            }
            if (schedule.isDateRange()) {
                next = earliest(next, schedule.startTime, now);
                continue;
            }
            // The clone lets the loop step forward by days without moving the caller's now.
            Calendar day = (Calendar) now.clone();
            // Eight days cover today plus a full week, so a weekly slot whose time today has
            // already passed still yields the same weekday next week; for example, a Monday 9:00
            // slot checked on Monday at 10:00 gives the following Monday.
            for (int i = 0; i < 8; i++) {
                if (schedule.isDayScheduled(day.get(Calendar.DAY_OF_WEEK))) {
                    schedule.updateDate(day);
                    next = earliest(next, schedule.startTime, now);
                }
                day.add(Calendar.DAY_OF_YEAR, 1);
            }
        }

        Intent intent = new Intent(context, ScheduleAlarmService.class);
        // The extra carries !enabled: while tracking is on, the alarm asks the service to turn it
        // off, and the other way round.
        intent.putExtra(Schedule.decryptPrimary(Schedule.decryptFallback("")), !enabled);
        // PendingIntent matching ignores extras, so with request code 0 this matches any earlier
        // intent for the service. FLAG_UPDATE_CURRENT replaces the old extra, and cancel also
        // removes an alarm set elsewhere with such an intent, as the no-entries test expects.
        PendingIntent operation = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (next == null) {
            alarmManager.cancel(operation);
        } else {
            // set is inexact on newer Android, so the service may run somewhat after next.
            alarmManager.set(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), operation);
        }
    }

    private static Calendar earliest(Calendar next, Calendar time, Calendar now) {
        // Keeps only times strictly after now and returns a clone, so later updateDate calls on
        // the same Schedule cannot shift a time already chosen; with now at 8:00 and candidates at
        // 7:00 and 9:00, 7:00 is dropped and 9:00 becomes next.
        if (time.after(now) && (next == null || time.before(next))) {
            return (Calendar) time.clone();
        }
        return next;
    }
}
