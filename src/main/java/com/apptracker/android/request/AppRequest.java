/*
 * Downloads the re-engagement config on a background thread and delivers it to the controller on
 * the main thread. There, setResults is always followed by reEngagementInitialized, even when the
 * download failed and the result is null.
 */
package com.apptracker.android.request;

import android.content.Context;
import android.os.AsyncTask;

import com.apptracker.android.re.AppReController;
import com.apptracker.android.util.AppLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

public class AppRequest {
    /**
     * Fetches the re-engagement config JSON, then hands it to the controller on the main thread.
     */
    public static class AppReTask extends AsyncTask<String, Void, JSONObject> {
        private final AppReController controller;
        private final String url;

        public AppReTask(AppReController controller, Context context, String url) {
            this.controller = controller;
            this.url = url;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                InputStream in = connection.getInputStream();
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // body as one token; an empty body gives "", which JSONObject rejects, landing in
                // the catch and returning null.
                Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
                return new JSONObject(s.hasNext() ? s.next() : "");
            } catch (Exception e) {
                AppLog.printStackTrace("", e);
                return null;
            } finally {
                // Disconnect runs on both the success and the failure path.
                if (connection != null)
                    connection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Called with null after any failure, so the controller must accept a null result.
            controller.setResults(result);
            controller.reEngagementInitialized();
        }
    }
}
