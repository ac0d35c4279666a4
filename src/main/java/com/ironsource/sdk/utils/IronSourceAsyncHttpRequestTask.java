/*
 * Sends a one-off GET request to the first URL on the AsyncTask background thread, with Firebase
 * Performance instrumentation. The response body is never read, and the task returns 1 whether or
 * not the request succeeded.
 */
package com.ironsource.sdk.utils;

import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.net.HttpURLConnection;
import java.net.URL;

public class IronSourceAsyncHttpRequestTask extends AsyncTask<String,Integer, Integer> {
    protected Integer doInBackground(String... urls) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urls[0]);
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            // Only the connect phase is capped at 3000 ms; no read timeout is set here.
            urlConnection.setConnectTimeout(3000);
            // Opening the input stream is what sends the request; the stream itself is discarded.
            urlConnection.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        } finally {
            // Stays null when parsing the URL or opening the connection threw.
            if(urlConnection != null) {
                urlConnection.disconnect();
            }

        }

        return 1;
    }
}
