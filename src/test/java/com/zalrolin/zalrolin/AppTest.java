/*
 * Robolectric tests for the app's entry points and the timing of its reminders. Rather than moving
 * the clock, startAt picks a fixed-offset default time zone so that the real current second reads
 * as the wanted local time on the wanted weekday, then starts a fresh service. posted then sleeps
 * just past the next second and reads notification id 11. The tests rely on real sleeps, so each
 * takes a second or more, and tearDown restores the zone and destroys the service so no poll leaks
 * into the next test.
 */
package com.zalrolin.zalrolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Captured when the test object is built, before any test changes it, so tearDown can put it
     * back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Holds the running service between startAt calls, so each start first destroys the previous
     * one and only one polls at a time.
     */
    private ServiceController<CheckTopActivityService> service;

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        TimeZone.setDefault(zone);
    }

    /** Starts a new service at ms past hh:mm:ss local time on the nearest such day. */
    private void startAt(DayOfWeek day, int hh, int mm, int ss, int ms) throws InterruptedException {
        if (service != null) service.destroy();
        // Clearing old notifications keeps a reminder from an earlier start from being read as
        // this start's.
        notifications.cancelAll();
        // Zones differ by whole seconds, so the clock waits for ms past a second.
        Thread.sleep((ms - System.currentTimeMillis() % 1000 + 1000) % 1000);
        // Once the sleep ends, the clock is ms past a whole second; for example, with ms 50 and
        // the clock 700 ms past a second, it sleeps 350 ms. nextOrSame keeps today's UTC date when
        // it already falls on that weekday, so the day is at most six days ahead.
        LocalDateTime local = LocalDate.now(ZoneOffset.UTC).with(TemporalAdjusters.nextOrSame(day)).atTime(hh, mm, ss);
        // The offset is the wanted local time minus now truncated to the second; at 12:00:07.050
        // UTC with a target of 10:35:00 the same day it is -5107000 ms, so local time reads
        // 10:35:00.050.
        long offset = local.toInstant(ZoneOffset.UTC).toEpochMilli() - System.currentTimeMillis() / 1000 * 1000;
        // Under seven days of milliseconds fits an int, and SimpleTimeZone with no daylight rules
        // keeps the offset fixed for the whole test.
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "slot"));
        service = Robolectric.buildService(CheckTopActivityService.class).create().startCommand(0, 1);
    }

    /** What notification id 11 holds once the service has polled the started second. */
    private Notification posted() throws InterruptedException {
        // From a start 50 ms past the second, 1200 ms runs to about 250 ms into the following
        // second, past the poll of the started second.
        Thread.sleep(1200);
        return shadowOf(notifications).getNotification(11);
    }

    private Notification postedAt(DayOfWeek day, int hh, int mm, int ss) throws InterruptedException {
        startAt(day, hh, mm, ss, 50);
        return posted();
    }

    @Test
    public void launcherOpensMainActivityWhichStartsTheService() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        assertEquals(CheckTopActivityService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bootCompletedStartsTheService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the queued broadcast to its receiver before the started
        // service is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CheckTopActivityService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void postsTheSlotsReminderInTheBackground() throws InterruptedException {
        // The process is rated as a service's, the background state in which a reminder is
        // expected.
        AppStart.onTop(app, false);
        // The platform lists none of its tasks, as current ones may. A second start, as from a
        // tapped reminder, adds no second poll at the slot.
        startAt(DayOfWeek.WEDNESDAY, 10, 35, 0, 50);
        // startId 2 stands for the start that a tapped reminder sends to the already running
        // service.
        service.startCommand(0, 2);
        Notification reminder = posted();
        // The single log line under the tag "Activity" shows that the slot was handled once
        // despite the two starts.
        assertEquals(1, ShadowLog.getLogsForTag("Activity").size());
        assertEquals("Lucky Morning Open Result", shadowOf(reminder).getContentTitle());
        assertEquals("Time to check Lucky Morning Open Result!", shadowOf(reminder).getContentText());
        assertEquals(R.drawable.notify, reminder.getSmallIcon().getResId());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, reminder.sound);
        // Auto-cancel makes a tap on the reminder also remove it.
        assertTrue((reminder.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void quietWhileTheAppIsOnTop() throws InterruptedException {
        AppStart.onTop(app, true);
        // Same slot as the background test, but with the app rated top nothing is posted.
        assertNull(postedAt(DayOfWeek.WEDNESDAY, 10, 35, 0));
    }

    @Test
    public void tappingAReminderOpensMainActivity() throws Exception {
        AppStart.onTop(app, false);
        // Sending the reminder's PendingIntent makes Robolectric record the activity it starts.
        postedAt(DayOfWeek.WEDNESDAY, 13, 15, 0).contentIntent.send();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void postsOnlyAtSecondZeroOfASlotOnItsDays() throws InterruptedException {
        AppStart.onTop(app, false);
        assertEquals("Time Bazar Close Result",
                shadowOf(postedAt(DayOfWeek.SUNDAY, 15, 15, 0)).getContentTitle());
        // An hour before a real slot on the same day posts nothing.
        assertNull(postedAt(DayOfWeek.SUNDAY, 14, 15, 0));
        // One second into the slot is already too late.
        assertNull(postedAt(DayOfWeek.WEDNESDAY, 10, 35, 1));
        // Polls fall at the start of each second, so a late start still posts early in second 0.
        startAt(DayOfWeek.WEDNESDAY, 10, 34, 59, 700);
        // From 10:34:59.700 the 800 ms sleep reaches about 10:35:00.500, so the reminder came in
        // the first half of second 0.
        Thread.sleep(800);
        assertNotNull(shadowOf(notifications).getNotification(11));
    }

    @Test
    public void destroyEndsThePollingThread() throws InterruptedException {
        AppStart.onTop(app, false);
        // The thread's next poll would fall on 10:35:00.
        startAt(DayOfWeek.WEDNESDAY, 10, 34, 59, 50);
        // Destroyed before the clock reaches 10:35:00, so any reminder would have to come from a
        // thread outliving the service.
        service.destroy();
        // The wait runs to about 10:35:01.250, through the whole slot second.
        assertNull(posted());
        // Robolectric records that the service called stopSelf while it was being destroyed.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
