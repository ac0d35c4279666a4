/*
 * Keeps a queue of tracking URLs in a local SQLite "metrics" table and replays them over HTTP on a
 * background looper thread once the network is back. addMetricURLToDB stores each distinct URL
 * with its insertion time and an expiry at the next UTC midnight. runMetricsQueueThread starts a
 * looper thread whose handler runs the send task. That task sends every row not yet expired,
 * deletes every row it visits, and reschedules itself a minute later when connectivity is missing.
 * The handler, the attempts counter and the isRunning flag are shared between callers and that
 * looper thread.
 */
package com.pelmevex.android.trackers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.impl.ManifestManagerImpl;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Scanner;
import java.util.TimeZone;

public class OfflineMetrics {

    /**
     * Opened writable in the constructor through the helper, so every query and insert can run as
     * soon as the instance exists.
     */
    private SQLiteDatabase database;
    private MetricsSQLite metricsDBhelper;
    private Context context;

    /**
     * Bound to the looper thread's Looper and null until that thread has run Looper.prepare;
     * addDelayed and postMetricEventViaWebView post to it.
     */
    private Handler handler;

    private Thread looperThread;

    /**
     * Set while a send cycle is scheduled or running and cleared only when a pass finds the queue
     * empty or processes every row; canRunMetrics refuses to start while it is set.
     */
    private volatile boolean isRunning;

    /**
     * Counts reschedules caused by lost connectivity and is reset to 0 after a full pass, so at
     * most 10 retries a minute apart happen, about ten minutes in all.
     */
    private int attempts = 0;
    private final int MILISECONDS_UNTIL_ATTEMPT = 60000;
    private final int MAX_ATTEMPTS = 10;

    /**
     * The order must match the indexes 0 to 3 read in cursorToMetrics.
     */
    private String[] columns = { "_id",
            "url", "timestamp",
            "timestamp_expiration" };

    private static OfflineMetrics instance = null;

    /**
     * The context from the first call is kept for the life of the process; later contexts are
     * ignored.
     */
    public static synchronized OfflineMetrics getInstance(Context context) {
        if (instance == null) {
            instance = new OfflineMetrics(context);
        }
        return instance;
    }

    public OfflineMetrics(Context context) {
        this.context = context;
        metricsDBhelper = new MetricsSQLite(context);
        open();
    }

    public synchronized boolean isRunning() {
        return this.isRunning;
    }

    public synchronized void setRunning(boolean running) {
        this.isRunning = running;
    }

    /**
     * Reads the whole table just to test for emptiness, so the cost grows with the queue.
     */
    public boolean canRunMetrics() {
        return ManifestManagerImpl.getInstance().getManifest().hasOfflineMetrics() && !getMetricsList().isEmpty() && !isRunning();
    }

    public synchronized void runMetricsQueueThread()  {
        try {
            // The new thread takes over the queue, so the previous one's looper is ended.
            if (handler != null) {
                handler.getLooper().quit();
            }
            // The handler is assigned on the new thread, so right after this method returns it can
            // still be null or the previous one.
            looperThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    Looper.prepare();
                    handler = new Handler();
                    isRunning = true;

                    handler.post(attemptToSendMetrics());

                    Looper.loop();
                }
            });

            // A daemon thread does not keep the JVM from exiting, and minimum priority keeps
            // replay behind UI work.
            looperThread.setDaemon(true);
            looperThread.setPriority(Thread.MIN_PRIORITY);
            //exception may be thrown here
            looperThread.start();
        } catch (Exception e) {
            Loggy.service("Error processing queue" + e.getMessage());
        }
    }

    /**
     * Does nothing until a looper thread exists; schedules one extra attempt 60 seconds later
     * without touching the attempts counter.
     */
    public void addDelayed () {
        try {
            if(handler != null && looperThread != null) {
                isRunning = true;
                handler.postDelayed(attemptToSendMetrics(), MILISECONDS_UNTIL_ATTEMPT);
            }
        } catch (Exception e) {
            if(Loggy.Enabled) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Each call builds a fresh Runnable so a reschedule posts a new task. Example: three queued
     * rows and the connection drops before the second: the first is sent and deleted, complete
     * becomes false, and a retry is posted one minute later with attempts incremented.
     */
    private Runnable attemptToSendMetrics() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    if (isInternetAvailable()) {
                        boolean complete = true;
                        ArrayList<Metrics> listOfMetrics = getMetricsList();

                        if(!listOfMetrics.isEmpty()) {
                            for(Metrics metrics:listOfMetrics) {

                                // Connectivity is checked again before each row, so a long queue
                                // stops as soon as the device goes offline.
                                if (!isInternetAvailable()) {
                                    complete = false;
                                    break;
                                }

                                if (isCachedURLStillValid(metrics)) {
                                    postMetricEvent(metrics.getURL());
                                }

                                // Deleted whether or not the send worked, because postMetricEvent
                                // swallows its errors; expired rows are dropped unsent here too.
                                deleteMetricURL(metrics);
                            }

                            if (!complete) {
                                if (attempts < MAX_ATTEMPTS) {
                                    handler.postDelayed(attemptToSendMetrics(), MILISECONDS_UNTIL_ATTEMPT);
                                    attempts++;
                                }
                            } else {
                                attempts = 0;
                                isRunning = false;
                            }
                        } else {
                            attempts = 0;
                            isRunning = false;
                        }

                    } else if(attempts < MAX_ATTEMPTS) {
                        handler.postDelayed(attemptToSendMetrics(), MILISECONDS_UNTIL_ATTEMPT);
                        attempts++;
                    }

                } catch (Exception e) {
                    if(Loggy.Enabled) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    public boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // A network that is still connecting already counts as available.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * The response body is read only for logging; any failure is logged and swallowed, so callers
     * cannot tell whether the send succeeded.
     */
    public void postMetricEvent(String metricUrl)  {
        try {
            Loggy.tracker("Metrics " + metricUrl);
            URL url = new URL(metricUrl);

            HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            try {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                Loggy.tracker("Metrics" + convertStreamToString(in));

            } finally {
                urlConnection.disconnect();
            }
        } catch(Exception e) {
            Loggy.tracker("Exception failed to send offline metric", e);
        }
    }
    static String convertStreamToString(InputStream is) {
        // The "\\A" delimiter matches only the start of input, so next() returns the whole stream;
        // an empty stream yields "".
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }


    /**
     * Sends on the looper thread; if the handler is still null, the resulting exception is caught
     * and only printed.
     */
    public void postMetricEventViaWebView(final String url) {
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    postMetricEvent(url);
                }
            });
        } catch (Exception e) {
            if(Loggy.Enabled) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void open() throws SQLException {
        database = metricsDBhelper.getWritableDatabase();
    }

    public synchronized void close() {
        metricsDBhelper.close();
    }

    /**
     * A URL already queued, matched exactly, is not inserted again.
     */
    public void addMetricURLToDB(String URL) {
        try {
            if(!checkIfURLExistsInQuery(URL)) {
                ContentValues values = new ContentValues();
                values.put("url", URL);
                values.put("timestamp", getUTCTimeStamp());
                values.put("timestamp_expiration", getUTCTimeStampExpiration());
                database.insert("metrics", null,
                        values);
            }
        } catch (Exception e) {
            if(Loggy.Enabled) {
                e.printStackTrace();
            }
        }
    }

    private boolean checkIfURLExistsInQuery(String url) {
        boolean result = false;
        // The limit "1" makes the count 0 or 1, enough for an existence test.
        Cursor cursor = database.query("metrics",
                new String[] { "url" }, "url" + " =?", new String[] { url }, null, null, null, "1");

        if (cursor != null) {
              result = cursor.getCount() > 0;
            cursor.close();
        }

        return result;
    }

    public void deleteMetricURL(Metrics metrics) {
        try {
            database.delete("metrics", "_id" + " = " + metrics.getId(), null);
        } catch(Exception e) {
            if(Loggy.Enabled) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On a failure midway, the rows read so far are returned instead of an exception, possibly an
     * empty list.
     */
    public synchronized ArrayList<Metrics> getMetricsList()  {

        ArrayList<Metrics> metricsArrayList = new ArrayList<>();
        Cursor cursor;

        try {
            cursor = database.query("metrics", columns, null, null, null, null, null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                Metrics metrics = cursorToMetrics(cursor);
                metricsArrayList.add(metrics);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            if(Loggy.Enabled) {
                e.printStackTrace();
            }
        }

        return metricsArrayList;

    }

    private Metrics cursorToMetrics(Cursor cursor) {
        return new Metrics(cursor.getLong(0), cursor.getString(1), cursor.getLong(2), cursor.getLong(3));
    }

    /**
     * A row stays valid up to and including its expiry instant; one stored at 15:30 UTC is sent
     * until midnight UTC and dropped afterwards.
     */
    private boolean isCachedURLStillValid(Metrics metrics) {
        return (metrics.getTimeStampExpiraton() - getUTCTimeStamp()) >= 0;
    }

    private long getUTCTimeStamp() {
        // getTimeInMillis is epoch milliseconds whatever the zone. The UTC zone only matters for
        // the field arithmetic in getUTCTimeStampExpiration.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        return cal.getTimeInMillis();
    }

    // Midnight UTC at the start of the next day.
    private long getUTCTimeStampExpiration() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        // The Calendar is lenient, so adding a day on the last day of a year rolls over into the
        // next year.
        cal.set(Calendar.DAY_OF_YEAR,  cal.get(Calendar.DAY_OF_YEAR) + 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }
}
