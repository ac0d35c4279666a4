/*
 * Runs a re-engagement cycle. loadReEngagement starts an AppRequest.AppReTask for a URL kept in
 * shared preferences, and setResults turns the returned JSON into a ReConfig.
 * reEngagementInitialized then schedules a wake-up broadcast to AppReEngagement and, when a stored
 * boolean is true, posts a notification. That notification opens the first resolvable activity of
 * the host package and shows the app icon and the config's title and content. When no results or
 * config are held, showNotification falls back to scheduleAlarm, which spaces retries using a
 * counter kept in preferences.
 */
package com.apptracker.android.re;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.RemoteViews;

import com.apptracker.android.BuildConfig;
import com.apptracker.android.nativead.ATNativeAdOptions;
import com.apptracker.android.request.AppRequest;
import com.apptracker.android.util.AppLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class AppReController {
   
    protected Context context;
    /**
     * The last request started by this controller; loadReEngagement starts a new one only while
     * this is null or FINISHED, so at most one runs per controller instance.
     */
    private AppRequest.AppReTask task = null;
    /**
     * Raw JSON from setResults; it is only ever replaced by a non-null value, so a later null call
     * clears config but leaves the previous results here.
     */
    private JSONObject results;
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    /**
     * Parsed form of results; both results and config must be non-null for reEngagementInitialized
     * to schedule and for showNotification to post.
     */
    private ReConfig config;
    
    static int initCount = 0;
    
    public AppReController(Context context) {
        this.context = context;
    }
    
    /**
     * Scheduling happens before the flag check, so the next alarm is set even when no notification
     * follows. A false value is committed before showNotification runs, so that write stands even
     * if posting then fails; with no config, showNotification only reschedules.
     */
    public void reEngagementInitialized() {
        if (results != null && config != null) {
            scheduleReengagementAlarm();
        }
        SharedPreferences prefs = context.getSharedPreferences(ATNativeAdOptions.decodeString(""), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        
        // Check for notifications
        if (prefs.getBoolean(BuildConfig.decodeString(""), false)) {
            editor.putBoolean(ATNativeAdOptions.decodeString(""), false);
            editor.commit();
            showNotification();
        }
    }
    
    /**
     * Requires both results and config; otherwise it only reschedules through scheduleAlarm, so a
     * missing config turns a due notification into another alarm.
     */
    private void showNotification() {
        if (results != null && config != null) {
            context.getSharedPreferences(BuildConfig.decodeString(""), Context.MODE_PRIVATE);
            NotificationManager notificationManager = (NotificationManager)
                        context.getSystemService(ATNativeAdOptions.decodeString(""));
            
            Class<?> activityClass = null;
            try{
                PackageManager pm = context.getPackageManager();
                Intent intentMain = new Intent(BuildConfig.decodeString(""), null);
                intentMain.addCategory(ATNativeAdOptions.decodeString(""));
                intentMain.setPackage(context.getPackageName());
                List<ResolveInfo> appActivities = pm.queryIntentActivities(intentMain, 0);
                // Activities are tried in the order the query returns them; the first whose class
                // loads through Class.forName wins, and load failures are swallowed so the loop
                // moves on.
                for(ResolveInfo ri: appActivities){
                    try{
                        // find the first activity available
                        String cls = ri.activityInfo.name;
                        activityClass = Class.forName(cls);
                        
                        AppLog.d("", BuildConfig.decodeString("") + cls);
                        break;
                    }catch(Exception e){}
                }
            }catch(Exception e){}
            // without an activity to open there is no notification to show
            if (activityClass == null) return;
            
            Intent intent = new Intent(context, activityClass);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
            
            // Stays -1 when the application info lookup fails, and that value is still passed on
            // to the notification.
            int icon = -1;
            try {
                icon = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), 0).icon;
            } catch (Exception e) {
                AppLog.e("", ATNativeAdOptions.decodeString("") + e.getMessage());
            }
            
            AppLog.d("", BuildConfig.decodeString("") + icon);
            
            CharSequence contentTitle;
            CharSequence contentText;
            CharSequence ticker;
            // config was checked non-null above; if reading its fields fails anyway, the method
            // returns without posting.
            try {
                contentTitle = config.title;
                contentText = config.content;
                ticker = config.title;
            } catch (Exception e) {
                return;
            }
            
            // Passing null RemoteViews sends postNotification down its basic-layout branch.
            postNotification(context, icon, ticker, contentTitle, contentText, notificationManager, contentIntent, null);
        } else {
            scheduleAlarm();
        }
    }
    
    /**
     * Returns true only after notify succeeds; any exception yields false. The finally block
     * releases the shared wake lock on both outcomes, including the early return from the catch.
     */
    private boolean postNotification(Context context, int icon, CharSequence ticker, CharSequence contentTitle, CharSequence contentText,
                NotificationManager notificationManager, PendingIntent contentIntent, RemoteViews rv) {
        
        AppLog.d("", BuildConfig.decodeString(""));
        
        boolean notified = false;
        
        long when = System.currentTimeMillis();
        try {
            
            Notification notification = new Notification(icon, ticker, when);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            
            // Custom layout path sets the intent and view directly; showNotification never reaches
            // it because it passes null.
            if (rv != null) { // Custom layout
                notification.contentIntent = contentIntent;
                notification.contentView = rv;
                
            } else { // Default to basic layout
                // Below Honeycomb the content is set through a method found by reflection that
                // takes a Context, two CharSequence values and a PendingIntent; any reflection
                // failure is only logged, and the notification is still posted without that
                // content.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { // API Level < HC
                    
                    AppLog.d("", ATNativeAdOptions.decodeString(""));

                    try {
                        Method setLatestEventInfo = notification.getClass().getMethod( BuildConfig.decodeString(""), Context.class,
                                CharSequence.class, CharSequence.class, PendingIntent.class);
                        setLatestEventInfo.invoke(notification, context, contentTitle, contentText, contentIntent);
                    } catch (NoSuchMethodException e) {
                        AppLog.printStackTrace("", e);
                    } catch (IllegalAccessException e) {
                        AppLog.printStackTrace("", e);
                    } catch (IllegalArgumentException e) {
                        AppLog.printStackTrace("", e);
                    } catch (InvocationTargetException e) {
                        AppLog.printStackTrace("", e);
                    }
                } else {
                    
                    AppLog.d("", ATNativeAdOptions.decodeString(""));
                    
                    // Honeycomb and later build a fresh Notification that replaces the one
                    // constructed above, so setAutoCancel restores the auto-cancel behaviour the
                    // flag gave the old object.
                    Notification.Builder builder = new Notification.Builder(context);
                    builder.setWhen(when);
                    builder.setTicker(ticker);
                    builder.setSmallIcon(icon);
                    builder.setContentIntent(contentIntent);
                    builder.setContentTitle(contentTitle);
                    builder.setContentText(contentText);
                    builder.setAutoCancel(true);
                    notification = builder.getNotification();
                }
            }
            
            // A fixed id of 800 means each post replaces the previous notification instead of
            // stacking another one.
            notificationManager.notify(800, notification);
            notified = true;
            
            // Counted only after notify returned, so a failed post leaves the count unchanged.
            incrementNotificationCount();
            
        } catch (Exception e) {
            return false;
        } finally {
            AppWakeLock.release();
        }
        
        return notified;
    }
    
    /**
     * Reads an int defaulting to 0 and commits it plus one; commit writes synchronously before
     * returning.
     */
    private void incrementNotificationCount() {
        AppLog.i("", ATNativeAdOptions.decodeString(""));
        
        SharedPreferences prefs = context.getSharedPreferences(BuildConfig.decodeString(""), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        
        int totalNotifications = prefs.getInt(ATNativeAdOptions.decodeString(""), 0);
        editor.putInt(BuildConfig.decodeString(""), totalNotifications + 1);
        editor.commit();
    }
    
    public void loadReEngagement() {
        boolean loadTask = true;
        if (task != null) {
            AppLog.i("", ATNativeAdOptions.decodeString("") + task.getStatus());
            // A task that is pending or running blocks a new load; only a finished one is
            // replaced.
            if (task.getStatus() == AsyncTask.Status.FINISHED)
            {
                loadTask = true;
            } else {
                loadTask = false;
            }
        }
        
        if (loadTask) 
        {
            SharedPreferences prefs = context.getSharedPreferences(BuildConfig.decodeString(""), Context.MODE_PRIVATE);
            // When no URL is stored the task still starts, with an empty string.
            String fullConfigURL = prefs.getString(ATNativeAdOptions.decodeString(""), "");
            task = new AppRequest.AppReTask(this, context, fullConfigURL);
            task.execute("");
        } else {
            AppLog.i("", BuildConfig.decodeString(""));
        }
    }
    
    /**
     * Spaces retries using a counter stored as a string and parsed with Integer.parseInt; a
     * non-numeric stored value throws NumberFormatException, which is not caught here.
     */
    private void scheduleAlarm() {
        SharedPreferences prefs = context.getSharedPreferences(BuildConfig.decodeString(""), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        
        long totalNotifications = Integer.parseInt(prefs.getString(ATNativeAdOptions.decodeString(""), BuildConfig.decodeString("")));
        
        long currentTimeMillis = System.currentTimeMillis();
        long timeToSchedule = currentTimeMillis + 10000;
        // Above 25 the delay is a stored number of seconds (0 if absent, so the alarm fires at
        // once) and the counter is overwritten. At or below 25 the delay is always 10 s and the
        // counter goes up by one; the two lower branches differ only in their log line. Example:
        // counter 7 gives an alarm in 10 s and stores "8"; counter 26 with 3600 stored gives an
        // alarm one hour ahead.
        if (totalNotifications > 25) {
            long waitTime = prefs.getLong(ATNativeAdOptions.decodeString(""), 0);
            AppLog.i("", BuildConfig.decodeString("") + waitTime + ATNativeAdOptions.decodeString(""));
            AppLog.i("", BuildConfig.decodeString("") + totalNotifications);
            
            timeToSchedule = currentTimeMillis + (waitTime * 1000);
            editor.putString(ATNativeAdOptions.decodeString(""), BuildConfig.decodeString(""));
            editor.commit();
        } else if (totalNotifications % 5 == 0 && totalNotifications > 0) {
            timeToSchedule = currentTimeMillis + 10000;
            
            AppLog.i("", ATNativeAdOptions.decodeString("") + totalNotifications);
            editor.putString(BuildConfig.decodeString(""), "" + (totalNotifications + 1));
            editor.commit();
        } else {
            AppLog.i("", ATNativeAdOptions.decodeString("") + totalNotifications);
            editor.putString(BuildConfig.decodeString(""), "" + (totalNotifications + 1));
            editor.commit();
        }
        
        
        alarmManager = (AlarmManager) context.getSystemService(ATNativeAdOptions.decodeString(""));
        
        // Same target class, request code 0 and FLAG_UPDATE_CURRENT as scheduleReengagementAlarm,
        // so both yield the same PendingIntent and each set replaces any alarm already pending for
        // it.
        Intent intent = new Intent(context, AppReEngagement.class);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        
        try {
            // Failures to set the alarm are logged and not rethrown.
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeToSchedule, pendingIntent);
        } catch (Exception e) {
            AppLog.printStackTrace("", e);
        }
    }
    
    /**
     * Cancels any pending alarm for this PendingIntent, then sets one reengagementstart seconds
     * ahead; a negative value leaves none scheduled. Example: 3600 sets the alarm one hour from
     * now. The 1000L factor keeps the multiplication in long arithmetic, so a value such as
     * 3,000,000 s does not overflow int.
     */
    private void scheduleReengagementAlarm() {
        AppLog.i("", ATNativeAdOptions.decodeString(""));
        
        SharedPreferences prefs = context.getSharedPreferences(BuildConfig.decodeString(""), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        
        int startWaitLength = config.reengagementstart;
        
        Intent intent = new Intent(context, AppReEngagement.class);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        
        Calendar cal = Calendar.getInstance();
        long currentTimeInMillis = System.currentTimeMillis();
        try {
            alarmManager = (AlarmManager) context.getSystemService(ATNativeAdOptions.decodeString(""));
            alarmManager.cancel(pendingIntent);
            
            if (startWaitLength >= 0) {
                AppLog.d("", BuildConfig.decodeString("") + cal.getTimeInMillis() + ATNativeAdOptions.decodeString("") + currentTimeInMillis);
                AppLog.d("", BuildConfig.decodeString(""));
                
                // The base time is the Calendar instance; currentTimeInMillis is only logged.
                alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + (startWaitLength * 1000L), pendingIntent);
                
                // The wait is stored as a long in seconds, not as the absolute alarm time.
                editor.putLong(ATNativeAdOptions.decodeString(""), startWaitLength);
                editor.commit();
            } else {
                AppLog.d("", BuildConfig.decodeString(""));
            }
        } catch (Exception e) {
            AppLog.e("", ATNativeAdOptions.decodeString("") + e.getMessage());
            AppLog.printStackTrace("", e);
        }
    }
    
    /**
     * A null argument clears config, which stops reEngagementInitialized from scheduling; a
     * non-null argument can still leave config null when parsing fails.
     */
    public void setResults(JSONObject results) {
        if (results != null) {
            this.results = results;
            context.getSharedPreferences(BuildConfig.decodeString(""), Context.MODE_PRIVATE).edit();
            
            this.config = fromJSONObject(this.results);
        } else {
            this.config = null;
        }
    }
    
    /**
     * Reads two nested objects from the JSON. getJSONObject, getInt and getString throw on missing
     * or mistyped entries, and the catch turns any such failure into null, so a partly filled
     * ReConfig is never returned. A null json also gives null.
     */
    public static ReConfig fromJSONObject(JSONObject json) {
        ReConfig result = null;
        if (json != null) {
            try {
                JSONObject jsonConfig = json.getJSONObject("");
                JSONObject jsonMessage = json.getJSONObject(BuildConfig.decodeString(""));
                if (jsonConfig != null && jsonMessage != null) {
                    
                    result = new ReConfig();
                    
                    result.reengagementstart = jsonConfig.getInt(ATNativeAdOptions.decodeString(""));
                    result.title = jsonMessage.getString(BuildConfig.decodeString(""));
                    result.content = jsonMessage.getString(ATNativeAdOptions.decodeString(""));
                    
                    AppLog.i("", BuildConfig.decodeString("") + result.reengagementstart + ATNativeAdOptions.decodeString("") + result.title
                            + BuildConfig.decodeString("") + result.content);
                }
            } catch (Exception e) {
                return null;
            }
        }
        return result;
    }
    
    /**
     * Holder filled by fromJSONObject; reengagementstart is a delay in seconds that
     * scheduleReengagementAlarm multiplies by 1000, and a negative value means no alarm.
     */
    public static class ReConfig {
        public int reengagementstart;
        public String title;
        public String content;
        
        public ReConfig() {}
    }
}
