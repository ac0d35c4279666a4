/*
 * Static helpers that convert between Bundles and string maps, compare maps, and format time
 * values. They also read screen orientation and size, and check storage, JSON text and URL text.
 */
package com.pelmevex.android.service.mdos.local;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

    public class Utils {

	// Determine if the SD card is available on the device
	public static boolean isSdCardPresent() {
		// Only MEDIA_MOUNTED counts, so storage mounted read-only returns false.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public static HashMap<String, String> bundleToHashMap(final Bundle bun) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (bun != null) {
			Set<String> keys = bun.keySet();
			for (String s : keys) {
				// getString yields null for a value that is not a String, so such keys map to
				// null.
				map.put(s, bun.getString(s));
			}
		}
		return map;
	}

	/*
	 * This makes the assumption that all the relevant info in bundle has the
	 * String prefix
	 */
	public static HashMap<String, String> bundleToHashMap(final Bundle bun,
			final String prefix) {

		HashMap<String, String> map = new HashMap<String, String>();
		if (bun != null) {
			Set<String> keys = bun.keySet();
			for (String s : keys) {
				if (s.startsWith(prefix)) {
					// Matching keys keep their prefix: with prefix "ad_", key "ad_id" stays
					// "ad_id".
					map.put(s, bun.getString(s));
				}
			}
		}
		return map;

	}

	public static Bundle hashMapToBundle(final Map<String, String> map) {

		Bundle b = new Bundle();
		if (map != null) {
			Set<String> keys = map.keySet();
			for (String s : keys) {
				b.putString(s, map.get(s));
			}
		}
		return b;

	}

	/*
	 * Shift all the keys with a suffix
	 */
	public static Bundle hashMapToBundle(final Map<String, String> map,
			Bundle b, final String suffix) {

		if (map != null) {
			Set<String> keys = map.keySet();
			for (String s : keys) {
				// The suffix is appended to each key, e.g. "id" with suffix "_2" becomes "id_2";
				// the passed bundle is filled and returned.
				b.putString(s + suffix, map.get(s));
			}
		}
		return b;

	}

	public static Bundle hashMapToBundle(final Map<String, String> map,
			Bundle b) {

		if (map != null) {
			Set<String> keys = map.keySet();
			for (String s : keys) {
				b.putString(s, map.get(s));
			}
		}
		return b;

	}

	public static boolean targetsEqual(final Map<String, String> map,
			final Map<String, String> map2) {

		// Maps of different sizes differ; equal sizes are compared key by key from map, and a key
		// absent from map2 compares against null and fails.
		if (map.size() == map2.size()) {
			Set<String> keys = map.keySet();
			for (String s : keys) {
				if (!map.get(s).equals(map2.get(s))) {
					return false;
				}
			}
			return true;
		}

		return false;
	}

	public static String getTimeStamp() {
		SimpleDateFormat sdf = new SimpleDateFormat();
		return sdf.format(new Date());
	}

	public static String getEpochTime() {
		// Integer division truncates to whole seconds since the epoch.
		long unixTime = System.currentTimeMillis() / 1000L;
		return Long.toString(unixTime);
	}

	public static String getDeviceOrientation(Context context) {
		// Any orientation other than portrait, including undefined, reports landscape.
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			return "portrait";
		else
			return "landscape";
	}

	public static String getDeviceResolution(Context context) {

		// The context must be an Activity, as it is cast to reach the window manager.
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);

		int height = metrics.heightPixels;
		int width = metrics.widthPixels;

		// Height comes first: 1920 pixels high by 1080 wide gives "1920x1080".
		return Integer.toString(height) + "x" + Integer.toString(width);
	}

	public static String getTimeMiliSeconds() {
		Calendar cal = Calendar.getInstance();
		// Only the millisecond field of the current second, 0 to 999, not the epoch time.
		return Long.toString(cal.get(Calendar.MILLISECOND));
	}

	public static JSONObject isDFPReponseJSON(String html) {

		try {
			// Returns the parsed object, or null when the text is not a JSON object.
			return new JSONObject(html);
		} catch (JSONException e) {
			return null;
		}

	}

	public static boolean isValidURL(final String s) {
		try {
			// Only checks that java.net.URL can parse the text with a known protocol; nothing is
			// fetched.
			new URL(s);
		} catch (MalformedURLException e) {

			return false;
		}
		return true;
	}

}
