/*
 * Turns each incoming GCM push into a single app notification. onMessageReceived pulls the "msg"
 * text and an optional product_id out of the payload. showNotification builds a notification whose
 * tap target depends on getCurrentActivity: the main activity from ConfigHelper when this app
 * already has a task on top, otherwise SplashActivity. The product_id travels with the tap as an
 * intent extra.
 */
package com.gartavio.core.gcm;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.gartavio.core.helper.ConfigHelper;
import com.gartavio.lovely.R;
import com.gartavio.lovely.SplashActivity;
import com.google.android.gms.gcm.GcmListenerService;

import java.util.List;

public class GcmIntentService extends GcmListenerService {

    /**
     * Every notification uses this id, so a new message replaces the one already shown instead of
     * stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    public static final String CHANNEL_01_ID = "channel_01";
    public static final String TAG = "GcmIntentService";

    @Override
    public void onMessageReceived(String from, Bundle extras) {
        Log.i(TAG, "Received extras: " + extras.toString());

        // Defaults to an empty string when the payload has no product_id, so the extra is still
        // set.
        String product_id = "";
        if (extras.containsKey("product_id"))
            product_id = extras.getString("product_id");

        showNotification(extras.getString("msg"), product_id);
    }

    private void showNotification(String message, String product_id) {

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Without a NotificationManager nothing is shown and the message is dropped.
        if (mNotificationManager != null) {

            Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.soundbling);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setVisibility(2)
                            .setSound(alarmSound)
                            .setSmallIcon(R.mipmap.icn_noti)
                            .setContentTitle(message);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

            Intent resultIntent;
            // The parent stack matches the chosen activity, so Back from it goes to that
            // activity's declared parents.
            if (getCurrentActivity()) {
                resultIntent = new Intent(this, ConfigHelper.getMainType());
                stackBuilder.addParentStack(ConfigHelper.getMainType());
            } else {
                resultIntent = new Intent(this, SplashActivity.class);
                stackBuilder.addParentStack(SplashActivity.class);
            }

            resultIntent.putExtra("product_id", product_id);
            stackBuilder.addNextIntent(resultIntent);
            // FLAG_CANCEL_CURRENT discards any earlier pending intent with request code 0, so a
            // tap opens with the newest product_id rather than an older extra.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);

            mBuilder.setContentIntent(resultPendingIntent);

            // From Android O a notification needs a channel. Creating it on every message does not
            // duplicate a channel that already exists with this id.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_01_ID, getString(R.string.service_gcm_alarm), NotificationManager.IMPORTANCE_HIGH);
                mNotificationManager.createNotificationChannel(channel);
                mBuilder.setChannelId(CHANNEL_01_ID);
            }

            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
    }


    // True when one of this app's activities is on top of a running task.
    public boolean getCurrentActivity() {
        // Stays false if no listed task's top activity belongs to this package.
        boolean result = false;
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Looks at no more than 5 tasks. A match is any top activity of this app's package.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(5);
        for (ActivityManager.RunningTaskInfo runningTaskInfo : taskInfo) {
            // Logs every inspected top activity, including those of other apps, at error level.
            Log.e(TAG, runningTaskInfo.topActivity.getClassName());
            if (runningTaskInfo.topActivity.getPackageName().equals(getPackageName())) {
                result = true;
                break;
            }
        }

        return result;
    }
}
