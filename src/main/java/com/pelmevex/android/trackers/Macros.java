/*
 * Holds the values for %NAME% macros and writes them into tracker URLs and ad text. findAndReplace
 * scans text for %NAME% tokens and asks get for each one. get prefers a String stored in the
 * shared macros map over the built-in service and device values. The single instance and its
 * concurrent map are shared by every caller, and addStateforZone keeps non-String data, the
 * per-zone ad states, in the same map under %ADSTATE%.
 */
package com.pelmevex.android.trackers;

import android.os.Build;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.workflow.AdState;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The %NAME% values trackers and ad calls are filled with: those the SDK puts into macros, and
 * the static ones read from the service.
 */
public class Macros
{
	/**
	 * Filled once, when the trackers are configured.
	 */
	public static final String[] STATIC_FIELDS = { "%PROPERTY%", "%APP_ID%", "%DEVICE_ID%", "%SESSION_ID%",
			"%SDK_VERSION%", "%SDK_BUILD_VERSION%", "%OS%", "%PLATFORM%", "%TIME_STAMP%", "%SCREEN_WIDTH%",
			"%SCREEN_HEIGHT%" };
	/**
	 * Filled per event from the zone's ad state, or blanked without one.
	 */
	public static final String[] APPTRAK_FIELDS = { "%LINE_ITEM_ID%", "%ADVERTISER_ID%", "%ORDID%", "%CRID%",
			"%VIDEO_DURATION%", "%DFP_URL%" };

	private static final Macros instance = new Macros();
	private static final Random RANDOM = new Random();
	/**
	 * Only upper-case letters and underscores between two percent signs count, so %ZONE% matches
	 * but %zone% and %ID2% never do.
	 */
	private static final Pattern MACRO = Pattern.compile("%[A-Z_]+%");

	/**
	 * A ConcurrentHashMap, so putting a null key or value throws instead of storing it.
	 */
	public final Map<String, Object> macros = new ConcurrentHashMap<String, Object>();

	public static Macros getInstance()
	{
		return instance;
	}

	public static String random()
	{
		// Gives a non-negative decimal number below Integer.MAX_VALUE, drawn from one Random
		// shared by all calls.
		return Integer.toString(RANDOM.nextInt(Integer.MAX_VALUE));
	}

	/**
	 * The zone's state goes into the %ADSTATE% map, which trackers read the ad's ids from.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void addStateforZone(AdState state)
	{
		// The check and the creation run under the method's lock, so two first calls can't each
		// install their own map and lose a state; a later state for the same zone replaces the
		// earlier one.
		HashMap<String, AdState> states = (HashMap<String, AdState>) macros.get("%ADSTATE%");
		if (states == null)
		{
			states = new HashMap<String, AdState>();
			macros.put("%ADSTATE%", states);
		}
		states.put(state.getZone(), state);
	}

	public String get(String key)
	{
		// A String stored in the map wins over the built-in values below; any other stored object,
		// such as the %ADSTATE% map, is passed over, so get("%ADSTATE%") returns null.
		Object value = macros.get(key);
		if (value instanceof String)
			return (String) value;
		if ("%APP_ID%".equals(key)) return PelmeVexService.getAppId();
		if ("%DEVICE_ID%".equals(key)) return PelmeVexService.getDeviceId_2();
		if ("%SESSION_ID%".equals(key)) return PelmeVexService.getSessionId();
		if ("%SDK_VERSION%".equals(key)) return "1.8.2";
		if ("%SDK_BUILD_VERSION%".equals(key)) return "002";
		if ("%OS%".equals(key)) return "android" + Build.VERSION.RELEASE;
		if ("%PLATFORM%".equals(key)) return "Android";
		if ("%TIME_STAMP%".equals(key)) return Long.toString(System.currentTimeMillis());
		if ("%SCREEN_WIDTH%".equals(key)) return Integer.toString(PelmeVexService.getWidth());
		if ("%SCREEN_HEIGHT%".equals(key)) return Integer.toString(PelmeVexService.getHeight());
		if ("%USER_AGENT%".equals(key)) return PelmeVexService.getUserAgent();
		return null;
	}

	/**
	 * Replaces each known %NAME% in the text; unknown ones stay as they are.
	 */
	public String findAndReplace(String text)
	{
		if (text == null)
			return null;
		StringBuffer out = new StringBuffer();
		Matcher m = MACRO.matcher(text);
		while (m.find())
		{
			String value = get(m.group());
			// quoteReplacement keeps a $ or \ in a value from being read as a group reference; an
			// unknown name is written back unchanged, so "a=%APP_ID%&b=%NOPE%" with app id "x"
			// gives "a=x&b=%NOPE%".
			m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(out);
		return out.toString();
	}
}
