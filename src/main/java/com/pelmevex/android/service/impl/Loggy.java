/*
 * Gates all SDK logging on one static switch. The area methods only pick a tag and pass through to
 * log, which writes at debug level when Enabled is true and drops the message otherwise. showAll
 * and hideAll flip the switch for every area at once, and Enabled starts false, so nothing is
 * logged until it is set.
 */
package com.pelmevex.android.service.impl;

import android.util.Log;

/**
 * The SDK's log: one method per area, each written to android.util.Log under its own tag while
 * Enabled is set.
 */
public class Loggy
{
	/**
	 * Read on every call, so a change takes effect with the next message in any area.
	 */
	public static boolean Enabled = false;

	public static void showAll()
	{
		Enabled = true;
	}

	public static void hideAll()
	{
		Enabled = false;
	}

	public static void log(String tag, String msg)
	{
		if (Enabled)
			Log.d(tag, msg);
	}

	public static void log(String tag, String msg, Throwable t)
	{
		if (Enabled)
			Log.d(tag, msg, t);
	}

	public static void service(String msg) { log("service", msg); }
	public static void service(String msg, Throwable t) { log("service", msg, t); }
	public static void API(String msg) { log("API", msg); }
	public static void API(String msg, Throwable t) { log("API", msg, t); }
	public static void manifest(String msg) { log("manifest", msg); }
	public static void manifest(String msg, Throwable t) { log("manifest", msg, t); }
	public static void tracker(String msg) { log("tracker", msg); }
	public static void tracker(String msg, Throwable t) { log("tracker", msg, t); }
	public static void controller(String msg) { log("controller", msg); }
	public static void player(String msg) { log("player", msg); }
	public static void workflow(String msg) { log("workflow", msg); }
	public static void storage(String msg) { log("storage", msg); }
	public static void adprovider(String msg) { log("adprovider", msg); }
	public static void activity(String msg) { log("activity", msg); }
}
