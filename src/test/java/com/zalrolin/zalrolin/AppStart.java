/*
 * Drives the app by hand in Robolectric and watches its reminders. It rates the process as top
 * before the launch and as a service only after the activity has stopped, so the service starts
 * with the app in front and then sees it go home. It builds the service from the start intent that
 * MainActivity recorded, then polls notification id 11 every 100 ms and prints each newly posted
 * reminder. AppTest uses onTop to set the same state.
 */
package com.zalrolin.zalrolin;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start, not a test: runs the app in Robolectric, which stands in for the phone, as the
 * launcher would, goes home and prints each reminder posted for -Dseconds (default 60). The
 * phone's clock is the default time zone (TZ). Run by `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Makes the phone rate this app's process as the top activity's or as a service's. */
    static void onTop(Application app, boolean appOnTop) {
        // A single entry for this app's own pid is all the shadow ActivityManager will report,
        // since setProcesses sets the whole list.
        ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = appOnTop ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
    }

    @Test
    public void run() throws InterruptedException {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        onTop(app, true);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // The phone would run the service that MainActivity asked for; Robolectric only records it.
        Robolectric.buildService(CheckTopActivityService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // Pausing and stopping the activity before rating the process as a service matches leaving
        // to the home screen.
        activity.pause().stop();
        onTop(app, false);
        // %tT prints the hour, minute and second of a Calendar in the default time zone, the
        // phone's clock.
        System.out.printf("%tT app started, now on the home screen%n", Calendar.getInstance());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = null;
        // Integer.getInteger falls back to 60 when the property is absent or not a number; for
        // example, -Dseconds=120 gives a 120000 ms run.
        for (long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
                System.currentTimeMillis() < end; Thread.sleep(100)) {
            Notification posted = shadowOf(notifications).getNotification(11);
            // Identity, not equality, decides what is new: a repost under id 11 is a new object
            // and prints, while the same object seen on later polls is skipped.
            if (posted != null && posted != shown) {
                shown = posted;
                System.out.printf("%tT reminder: %s - %s%n", Calendar.getInstance(),
                        shadowOf(posted).getContentTitle(), shadowOf(posted).getContentText());
            }
        }
    }
}
