/*
 * Started by AppReEngagement after each alarm. Each start sets a boolean in preferences and has a
 * new AppReController begin loading the re-engagement config; the receiver's wake lock is released
 * in a finally block whatever happens.
 */
package com.apptracker.android.re;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.apptracker.android.util.AppEncryption;
import com.apptracker.android.util.AppLog;

public class AppReEngagementService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void handleCommand(Intent intent) {
        try {
            // With START_STICKY the system can restart the service with a null intent; that case
            // skips the work but still releases the wake lock.
            if (intent != null) {
                AppLog.d("", AppEncryption.decodeString(""));
                
                Context context = getApplicationContext();
                
                SharedPreferences prefs = context.getSharedPreferences(AppWakeLock.decodeString(""),
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(AppEncryption.decodeString(""), true);
                editor.commit();
                
                // A new controller each time means its running-task guard does not see tasks
                // started by earlier controllers.
                AppReController controller = new AppReController(context);
                controller.loadReEngagement();
            }
        } catch (Exception e) {
            AppLog.printStackTrace("", e);
        } finally {
            AppWakeLock.release();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        // Asks the system to restart the service if it is killed.
        return START_STICKY;
    }
}
