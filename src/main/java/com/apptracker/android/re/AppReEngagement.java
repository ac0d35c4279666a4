/*
 * Receives the alarm broadcast scheduled by AppReController, takes the shared wake lock so the
 * device stays awake, and starts AppReEngagementService, which does the work and releases that
 * lock.
 */
package com.apptracker.android.re;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.apptracker.android.advert.AppJSInterface;
import com.apptracker.android.util.AppLog;

public class AppReEngagement extends BroadcastReceiver {
    NotificationManager notificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        AppWakeLock.acquire(context);
        AppLog.i("", AppJSInterface.decodeString(""));
        
        context.startService(new Intent(context, AppReEngagementService.class));
    }
}
