/*
 * Runs a background thread that wakes at each second boundary, reads the local clock and weekday,
 * and posts a reminder notification at fixed times of day. onStartCommand starts the thread once
 * and uses the volatile running flag to refuse repeats; onDestroy clears that flag, and the thread
 * then leaves its loop and calls stopSelf. Each pass picks a title and text from a chain of time
 * checks, then a separate time-and-weekday condition decides whether to notify at all. Posting is
 * further limited by isInBackground to times when the app's own process is not in the foreground,
 * and tapping the notification opens MainActivity.
 */
package com.zalrolin.zalrolin;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import java.util.Calendar;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

public class CheckTopActivityService extends Service {
    /**
     * One second in milliseconds; the polling loop aligns its sleeps to multiples of this value.
     */
    private static final long INTERVAL = TimeUnit.SECONDS.toMillis(1);
    private static final String TAG = CheckTopActivityService.class.getSimpleName();
    /**
     * The single polling thread, created in onStartCommand on the first start only.
     */
    private Thread thread = null;
    /**
     * Reassigned on every pass of the polling loop before it is used.
     */
    private NotificationManager mManager;
    /**
     * Set to this service just before the thread starts; the thread reaches every Context call
     * through it.
     */
    private Context ctx = null;
    /**
     * Written on the main thread by onStartCommand and onDestroy and read by the polling thread;
     * volatile makes the onDestroy write visible to the thread's loop test.
     */
    private volatile boolean running = false;
    /**
     * Holds the most recently posted notification; it is written only when one is shown.
     */
    Notification lastNotification;
    Timer timer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Stopping service 'CheckTopActivityService'");
        // The thread sees this only after its current sleep, and then calls stopSelf itself.
        running = false;
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Asks for this app's own process: it is of foreground importance only while one of its
     * activities is the top activity. Current platforms list no other app's tasks.
     */
    private boolean isInBackground() {

        // getMyMemoryState fills this object with the state of the calling process, so no list of
        // processes is searched.
        ActivityManager.RunningAppProcessInfo appProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcess);
        Log.i("Activity", "importance " + appProcess.importance);

        // Any importance other than foreground, such as visible or service, counts as background
        // and allows posting.
        return appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(TAG, "Starting service 'CheckTopActivityService'");
        // A later start command finds the polling thread running and adds no second one.
        if (running) return Service.START_STICKY;
        running = true;
        // The thread reads ctx, so it must be set before the thread starts.
        ctx = this;
        timer = new Timer();

        this.thread = new Thread(new Runnable() {
            public void run() {


                do {
                    // NOTIFICATION_SERVICE is looked up on the application context, so the manager
                    // does not depend on the service's own Context.
                    mManager = (NotificationManager) ctx.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

                    //////////////////////////////// Create the new noification: /////////////////////////////

                    // This intent will be used in onClickListener when user tap at the notification:
                    Intent iOpenActivity = new Intent(ctx.getApplicationContext(), MainActivity.class);
                    // Both start empty but every path of the chain below assigns them, including
                    // the final else.
                    String notificationText = "", notificationTitle = "";

                    Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    // Request code 0 with FLAG_UPDATE_CURRENT means every pass gets the same
                    // PendingIntent back, updated in place rather than a new one each second.
                    PendingIntent piOpenActivity = PendingIntent.getActivity(ctx.getApplicationContext(), 0, iOpenActivity, PendingIntent.FLAG_UPDATE_CURRENT);

                    Notification.Builder builder = new Notification.Builder(ctx.getApplicationContext());
                    // Calendar.getInstance uses the device's default time zone, so all the checks
                    // below compare local wall-clock time.
                    Calendar calendar = Calendar.getInstance();
                    int hh = calendar.get(Calendar.HOUR_OF_DAY);
                    int mm = calendar.get(Calendar.MINUTE);
                    int ss = calendar.get(Calendar.SECOND);
                    int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                    // Each branch needs ss == 0, so it matches only within one second of the day;
                    // because the loop sleeps to each second boundary, that second is normally
                    // seen on a single pass. The first true branch sets the title, so order
                    // matters where times coincide.
                    if(hh == 10 && mm == 35 && ss == 0){
                        notificationTitle = "Lucky Morning Open Result";
                        notificationText = "Time to check Lucky Morning Open Result!";
                    }
                    else if(hh == 11 && mm == 35 && ss == 0){
                        notificationTitle = "Lucky Morning Close Result";
                        notificationText = "Time to check Lucky Morning Close Result!";
                    }
                    else if(hh == 13 && mm == 15 && ss == 0){
                        notificationTitle = "Time Bazar Open Result";
                        notificationText = "Time to check Time Bazar Open Result!";
                    }
                    else if((hh == 14 && mm == 15 && ss == 0 && dayOfWeek != Calendar.SUNDAY) || (hh == 15 && mm == 15 && ss == 0 && dayOfWeek == Calendar.SUNDAY)){
                        notificationTitle = "Time Bazar Close Result";
                        notificationText = "Time to check Time Bazar Close Result!";
                    }
                    else if(hh == 13 && mm == 35 && ss == 0){
                        notificationTitle = "Chennai Open Result";
                        notificationText = "Time to check Chennai Open Result!";
                    }
                    else if(hh == 14 && mm == 35 && ss == 0){
                        notificationTitle = "Chennai Close Result";
                        notificationText = "Time to check Chennai Close Result!";
                    }
                    else if(hh == 14 && mm == 5  && ss == 0){
                        notificationTitle = "Delhi Open Result";
                        notificationText = "Time to check Delhi Open Result!";
                    }
                    else if(hh == 15 && mm == 5  && ss == 0){
                        notificationTitle = "Delhi Close Result";
                        notificationText = "Time to check Delhi Close Result!";
                    }
                    else if(hh == 15 && mm == 20  && ss == 0){
                        notificationTitle = "Milan Day Open Result";
                        notificationText = "Time to check Milan Day Open Result!";
                    }
                    else if(hh == 17 && mm == 20  && ss == 0){
                        notificationTitle = "Milan Day Close Result";
                        notificationText = "Time to check Milan Day Close Result!";
                    }
                    else if(hh == 15 && mm == 25  && ss == 0){
                        notificationTitle = "Rajdhani Day Open Result";
                        notificationText = "Time to check Rajdhani Day Open Result!";
                    }
                    else if(hh == 17 && mm == 25  && ss == 0){
                        notificationTitle = "Rajdhani Day Close Result";
                        notificationText = "Time to check Rajdhani Day Close Result!";
                    }
                    else if(hh == 16 && mm == 20  && ss == 0 ){
                        notificationTitle = "Kalyan Open Result";
                        notificationText = "Time to check Kalyan Open Result!";
                    }
                    else if(hh == 18 && mm == 20  && ss == 0 && dayOfWeek != Calendar.SUNDAY){
                        notificationTitle = "Kalyan Close Result";
                        notificationText = "Time to check Kalyan Close Result!";
                    }
                    else if(hh == 17 && mm == 40  && ss == 0 && dayOfWeek != Calendar.SUNDAY){
                        notificationTitle = "Lucky Day Open Result";
                        notificationText = "Time to check Lucky Day Open Result!";
                    }
                    else if(hh == 18 && mm == 40  && ss == 0){
                        notificationTitle = "Lucky Day Close Result";
                        notificationText = "Time to check Lucky Day Close Result!";
                    }
                    else if(hh == 19 && mm == 40  && ss == 0){
                        notificationTitle = "Lucky Night Open Result";
                        notificationText = "Time to check Lucky Night Open Result!";
                    }
                    else if(hh == 20 && mm == 40  && ss == 0){
                        notificationTitle = "Lucky Night Close Result";
                        notificationText = "Time to check Lucky Night Close Result!";
                    }
                    else if(hh == 21 && mm == 20  && ss == 0){
                        notificationTitle = "Milan Night Open Result";
                        notificationText = "Time to check Milan Night Open Result!";
                    }
                    else if(hh == 23 && mm == 20  && ss == 0){
                        notificationTitle = "Milan Night Close Result";
                        notificationText = "Time to check Milan Night Close Result!";
                    }
                    else if(hh == 21 && mm == 25  && ss == 0){
                        notificationTitle = "Rajdhani Night Open Result";
                        notificationText = "Time to check Rajdhani Night Open Result!";
                    }
                    else if(hh == 0 && mm == 5  && ss == 0){
                        notificationTitle = "Rajdhani Night Close Result";
                        notificationText = "Time to check Rajdhani Night Close Result!";
                    }
                    else if(hh == 21 && mm == 5  && ss == 0 ){
                        notificationTitle = "Kolkata Open Result";
                        notificationText = "Time to check Kolkata Open Result!";
                    }
                    else if(hh == 22 && mm == 5  && ss == 0){
                        notificationTitle = "Kolkata Close Result";
                        notificationText = "Time to check Kolkata Close Result!";
                    }
                    else if(hh == 21 && mm == 35  && ss == 0 ){
                        notificationTitle = "Pune Open Result";
                        notificationText = "Time to check Pune Open Result!";
                    }
                    else if(hh == 22 && mm == 35  && ss == 0){
                        notificationTitle = "Pune Close Result";
                        notificationText = "Time to check Pune Close Result!";
                    }
                    else if(hh == 21 && mm == 40  && ss == 0 && dayOfWeek != Calendar.SUNDAY && dayOfWeek != Calendar.SATURDAY){
                        notificationTitle = "Mumbai Open Result";
                        notificationText = "Time to check Mumbai Open Result!";
                    }
                    else if(hh == 0 && mm == 15  && ss == 0 && dayOfWeek != Calendar.SUNDAY && dayOfWeek != Calendar.MONDAY){
                        notificationTitle = "Mumbai Close Result";
                        notificationText = "Time to check Mumbai Close Result!";
                    }
                    else{
                        // Fallback title used on every pass where no branch matches; it is shown
                        // only if the condition further below still holds at that second.
                        notificationTitle = "Matka Result";
                        notificationText = "Time to check Matka Result!";
                    }

                    builder.setContentTitle(notificationTitle);
                    builder.setContentText(notificationText);
                    // R.drawable.notify is the small status-bar icon, which the builder needs for
                    // the notification to display.
                    builder.setSmallIcon(R.drawable.notify);
                    builder.setContentIntent(piOpenActivity);
                    builder.setSound(soundUri);
                    // Auto-cancel removes the notification from the shade once the user taps it
                    // and MainActivity opens.
                    builder.setAutoCancel(true);


                    // This list, not the title chain above, decides whether anything is posted,
                    // and it checks its own weekday rules. For example, at 16:20:00 on a Sunday
                    // the title chain still picks a title, but this condition is false, so nothing
                    // is shown.
                    if(hh == 10 && mm == 35 && ss == 0
                            || hh == 11 && mm == 35 && ss == 0
                            || hh == 13 && mm == 15 && ss == 0
                            || hh == 14 && mm == 15 && ss == 0 && dayOfWeek != Calendar.SUNDAY
                            || hh == 15 && mm == 15 && ss == 0 && dayOfWeek == Calendar.SUNDAY
                            || hh == 13 && mm == 35 && ss == 0
                            || hh == 14 && mm == 35 && ss == 0
                            || hh == 14 && mm == 5  && ss == 0
                            || hh == 15 && mm == 5  && ss == 0
                            || hh == 15 && mm == 20  && ss == 0
                            || hh == 17 && mm == 20  && ss == 0
                            || hh == 15 && mm == 25  && ss == 0 && dayOfWeek != Calendar.SUNDAY
                            || hh == 17 && mm == 25  && ss == 0 && dayOfWeek != Calendar.SUNDAY
                            || hh == 16 && mm == 20  && ss == 0 && dayOfWeek != Calendar.SUNDAY
                            || hh == 18 && mm == 20  && ss == 0 && dayOfWeek != Calendar.SUNDAY
                            || hh == 17 && mm == 40  && ss == 0 && dayOfWeek != Calendar.SUNDAY
                            || hh == 18 && mm == 40  && ss == 0
                            || hh == 19 && mm == 40  && ss == 0
                            || hh == 20 && mm == 40  && ss == 0
                            || hh == 21 && mm == 20  && ss == 0 && dayOfWeek != Calendar.SUNDAY
                            || hh == 23 && mm == 20  && ss == 0 && dayOfWeek != Calendar.SUNDAY
                            || hh == 21 && mm == 25  && ss == 0 && dayOfWeek != Calendar.SUNDAY && dayOfWeek != Calendar.SATURDAY
                            || hh == 0 && mm == 5  && ss == 0 && dayOfWeek != Calendar.SUNDAY && dayOfWeek != Calendar.MONDAY
                            || hh == 21 && mm == 5  && ss == 0
                            || hh == 22 && mm == 5  && ss == 0
                            || hh == 21 && mm == 35  && ss == 0
                            || hh == 22 && mm == 35  && ss == 0
                            || hh == 21 && mm == 40  && ss == 0 && dayOfWeek != Calendar.SUNDAY && dayOfWeek != Calendar.SATURDAY
                            || hh == 0 && mm == 15  && ss == 0&& dayOfWeek != Calendar.SUNDAY && dayOfWeek != Calendar.MONDAY) {

                        // Called only on the few matching seconds, so the importance lookup and
                        // its log line do not run every second.
                        if (isInBackground()) {
                            // Show the notification:
                            lastNotification = builder.getNotification();
                            // A fixed id means a later reminder replaces an earlier one still in
                            // the shade instead of stacking beside it.
                            mManager.notify(11, lastNotification);
                        }

                    }
                    // Sleeps to the start of the next second, so the loop's own work can't
                    // drift past a second 0. An interrupt only ends the sleep early; the loop
                    // still continues while running is true.
                    try {
                        // Example: at 1234567 ms, 1234567 % 1000 is 567, so the thread sleeps 433
                        // ms and wakes at 1235000, the next second boundary.
                        Thread.sleep(INTERVAL - System.currentTimeMillis() % INTERVAL);
                    } catch (InterruptedException e) {
                        Log.i(TAG, "Thread interrupted: 'CheckTopActivityService'");
                    }

                } while (running);

                // Reached only once running is false, which in this class happens only in
                // onDestroy.
                stopSelf();
            }
        });

        // The thread is started after ctx and running are set, so its first pass sees both.
        this.thread.start();
        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // then runs again on the new instance and starts its one thread.
        return Service.START_STICKY;
    }
}
